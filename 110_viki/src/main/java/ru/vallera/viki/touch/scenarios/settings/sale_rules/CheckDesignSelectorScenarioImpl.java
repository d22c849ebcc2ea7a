/*
 * Offers all CheckDesign values in a select box, with the fiscal printer's current design
 * preselected, and on Save sets the chosen design on the printer. The printer field is assigned by
 * a bean callback in init, so it must be delivered before executeSynced builds the list. Cancel
 * completes with no result and leaves the printer's design unchanged.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.fiscalprinter.CheckDesign;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.core.scenarios.settings.sale_rules.CheckDesignSelectorScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class CheckDesignSelectorScenarioImpl implements CheckDesignSelectorScenario {

    @UI private DialogManager dialogManager;

    private FiscalPrinter fp;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fp = obj);
    }

    @Override
    public void executeSynced() {

        dialogManager.showSelectBox(new SelectBoxEntity<>(
                getCheckDesignList(), new SelectBoxInfo(V.L("Settings.SaleRules.CheckDesign")), V.L("Common.Buttons.Save"))
                    .setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), (Runnable) this::completeScenarioVoidResult))
                    .setConfirmConsumer(item -> {
                        // The design is applied to the printer before completing, and completion
                        // carries no value, unlike the tax-mode scenarios.
                        fp.setCheckDesign(item.getId());
                        completeScenario();
                    }));
    }

    private List<RadioSettingsItem<CheckDesign>> getCheckDesignList() {
        // The current design is read once, so every item is compared against the same value. Items
        // carry both a name and a description, in enum declaration order.
        CheckDesign current = fp.getCheckDesign();
        return Stream.of(CheckDesign.values())
                .sorted()
                .map(attribute -> new RadioSettingsItem<>(attribute.getName(), attribute.getDescription(), attribute, current == attribute))
                .collect(Collectors.toList());
    }
}
