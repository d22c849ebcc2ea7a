package ru.cynelin.start.server.hub.domain.kkt_register;

import ru.cynelin.start.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.start.server.hub.domain.cash_info.ShopInfo;

/**
 * The registration data of the register and its shop kept by the hub.
 */
public class KktRegisterInfoResponseData {
    private KKTRegistrationInfo kktRegistrationInfo;
    private ShopInfo shopInfo;

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }

    public ShopInfo getShopInfo() {
        return shopInfo;
    }
}
