/*
 * Builds CashierMeta objects as an enum singleton. The VikiUserService arrives through a callback
 * registered in the constructor, and createMetaFromUserEntity dereferences it, so that callback
 * must have run first. Name and INN from the caller or the user entity override those of the
 * stored user info.
 */
package ru.cynelin.start.server.hub.domain;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.UserEntity;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiUserService;

/**
 * Фабрика DTO для хранения данных о кассире
 */
public enum CashierMetaFactory {

    INSTANCE;

    private VikiUserService userService;

    CashierMetaFactory() {
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, sc -> userService = sc);
    }

    public CashierMeta createMetaFromUserEntity(UserEntity user) {
        // If no user info is stored for the tab number, an empty UserInfo is used instead; name
        // and INN are then replaced from the entity.
        return createMetaFromUserInfo(Optional.ofNullable(userService.findUserInfoByTabNumber(user.getTabNum())).orElse(new UserInfo()))
                .setName(user.getNullSafeName())
                .setInn(user.getInn());
    }

    /**
     * Sets no tab number, password, card or rights, so permissions stay the empty default.
     */
    public CashierMeta createMeta(String name, String inn) {
        return new CashierMeta().setName(name).setInn(inn);
    }

    private CashierMeta createMetaFromUserInfo(UserInfo user) {
        return new CashierMeta()
                .setTabNumber(checkPositiveTabNumberOrNull(user.getTabNum()))
                .setName(user.getName())
                .setInn(user.getInn())
                .setPassword(user.getHashedPin())
                .setCard(user.getCardNumber())
                .setPermissions(user.getRights());
    }

    private String checkPositiveTabNumberOrNull(String tabNumber) {
        // Accepts only digit strings and returns them unchanged, leading zeros included: '0042'
        // stays, while '-5', 'A1' or null give null. A digit string beyond the long range makes
        // parseLong throw NumberFormatException.
        if (StringUtils.isNumeric(tabNumber)) {
            long number = Long.parseLong(tabNumber);
            if (number >= 0) {
                return tabNumber;
            }
        }
        return null;
    }
}
