/*
 * Defines what each external loyalty integration implements. Its names, settings file name, action
 * name, fiscal drive number, customer lookup and card recognition are abstract. Gifts, discount
 * calculation, purchase confirmation, taxes, program control, bonus settings and credentials have
 * default bodies that do nothing or report the feature as absent. The icon and image defaults load
 * icon.png and image.png relative to the implementing class's own package on the classpath, so
 * each plugin keeps its artwork beside its class. withRefreshToken wraps a remote call so that a
 * token-refresh signal leads to one refresh and one repeat of the call.
 */
package ru.cynelin.loyalty;

import com.google.common.io.ByteStreams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.user.VikiRight;
import ru.cynelin.loyalty.domain.Gift;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramMeta;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.catalog.Tax;

public interface ExternalLoyaltyPlugin extends HardwareModule {
    String getName();

    String getReadableName();

    String getSettingsFileName();

    /**
     * Reads all of icon.png and Base64-encodes it into a PNG data URI. A missing resource gives
     * null and a read failure gives the fixed icon name "mdi-qrcode", so callers must handle three
     * shapes of result.
     */
    default String getIcon() {
        return Optional.ofNullable(getClass().getResourceAsStream("icon.png"))
            .map(stream -> {
                try {
                    return "data:image/png;base64," + Base64.encodeBase64String(ByteStreams.toByteArray(stream));
                } catch (IOException ignored) {
                    return "mdi-qrcode";
                }
            })
            .orElse(null);
    }

    /**
     * Decodes image.png with ImageIO; a missing resource and a read error both give null, and
     * ImageIO.read also returns null for bytes no registered reader understands.
     */
    default BufferedImage getImage() {
        return Optional.ofNullable(getClass().getResourceAsStream("image.png"))
            .map(resource -> {
                try {
                    return ImageIO.read(resource);
                } catch (IOException ignored) {
                    return null;
                }
            })
            .orElse(null);
    }

    /**
     * Runs callable once, and on RefreshTokenException runs refreshToken and then calls exactly
     * once more, so a second failure is not retried again. A BaseServerException from either
     * attempt is rethrown as it is. Any other exception is wrapped in a new BaseServerException
     * that keeps only the original message, so the cause and its stack trace are lost.
     */
    default <T> T withRefreshToken(Callable<T> callable, Runnable refreshToken) throws BaseServerException {
        try {
            return callable.call();
        } catch (RefreshTokenException e) {
             refreshToken.run();
             try {
                 return callable.call();
             } catch (BaseServerException be){
                 throw be;
             } catch (Exception ex) {
                 throw new BaseServerException(ex.getMessage());
             }
        } catch (BaseServerException be) {
            throw be;
        } catch (Exception e) {
            throw new BaseServerException(e.getMessage());
        }
    }

    default void updateSettings(Path settingsFile) {
    }

    CustomerMeta getClientInfo(final String phone, final String email, final String card, final PurchaseEntity p) throws BaseServerException;

    boolean isCustomerCard(String value);

    default boolean isGiftAvailable(final String phone, final String email, final String card) {
        return false;
    }

    default Collection<Gift> getAvailableGifts(final String phone) {
        return Collections.emptyList();
    }

    /**
     * The default returns the same purchase object untouched, so no discount is applied.
     */
    default PurchaseEntity calculateDiscount(PurchaseEntity purchase) {
        return purchase;
    }

    default void confirmPurchase(PurchaseEntity purchase, boolean success, Consumer<String> retryCallback) {
    }

    /**
     * Picks the field matching how the customer was identified: PHONE gives the phone, EMAIL the
     * email and CARD the card. A null entity, a null insert type or any other type gives null.
     * Being static, it stays callable from an override of getCardDisplayValue.
     */
    static String defaultCardDisplayValue(PurchaseCustomerEntity customerEntity) {
        if (customerEntity == null || customerEntity.getInsertType() == null) return null;
        switch (customerEntity.getInsertType()) {
            case PHONE:
                return customerEntity.getPhone();
            case EMAIL:
                return customerEntity.getEmail();
            case CARD:
                return customerEntity.getCard();
            default:
                return null;
        }
    }

    default String getCardDisplayValue(PurchaseCustomerEntity customerEntity) {
        return defaultCardDisplayValue(customerEntity);
    }

    default EnumSet<VikiRight> getForbiddenRights() {
        return EnumSet.noneOf(VikiRight.class);
    }

    default boolean hasGiftProgram() {
        return false;
    }

    default Tax getGiftTax() {
        return Tax.DEFAULT;
    }

    default void setGiftTax(final Tax value) {
    }

    default void switchTax22() {
    }
    default boolean isSelfCalculation() {
        return false;
    }
    String getActionName();

    default boolean isAuthorizationDataRequired() {
        return false;
    }

    /**
     * Whether the services the plugin logs in through (the cabinet, the ERP exchange) are missing.
     */
    default boolean isDependentServicesInactive() {
        // Gives the same answer as isAuthorizationDataRequired by default, so a plugin that
        // requires credentials counts as having inactive services unless it overrides this.
        return isAuthorizationDataRequired();
    }

    /**
     * Number of the fiscal drive the purchases are registered with, null when unknown.
     */
    String getFNNumber();

    default ActiveLoyaltyProgramResponse getActiveLoyalty() {
        return null;
    }

    default void stopLoyaltyProgram(final String id) {
    }

    default void startLoyaltyProgram(final LoyaltyProgramMeta data, final String id) {
    }

    default String getBonusName() {
        return "Бонусов";
    }

    /**
     * The default cap is 30, a percentage by the method's name. configurableMaxBonusPaymentPercent
     * defaults to false and the setter discards its value, so without overrides the cap stays
     * fixed.
     */
    default BigDecimal getMaxBonusPaymentPercent() {
        return BigDecimal.valueOf(30);
    }

    default void setMaxBonusPaymentPercent(final BigDecimal value) {
    }

    default boolean configurableMaxBonusPaymentPercent() {
        return false;
    }

    /**
     * Credentials default to null, and their setters discard input, so only plugins that override
     * both getter and setter keep them.
     */
    default String getUsername() {
        return null;
    }

    default void setUsername(final String username) {
    }

    default String getPassword() {
        return null;
    }

    default void setPassword(final String password) {
    }
}
