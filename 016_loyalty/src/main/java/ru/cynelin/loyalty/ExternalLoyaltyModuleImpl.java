/*
 * Acts as the point-of-sale front for a pluggable external loyalty system, choosing one active
 * plugin from a fixed map and forwarding discount, customer, gift, bonus and credential calls to
 * it. The active plugin is held in one field, resolved asynchronously by start() from the plugin
 * name stored in the loyalty settings, so setPlugin and setConfigPluginAndSet only change that
 * name and then call start(). Every forwarding method checks the field first and returns a fixed
 * fallback when no plugin is active. The check service and status manager arrive later through
 * callbacks and may still be null when read.
 */
package ru.cynelin.loyalty;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.loyalty.ExternalLoyaltySettings;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.user.VikiRight;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.loyalty.domain.Gift;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramMeta;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.catalog.Tax;

/**
 * Facade over the plugins; callers never need to null-check the active plugin because each method
 * substitutes a default.
 */
public class ExternalLoyaltyModuleImpl implements ExternalLoyaltyModule {
    /**
     * Логгер
     */
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Настройки модуля
     */
    private final ExternalLoyaltySettings settings;
    /**
     * Доступные провайдеры
     */
    private final Map<String, ExternalLoyaltyPlugin> availablePlugins;
    /**
     * Сервис чеков
     */
    private CheckService checkService;
    /**
     * Менеджер статусов
     */
    private StatusManager statusManager;

    /**
     * Активный провайдер
     */
    private ExternalLoyaltyPlugin plugin;

