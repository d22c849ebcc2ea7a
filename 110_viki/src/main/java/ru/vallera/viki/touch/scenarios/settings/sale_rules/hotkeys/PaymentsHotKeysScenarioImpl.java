/*
 * Shows the payment hot keys settings page: a toggle for using hot keys, a group listing the
 * stored bindings, and an add button. Tapping a row or the add button runs HotKeyScenario with
 * that entry or with null, then rebuilds the page from CashSettings so saves and deletes show up.
 * A UserException from the nested scenario is shown as an error dialog instead. The toggle writes
 * straight to CashSettings, and the group and the add button follow its state. init loads
 * cashSettings and must run before executeSynced.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules.hotkeys;

import java.util.Map;
import java.util.stream.Collectors;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.HotKey;
import ru.vallera.pos.settings.PaymentTypeHotKey;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.user.exception.UserException;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.sale_rules.hotkeys.HotKeyScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.hotkeys.PaymentsHotKeysScenario;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

public class PaymentsHotKeysScenarioImpl implements PaymentsHotKeysScenario {

    private CashSettings cashSettings;

    @UI
    private DialogManager dialogManager;
    @UI
    private SettingsPlaceManager settingsManager;

    @Use
    private HotKeyScenario hotKeyScenario;

    @Override
    public void init() {
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.SaleRules.CheckPayment.HotKeys");
    }

    @Override
    public void executeSynced() {
        settingsManager.showSettingPage(getPage());
    }

    private SettingsPageEntity getPage() {
        ToggleSettingsItem use = new ToggleSettingsItem(V.L("Settings.SaleRules.CheckPayment.UseHotKeys"),
                cashSettings::setUsePaymentHotKeys, cashSettings.isUsePaymentHotKeys());
        // Rows come from the stored map, filtered by the same filterPaymentType rule the editor
        // uses and ordered by payment type; each row shows the type and key descriptions and opens
        // the editor on its entry.
        SettingsGroupItem group = new SettingsGroupItem(V.L("Settings.SaleRules.CheckPayment.InstalledHotKeys"),
                cashSettings.getPaymentHotKeys().entrySet().stream()
                        .filter(e -> PaymentTypeHotKey.filterPaymentType(e.getValue()))
                        .sorted(Map.Entry.comparingByValue())
                        .map(e -> new RunnableSettingsItem(e.getValue().getDescription(), String.valueOf(e.getKey().getDescription()), () -> changeHotKey(e)))
                        .collect(Collectors.toList())
        );
        // Turning the toggle off hides the list without deleting any binding.
        group.visibleProperty().bind(use.onChangeProperty());

        SettingsPageInfo pageInfo = new SettingsPageInfo();
        // The hint, which embeds the plus icon glyph, appears only when no binding passes the
        // filter.
        if (group.getItems().isEmpty()) {
            pageInfo.setDescription(V.L("Settings.SaleRules.CheckPayment.Hint", ExtendedIconType.PLUS_CIRCLE.getChar()));
        }
        SettingsPageEntity page = new SettingsPageEntity(pageInfo, use, group);

        DialogServerAction newAction = new DialogServerAction(new DialogActionInfo().setSkin(ButtonSkin.getAddSkin()), this::newHotKey);
        // The add button shows only while the toggle is on and there are fewer rows than
        // PaymentTypeHotKey constants; the row count is fixed when the page is built, so it is
        // refreshed only by rebuilding the page.
        newAction.visibleProperty().bind(use.onChangeProperty()
                .and(VikiBooleanProperty.of(group.getItems().size() < PaymentTypeHotKey.values().length)));
        page.setFabAction(newAction);
        return page;
    }

    private void newHotKey() {
        changeHotKey(null);
    }

    /**
     * A null entry makes the editor create a new binding.
     */
    private void changeHotKey(Map.Entry<HotKey, PaymentTypeHotKey> hotKey) {
        try {
            hotKeyScenario.runWith(hotKey);
            // The page is rebuilt only after runWith returns without an exception, so the list and
            // button reflect what the editor stored.
            settingsManager.showSettingPage(getPage());
        } catch (UserException e) {
            dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), dialogManager::closeDialog));
        }
    }
}
