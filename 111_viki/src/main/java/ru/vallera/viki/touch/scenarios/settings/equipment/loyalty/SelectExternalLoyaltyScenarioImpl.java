/*
 * Lets the user pick a loyalty plugin from a radio select box, with the caller's current plugin
 * pre-marked. A different plugin is stored in the module and returned as the scenario result.
 * Cancelling or re-confirming the current plugin completes with a void result. If no item is
 * enabled, an error dialog is shown instead. init must have delivered the module before
 * executeSynced runs.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.loyalty;

import gwt.material.design.client.constants.IconPosition;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.settings.equipment.loyalty.SelectExternalLoyaltyScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.loyalty.ExternalLoyaltyPlugin;

public class SelectExternalLoyaltyScenarioImpl implements SelectExternalLoyaltyScenario {

    @UI
    private DialogManager dialogManager;

    private ExternalLoyaltyModule loyaltyModule;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(ExternalLoyaltyModule.class, it -> loyaltyModule = it);
    }

    @Override
    public void executeSynced(ExternalLoyaltyPlugin preSelected) {
        Collection<ExternalLoyaltyPlugin> plugins = loyaltyModule.getAvailablePlugins();
        // The current plugin is matched by reference, so only the same instance is pre-marked.
        List<RadioSettingsItem<ExternalLoyaltyPlugin>> items = plugins.stream()
                .map(p -> new RadioSettingsItem<>(p.getReadableName(), p, p == preSelected)
                        .setSkin(new IconSkin(p.getIcon(), null)
                                .setIconPosition(IconPosition.RIGHT)
                                .setDimension(46, 46)))
                .collect(Collectors.toList());

        // Keeps only enabled items. The full list is still shown, so disabled plugins stay visible
        // in the box.
        List<RadioSettingsItem<ExternalLoyaltyPlugin>> supported = items.stream()
                .filter(BaseSettingsItem::isEnabled)
                .collect(Collectors.toList());

        // An empty items list also leaves supported empty, so in effect the dialog appears
        // whenever no enabled plugin exists.
        if (items.isEmpty() || supported.isEmpty()) {
            dialogManager.showDialog(DialogsCommons.getErrorGotItBad(
                    V.L("Settings.PaymentSystem.ComingSoon"),
                    this::completeScenarioVoidResult
            ));
        } else {
            dialogManager.showSelectBox(
                    new SelectBoxEntity<>(
                            items,
                            V.L("Settings.ExternalLoyalty.Select"),
                            V.L("Common.Buttons.Confirm")
                    ).setCloseAction(
                            new DialogServerAction(
                                    new DialogActionInfo().setText(VikiLang.getString("Common.Buttons.Cancel")),
                                    (Runnable) this::completeScenarioVoidResult
                            )
                    ).setConfirmConsumer(item -> {
                        // Re-confirming the pre-selected plugin, again compared by reference,
                        // completes with a void result, so the caller sees no change.
                        if (preSelected == item.getId()) {
                            completeScenarioVoidResult();
                        } else {
                            selectProcessing((ExternalLoyaltyPlugin) item.getId());
                        }
                    })
            );
        }
    }

    /**
     * The module is updated before completing, so the caller's refreshItem reads the newly
     * selected plugin.
     */
    private void selectProcessing(ExternalLoyaltyPlugin plugin) {
        loyaltyModule.setPlugin(plugin);
        completeScenario(plugin);
    }
}