    /**
     * Logs each map entry as its key followed by the plugin's readable name, then registers
     * callbacks that fill statusManager and checkService once the UI and the check bean exist, so
     * both stay null until then.
     */
    public ExternalLoyaltyModuleImpl(Map<String, ExternalLoyaltyPlugin> availablePlugins) {
        this.availablePlugins = availablePlugins;
        log.info("{} has created. Available providers is:\n{}", getClass().getSimpleName(),
            availablePlugins
                .entrySet()
                .stream()
                .map(e -> String.format("\t- %s (%s)", e.getKey(), e.getValue().getReadableName()))
                .collect(Collectors.joining("\n")));
        this.settings = SettingsManager.getSettings(ExternalLoyaltySettings.class);
        UIManager.onUIReady(manager -> statusManager = ((GwtUIManager) manager).getStatusManager());
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, obj -> checkService = obj);
    }

    /**
     * Запуск модуля
     */
    @Override
    public void start() throws CashException {
        // Resolution runs on the core executor, so start() returns before the plugin field changes
        // and readers may still see the previous plugin for a short time.
        CoreExecutor.runAsync(() -> {
            // A null setting name, or a name absent from the map, leaves no active plugin, which
            // makes every delegating method fall back to its default.
            plugin = Optional.ofNullable(this.settings.getPlugin())
                .map(availablePlugins::get)
                .orElse(null);
            // Only logs a warning; the plugin stays active even when its dependent services are
            // inactive.
            if (plugin != null && plugin.isDependentServicesInactive()) {
                log.warn("Для системы «{}» отсутствует подключение к Кабинету\u00a0Дримкас или активированный Дримкас-Обмен!", plugin.getReadableName());
            }
            log.info("{} has started. Current provider is {}", getClass().getSimpleName(),
                Optional.ofNullable(plugin)
                    .map(p -> String.format("%s (%s)", p.getName(), p.getReadableName()))
                    .orElse("unassigned"));
        }, this.getClass());
    }

    @Override
    public Collection<ExternalLoyaltyPlugin> getAvailablePlugins() {
        // Returns the map's values view rather than a separate list.
        return availablePlugins.values();
    }

    @Override
    public ExternalLoyaltyPlugin getPlugin() {
        return plugin;
    }

    @Override
    public void setPlugin(ExternalLoyaltyPlugin plugin) {
        // Only the name is persisted, and start() looks it up again in availablePlugins, so the
        // active plugin is whatever the map holds under that name; passing null clears the setting
        // and deactivates loyalty.
        settings.setPlugin(Optional.ofNullable(plugin).map(ExternalLoyaltyPlugin::getName).orElse(null));
        this.start();
    }

    @Override
    public boolean isPluginConfig(Path path) {
        // Matches only the file name, ignoring case and directories, against every plugin's
        // settings file name; a null path gives false.
        return path != null
            && availablePlugins.values().stream().anyMatch(p -> StringUtils.equalsAnyIgnoreCase(path.getFileName().toString(), p.getSettingsFileName()));
    }

    /**
     * Проверка, рассчитывает ли скидки внешняя система лояльности (для чека без покупателя - нет)
     *
     * @return true/false
     */
    @Override
    public boolean isSelfCalculation() {
        // A check without a customer disables self calculation; if checkService is not yet
        // available or has no current check, the Optional is empty and the decision falls through
        // to the plugin.
        if (Optional.ofNullable(checkService)
            .map(CheckService::getCheck)
            .filter(c -> c.getCustomer() == null)
            .isPresent()) {
            return false;
        }
        // With a customer present, the answer is the same flag that decides whether a sale
        // document is needed for returns.
        return isNeedSaleFDForReturn();
    }

    @Override
    public boolean isNeedSaleFDForReturn() {
        // Without an active plugin, discounts are never considered externally calculated.
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::isSelfCalculation)
            .orElse(false);
    }

    @Override
    public String getActionName() {
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getActionName)
            .orElse(null);
    }

    /**
     * Выбор плагина по файлу настроек и применение этих настроек
     */
    @Override
    public void setConfigPluginAndSet(Path file) {
        // A missing file is ignored silently, leaving the current plugin and settings untouched.
        if (file == null || !Files.exists(file)) {
            return;
        }
        // When several plugins share a settings file name, the first one in the map's iteration
        // order wins.
        ExternalLoyaltyPlugin plugin = availablePlugins.values().stream()
            .filter(p -> p.getSettingsFileName().equalsIgnoreCase(file.getFileName().toString()))
            .findFirst()
            .orElse(null);
        if (plugin != null) {
            // Settings are applied to the plugin before it is made active, so start() later picks
            // up an already configured plugin.
            plugin.updateSettings(file);
            this.setPlugin(plugin);
            // The status message is shown only if the UI has already delivered its status manager.
            Optional.ofNullable(statusManager).ifPresent(status -> status.addTemporaryStatus(InfoStatusItem.EXTERNAL_LOYALTY_CONFIGURED, plugin.getReadableName()));
            // The file is deleted only after a successful match; an unrecognised file stays in
            // place.
            FileUtils.deleteQuietly(file.toFile());
        }
    }

    /**
     * Проверка наличия активного провайдера
     *
     * @return true/false
     */
    @Override
    public boolean isActive() {
        // Reflects the field only, so it can be false right after setPlugin until the asynchronous
        // start task has run.
        return plugin != null;
    }

    @Override
    public CustomerMeta getClientInfo(String phone, String email, String card, PurchaseEntity purchase) throws BaseServerException {
        // If the plugin itself returns null, Optional.map yields empty and the result is also
        // null.
        return Optional.ofNullable(plugin)
            .map(p -> p.getClientInfo(phone, email, card, purchase))
            .orElse(null);
    }

    @Override
    public boolean isGiftAvailable(String phone, String email, String card) throws BaseServerException {
        return Optional.ofNullable(plugin)
            .map(p -> p.isGiftAvailable(phone, email, card))
            .orElse(false);
    }

    @Override
    public Collection<Gift> getAvailableGifts(String phone) throws BaseServerException {
        // No plugin, or a plugin returning null, yields an empty list rather than null.
        return Optional.ofNullable(plugin)
            .map(plugin -> plugin.getAvailableGifts(phone))
            .orElse(Collections.emptyList());
    }

    @Override
    public boolean hasGiftProgram() {
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::hasGiftProgram)
            .orElse(false);
    }

    @Override
    public Tax getGiftTax() {
        // Tax.DEFAULT is also returned when the active plugin reports a null tax.
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getGiftTax)
            .orElse(Tax.DEFAULT);
    }

    @Override
    public void setGiftTax(Tax tax) {
        // Setters in this class do nothing while no plugin is active, so the value is lost rather
        // than stored for later.
        Optional.ofNullable(plugin).ifPresent(plugin -> plugin.setGiftTax(tax));
    }

    @Override
    public void switchTax22() {
        Optional.ofNullable(plugin).ifPresent(ExternalLoyaltyPlugin::switchTax22);
    }

    @Override
    public PurchaseEntity calculateDiscount(PurchaseEntity purchase) throws BaseServerException {
        // The purchase comes back unchanged when there is no plugin or the plugin returns null, so
        // callers can always use the result.
        return Optional.ofNullable(plugin)
            .map(p -> p.calculateDiscount(purchase))
            .orElse(purchase);
    }

    @Override
    public void confirmPurchase(PurchaseEntity purchase, boolean complete, Consumer<String> spinner) throws BaseServerException {
        // Without a plugin nothing is confirmed and the spinner consumer is never called.
        Optional.ofNullable(plugin).ifPresent(p -> p.confirmPurchase(purchase, complete, spinner));
    }

    @Override
    public boolean isCustomerCard(String barcode) {
        return Optional.ofNullable(plugin).map(p -> p.isCustomerCard(barcode)).orElse(false);
    }

    @Override
    public String getCardDisplayValue(PurchaseCustomerEntity customerEntity) {
        // orElseGet computes the static default only when no plugin is active or the plugin
        // returns null.
        return Optional.ofNullable(plugin)
            .map(p -> p.getCardDisplayValue(customerEntity))
            .orElseGet(() -> ExternalLoyaltyPlugin.defaultCardDisplayValue(customerEntity));
    }

    @Override
    public BufferedImage getPluginImage() {
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getImage)
            .orElse(null);
    }

    @Override
    public String getPluginIcon() {
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getIcon)
            .orElse(null);
    }

    @Override
    public String getPluginReadableName() {
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getReadableName)
            .orElse(null);
    }

    @Override
    public String getPluginName() {
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getName)
            .orElse(null);
    }

    @Override
    public EnumSet<VikiRight> getForbiddenRights() {
        // An empty set means no user rights are withheld when no loyalty system is active.
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getForbiddenRights)
            .orElse(EnumSet.noneOf(VikiRight.class));
    }

    @Override
    public ActiveLoyaltyProgramResponse getActiveLoyalty() {
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getActiveLoyalty)
            .orElse(null);
    }

    @Override
    public void stopLoyaltyProgram(String programId) {
        Optional.ofNullable(plugin).ifPresent(plugin -> plugin.stopLoyaltyProgram(programId));
    }

    @Override
    public void startLoyaltyProgram(LoyaltyProgramMeta meta, String programId) {
        Optional.ofNullable(plugin).ifPresent(plugin -> plugin.startLoyaltyProgram(meta, programId));
    }

    @Override
    public String getBonusName() {
        // The fixed word "Бонусов" is used as the bonus label when no plugin is active or it
        // returns null.
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getBonusName)
            .orElse("Бонусов");
    }

    @Override
    public BigDecimal getMaxBonusPaymentPercent() {
        // Null means no limit is known, because no plugin is active or the plugin returned none.
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getMaxBonusPaymentPercent)
            .orElse(null);
    }

    @Override
    public void setMaxBonusPaymentPercent(BigDecimal value) {
        Optional.ofNullable(plugin).ifPresent(plugin -> plugin.setMaxBonusPaymentPercent(value));
    }

    @Override
    public boolean configurableMaxBonusPaymentPercent() {
        // False hides the percent setting when no plugin is active; setMaxBonusPaymentPercent is
        // then a no-op as well.
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::configurableMaxBonusPaymentPercent)
            .orElse(false);
    }

    @Override
    public String getUsername() {
        // Credentials belong to the active plugin; switching plugins exposes the new plugin's
        // values, and without one both getters return null.
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getUsername)
            .orElse(null);
    }

    @Override
    public void setUsername(String username) {
        // Ignored while no plugin is active, so set the plugin first, and wait for start() to
        // finish, before setting credentials.
        Optional.ofNullable(plugin).ifPresent(plugin -> plugin.setUsername(username));
    }

    @Override
    public String getPassword() {
        return Optional.ofNullable(plugin)
            .map(ExternalLoyaltyPlugin::getPassword)
            .orElse(null);
    }

    @Override
    public void setPassword(String password) {
        Optional.ofNullable(plugin).ifPresent(plugin -> plugin.setPassword(password));
    }

}
