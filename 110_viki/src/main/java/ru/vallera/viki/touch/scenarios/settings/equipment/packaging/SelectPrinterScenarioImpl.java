/*
 * Shows a single-choice dialog of the printers listed in PackagingSettings and completes the
 * scenario with the chosen DefaultPrintService. The current printer is pre-selected by matching
 * names. Receipt printers are disabled while the fiscal printer is not connected. Confirming
 * invokes the optional change callback and then completes with the new printer; cancelling
 * completes with the printer from the parameter. init loads the settings and registers for the
 * FiscalPrinter bean, which arrives asynchronously.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.packaging;

import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.packaging.DefaultPrintService;
import ru.vallera.pos.settings.packaging.PackagingSettings;
import ru.vallera.pos.settings.packaging.ReceiptPrinter;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.SelectPrinterScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.SelectPrinterScenarioParameter;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class SelectPrinterScenarioImpl implements SelectPrinterScenario {

    @UI
    private DialogManager dialogManager;

    private PackagingSettings settings;

    private FiscalPrinter fp;

    @Override
    public void init() {
        settings = SettingsManager.getSettings(PackagingSettings.class);
        // fp stays null until the bean becomes available, and makeSelectElement reads it for
        // receipt printers.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fiscalPrinter -> fp = fiscalPrinter);
    }

    @Override
    public void executeSynced(SelectPrinterScenarioParameter params) {

        SelectBoxEntity<RadioSettingsItem<DefaultPrintService>> entity = new SelectBoxEntity<>(
                settings.getPrinters().stream()
                        .map(x -> makeSelectElement(x, StringUtils.equals(x.getName(), params.getPrinterName())))
                        .collect(Collectors.toList()),
                new SelectBoxInfo(V.L("Settings.Packaging.SelectPrinter")),
                V.L("Common.Buttons.Save"))
                .setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), () -> completeScenario(params.getPrinter())))
                .setConfirmConsumer((x) -> this.onSelectPrinter(params, x.getId()));
        dialogManager.showSelectBox(entity);
    }

    private void onSelectPrinter(SelectPrinterScenarioParameter parameter, DefaultPrintService printer) {
        // The optional callback is invoked first, and then the scenario completes with the same
        // printer.
        parameter.getOnChangePrinter().ifPresent(it -> it.accept(printer));
        completeScenario(printer);
    }

    private RadioSettingsItem<DefaultPrintService> makeSelectElement(DefaultPrintService printer, boolean selected) {
        RadioSettingsItem<DefaultPrintService> item = new RadioSettingsItem<>(printer.getName(), printer, selected);
        // Only ReceiptPrinter entries depend on the fiscal printer. When it is disconnected, the
        // entry is disabled and described as an unknown model; when it is connected, the entry is
        // enabled with an empty description.
        if (printer instanceof ReceiptPrinter) {
            item.setEnabled(fp.isConnected())
                    .setDescription(fp.isConnected() ? "" : V.L("Models.UnknownModel"));
        }

        return item;
    }
}
