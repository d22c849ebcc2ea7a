/*
 * Searches for Wi-Fi printers, lets the user pick one, saves the choice in the module config and
 * offers a restart. executeSynced shows a spinner, reads the stored factory number and resolves
 * printers. With none found, an error dialog ends the scenario; otherwise a select box lists them,
 * with the stored printer preselected. complete either finishes at once when the same printer is
 * already connected, or writes the WIFI port and the chosen factory number and shows a dialog
 * whose button soft-restarts.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.pirit.discover.VikiPrintInfo;
import ru.vallera.pos.fiscalprinter.pirit.discover.VikiPrintWiFiResolver;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.SearchWiFiPrinterScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.services.mission_control.Constants;

public class SearchWiFiPrinterScenarioImpl implements SearchWiFiPrinterScenario {

    @UI
    private DialogManager dialogManager;
    @Use
    private ShutdownScenario shutdownScenario;

    private VikiPrintWiFiResolver resolver;
    private FiscalPrinter fp;
    private String factoryNumber;

    @Override
    public void init() {
        resolver = new VikiPrintWiFiResolver();
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fp = obj);
    }

    @Override
    public void executeSynced() {
        dialogManager.showSpinner(V.L("Settings.Printer.Search"));
        factoryNumber = StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "factoryNumber");
        List<VikiPrintInfo> printers = resolver.resolve();
        if (printers.isEmpty()) {
            dialogManager.showDialog(DialogsCommons.getSimplePrinterErrorDialog(
                    V.L("Dialogs.Error"),
                    V.L("Settings.Printer.NotFound"),
                    V.L("Common.Buttons.GotIt"),
                    this::completeScenarioVoidResult
            ));
            return;
        }
        // Cancel ends the scenario without a result. Confirm receives the selected item's id,
        // which map sets to the VikiPrintInfo itself, hence the cast.
        dialogManager.showDialog(new SelectBoxEntity(
                printers.stream().map(this::map).collect(Collectors.toList()),
                new SelectBoxInfo(V.L("Settings.Printer.SelectPrinter")),
                V.L("Common.Buttons.Confirm")
        ).setCloseAction(new DialogServerAction(
                new DialogActionInfo(V.L("Common.Buttons.Cancel")),
                (Runnable) this::completeScenarioVoidResult)
        ).setConfirmConsumer(item -> complete((VikiPrintInfo) item.getId())));
    }

    /**
     * Each item shows the factory number and a host and port hint. It is checked when its factory
     * number equals the one read at search time, compared null-safely by StringUtils.equals.
     */
    private RadioSettingsItem<VikiPrintInfo> map(VikiPrintInfo vikiPrintInfo) {
        return new RadioSettingsItem<>(
                V.L("Settings.Printer.Description", vikiPrintInfo.getFactoryNumber()),
                V.L("Settings.Printer.Hint", vikiPrintInfo.getHost(), vikiPrintInfo.getPort()),
                vikiPrintInfo, StringUtils.equals(vikiPrintInfo.getFactoryNumber(), factoryNumber));
    }

    private void complete(VikiPrintInfo vikiPrintInfo) {
        // The config is read again at confirm time. Picking the configured printer while it is
        // connected needs no change or restart.
        String currentFactoryNumber = StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "factoryNumber");
        if (StringUtils.equals(currentFactoryNumber, vikiPrintInfo.getFactoryNumber()) && fp.isConnected()) {
            completeScenarioVoidResult();
            return;
        }

        // The port is set to WIFI and the factory number is stored; nothing restarts here until
        // the user presses the dialog button, which runs a soft restart with the CONNECT_VIKIPRINT
        // reason.
        StartModuleConfig.setProviderPort(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "WIFI");
        StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "factoryNumber", vikiPrintInfo.getFactoryNumber());
        dialogManager.showDialog(DialogsCommons.getSimplePrinterDialog(
                V.L("Settings.Printer.SettingsComplete"),
                V.L("Settings.Printer.NeedRestart"),
                V.L("Common.Buttons.SoftRestart"),
                () -> shutdownScenario.softRestartNow(ExitReason.CONNECT_VIKIPRINT)
        ));
    }

}
