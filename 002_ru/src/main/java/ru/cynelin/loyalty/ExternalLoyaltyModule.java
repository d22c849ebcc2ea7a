/*
 * Declares what the register side needs for external loyalty. It covers choosing and configuring
 * one ExternalLoyaltyPlugin from the available ones, looking up customers and gifts, calculating
 * discounts on a purchase and confirming a purchase. Most methods share names and signatures with
 * ExternalLoyaltyPlugin, but this interface has no default bodies, so an implementation must
 * supply every method. Details of the chosen plugin itself appear under getPlugin-prefixed names
 * such as getPluginName, getPluginIcon and getPluginImage.
 */
package ru.cynelin.loyalty;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumSet;
import java.util.function.Consumer;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.user.VikiRight;
import ru.cynelin.loyalty.domain.Gift;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramMeta;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.catalog.Tax;

public interface ExternalLoyaltyModule extends HardwareModule {
    Collection<ExternalLoyaltyPlugin> getAvailablePlugins();

    ExternalLoyaltyPlugin getPlugin();

    void setPlugin(ExternalLoyaltyPlugin plugin);

    boolean isActive();

    boolean isPluginConfig(Path settingsFile);

    boolean isSelfCalculation();

    boolean isNeedSaleFDForReturn();

    String getActionName();

    void setConfigPluginAndSet(Path file);

    /**
     * Any of phone, email or card may identify the customer, and the purchase is passed along as
     * context; failures are reported as BaseServerException.
     */
    CustomerMeta getClientInfo(final String phone, final String email, final String card, final PurchaseEntity p) throws BaseServerException;

    boolean isGiftAvailable(final String phone, final String email, final String card) throws BaseServerException;

    Collection<Gift> getAvailableGifts(final String phone) throws BaseServerException;

    boolean hasGiftProgram();
    Tax getGiftTax();
    void setGiftTax(final Tax value);
    void switchTax22();

    PurchaseEntity calculateDiscount(PurchaseEntity purchase) throws BaseServerException;

    /**
     * Takes the outcome flag and a callback that accepts String values; failures are reported as
     * BaseServerException.
     */
    void confirmPurchase(PurchaseEntity purchase, boolean success, Consumer<String> retryCallback) throws BaseServerException;


    boolean isCustomerCard(String value);

    String getCardDisplayValue(PurchaseCustomerEntity customerEntity);

    BufferedImage getPluginImage();

    String getPluginIcon();

    String getPluginReadableName();

    String getPluginName();

    EnumSet<VikiRight> getForbiddenRights();

    ActiveLoyaltyProgramResponse getActiveLoyalty();

    void stopLoyaltyProgram(final String id);

    void startLoyaltyProgram(final LoyaltyProgramMeta data, final String id);

    String getBonusName();

    BigDecimal getMaxBonusPaymentPercent();
    void setMaxBonusPaymentPercent(final BigDecimal value);

    boolean configurableMaxBonusPaymentPercent();
    String getUsername();
    void setUsername(final String username);
    String getPassword();
    void setPassword(final String password);
}
