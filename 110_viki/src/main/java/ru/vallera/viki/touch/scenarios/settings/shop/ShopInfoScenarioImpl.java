/*
 * Shows a settings page for the shop's details and, when the scenario finishes, stores changed
 * legal details and pushes them to the fiscal printer and the hub server. The fiscal printer and
 * hub bridge arrive through callbacks registered in init, and initFields reads printer info, so
 * the page can only be built after the printer callback has run. initFields builds the items fresh
 * from CashSettings each time the page is shown. The organization, address, payment place and INN
 * values reach settings only in writeRequisitesToPrinter. Shop name and KPP are saved straight to
 * settings by their own edit callbacks.
 */
package ru.vallera.viki.touch.scenarios.settings.shop;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.shop.ShopInfoScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.InnSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.validators.Validators;

public class ShopInfoScenarioImpl implements ShopInfoScenario, CommonSettingsScenario {
    /**
     * Read once when the object is created; every getter and setter in this class goes through
     * this same instance.
     */
    private CashSettings settings = SettingsManager.getSettings(CashSettings.class);

    /**
     * These fields are replaced on every initFields call; writeRequisitesToPrinter reads the
     * description text of the organization, address, payment place and INN items built by the
     * latest call.
     */
    private SettingsPageEntity page;
    private RunnableSettingsItem organizationItem;
    private EditableSettingsItem shopNameItem;
    private RunnableSettingsItem addressItem;
    private RunnableSettingsItem innItem;
    private RunnableSettingsItem paymentPlaceItem;
    private EditableSettingsItem kppItem;

    private FiscalPrinter fp;
    private HubServerBridge serverBridge;

    @Use
    private KktSettingsScenario kktSettingsScenario;

    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private DialogManager dialogManager;

    @Override
    public void init() {
        // Until this callback runs, fp is null and initFields would fail on fp.getInfo().
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fiscalPrinter -> fp = fiscalPrinter );
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, sb -> serverBridge = sb );
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.ShopInfo");
    }

    @Override
    public void executeSynced() {
        initFields();
        settingsManager.showSettingPage(page);
    }

    private void initFields() {
        // Both conditions must hold. For example, a printer whose useFN() is true but which is not
        // in fiscal mode takes the editable branch.
        boolean useFN = fp.getInfo().useFN() && fp.getInfo().isFiscalMode();
        if (useFN) {
            // С ФН в фискальном режиме реквизиты меняются через настройки ККТ
            Runnable showDialogAction = () -> dialogManager.showDialog(DialogsSettings.getChangeStoreDetails(dialogManager::closeDialog,
                kktSettingsScenario::run));
            // All four items share one action, a dialog whose two callbacks close it or start the
            // KKT settings scenario, so these values cannot be edited on this page.
            organizationItem = new RunnableSettingsItem(V.L("Settings.ShopInfo.LegalName"), settings.getShopOrganization(), showDialogAction);
            addressItem = new RunnableSettingsItem(V.L("Common.Address"), settings.getShopAddress(), showDialogAction);
            paymentPlaceItem = new RunnableSettingsItem(V.L("Settings.ShopInfo.PaymentPlace"), settings.getPaymentPlace(), showDialogAction);
            innItem = new RunnableSettingsItem(V.L("Common.Inn"), settings.getShopINN(), showDialogAction);
        } else {
            // У кктшек разрешняем менять сразу поле
            organizationItem = new EditableSettingsItem(
                V.L("Settings.ShopInfo.LegalName"),
                settings.getShopOrganization(),
                s -> {
                },
                (Predicate<String>) StringUtils::isNotBlank
            );
            // The edit callback does nothing, so in this class an edited value reaches settings
            // only when writeRequisitesToPrinter reads the item's description text.
            addressItem = new EditableSettingsItem(
                V.L("Common.Address"),
                settings.getShopAddress(),
                s -> {
                },
                (Predicate<String>) StringUtils::isNotBlank
            );
            // No validator is passed here, unlike for organization and address, so a blank payment
            // place is not rejected by a predicate.
            paymentPlaceItem = new EditableSettingsItem(
                V.L("Settings.ShopInfo.PaymentPlace"),
                settings.getPaymentPlace(),
                s -> {
                }
            );
            // INN uses its own item type with an empty edit callback; like the other three
            // requisites, it is saved only in writeRequisitesToPrinter.
            innItem = new InnSettingsItem(V.L("Common.Inn"), settings.getShopINN(), s -> {
            });
        }
        // Shop name is written to settings through its setter, so writeRequisitesToPrinter never
        // compares it and changing it does not trigger a printer update.
        shopNameItem = new EditableSettingsItem(V.L("Settings.ShopInfo.ShopName"), settings.getShopName(), settings::setShopName, (Predicate<String>) StringUtils::isNotBlank);
        // KPP input is checked by Validators::kpp, entered on the integer keyboard and capped at 9
        // characters; like shop name it is saved directly.
        kppItem = new EditableSettingsItem(V.L("Common.Kpp"), settings.getShopKPP(), settings::setShopKPP, (Predicate<String>) Validators::kpp)
            .setKeyboardTask(ShowKeyboardTask.integerTask())
            .setMaxLength(9);

        // The order of the arguments sets the order in which the items appear on the page.
        page = new SettingsPageEntity(new SettingsPageInfo(),
            organizationItem, shopNameItem, addressItem, paymentPlaceItem, innItem, kppItem);
    }

    @Override
    public void onFinishEvent() {
        // Requisites are written before the scenario completes, so any printer and server calls
        // happen inside the finish event.
        writeRequisitesToPrinter();
        completeScenario();
    }

    private void writeRequisitesToPrinter() {
        // Comparison ignores case. For example, "Main St" against a stored "MAIN ST" counts as
        // unchanged, and nothing is written. If any one of the four differs, all four are written.
        if (!StringUtils.equalsIgnoreCase(organizationItem.getDescriptionText(), settings.getShopOrganization())
            || !StringUtils.equalsIgnoreCase(addressItem.getDescriptionText(), settings.getShopAddress())
            || !StringUtils.equalsIgnoreCase(paymentPlaceItem.getDescriptionText(), settings.getPaymentPlace())
            || !StringUtils.equalsIgnoreCase(innItem.getDescriptionText(), settings.getShopINN())) {
            // The four setters run before updateRequisites. If that call throws
            // FiscalPrinterException, sendCashInfo is skipped, but the new values stay in
            // settings.
            try {
                settings.setShopOrganization(organizationItem.getDescriptionText());
                settings.setShopAddress(addressItem.getDescriptionText());
                settings.setPaymentPlace(paymentPlaceItem.getDescriptionText());
                settings.setShopINN(innItem.getDescriptionText());

                fp.updateRequisites();
                serverBridge.sendCashInfo();
            } catch (FiscalPrinterException e) {
                // Ошибка обновления реквизитов игнорируется
            }
        }
    }

    @Override
    public void onResume() {
        // Items are rebuilt from current settings, for example after returning from the KKT
        // settings scenario. This replaces the previous item objects and any values that had not
        // been saved.
        updateHead();
        initFields();
        settingsManager.showSettingPage(page);
    }
}
