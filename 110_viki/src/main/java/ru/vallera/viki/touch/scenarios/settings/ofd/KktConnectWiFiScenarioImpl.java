/*
 * Lets the user connect the fiscal printer to a WiFi network and records WiFi as the printer's
 * connection port. executeSynced reads the printer's current WiFi status and builds a
 * network/password card dialog. If the printer already reports an IP and network name, it first
 * offers to keep those settings. Otherwise it opens the dialog. The Connect action pushes the
 * credentials to the printer and polls for up to a minute until it reports an IP. Success saves
 * the factory number and the "WIFI" port and offers a soft restart. A scanned WiFi QR code can
 * fill the dialog fields.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import static java.util.Collections.singletonList;
import static ru.vallera.pos.serial.StartModuleConfig.setPluginKeyValue;
import static ru.vallera.pos.serial.StartModuleConfig.setProviderPort;
import static ru.vallera.viki.core.ExitReason.CONNECT_VIKIPRINT;
import static ru.vallera.viki.dependencies.VikiBundleManager.getBeanWhenAvailable;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsCommons.getSimplePrinterDialog;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsCommons.getSimplePrinterErrorDialog;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsSettings.warnPrinterConnected;
import static ru.vallera.viki.gwt.entities.dialog.card.CardValidator.valid;
import static ru.vallera.viki.lang.V.L;
import static ru.cynelin.start.services.mission_control.Constants.FISCAL_PRINTER;
import static ru.cynelin.start.services.mission_control.Constants.VIKI_PRINT;
import static ru.cynelin.utils.concurrent.ThreadUtils.sleep;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.WiFiStatus;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktConnectWiFiScenario;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardPasswordInput;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.wifi.WiFi;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.utils.time.Timer;

/**
 * Also listens for unhandled barcodes so that a WiFi QR code scanned while the dialog is open
 * fills in the network and password fields.
 */
public class KktConnectWiFiScenarioImpl implements KktConnectWiFiScenario, UnhandledBarcodeEventListener {
    /**
     * Group 3 is the S value and group 4 the P value; the optional T part is groups 1–2. For
     * example, "WIFI:T:WPA;S:MyNet;P:secret;;" gives network "MyNet" and password "secret".
     */
    private static final Pattern WIFI_QR_CODE_PATTERN = Pattern.compile("WIFI:(T:(\\S+);)*S:(\\S+);P:(\\S+);.*;.*");
    private FiscalPrinter fp;
    private WiFi wifiManager;
    private CardInput networks;
    private CardInput password;
    @UI
    private DialogManager dialogManager;
    @Use
    private ShutdownScenario shutdown;
    private CardDialogEntity dialog;

    @Override
    public void init() {
        // fp is assigned through a callback once the bean is available, so executeSynced relies on
        // this having happened before the scenario runs.
        getBeanWhenAvailable(FiscalPrinter.class, fp -> this.fp = fp);
        wifiManager = WiFi.getInstance();
    }

    @Override
    public void executeSynced() {
        WiFiStatus wiFiStatus = fp.getWiFiStatus();
        // Built before the branch because both branches can end up showing this dialog, including
        // the "Change" choice on the confirmation.
        createParametersDialog();

        // Only a status with both an own IP and a network name counts as already connected; a null
        // status or one missing either value goes straight to manual entry.
        if (wiFiStatus != null && wiFiStatus.getOwnIp() != null && wiFiStatus.getNetworkName() != null) {
            confirmConnectionParameters(wiFiStatus);
        } else {
            showParametersDialog();
        }
    }

    private void confirmConnectionParameters(WiFiStatus wiFiStatus) {
        dialogManager.showDialog(warnPrinterConnected(
                L("Dialogs.Attention"),
                L("Settings.Printer.AlreadyConnected", wiFiStatus.getNetworkName()),
                L("Common.Buttons.Change"),
                L("Common.Buttons.UseCurrentSettings"),
                this::showParametersDialog,
                () -> {
                    // Keeping the current connection still saves the factory number and the "WIFI"
                    // port, exactly as a fresh connection does, before the restart prompt.
                    setPluginKeyValue(FISCAL_PRINTER, VIKI_PRINT, "factoryNumber", fp.getInfo().getFactoryNumber());
                    setProviderPort(FISCAL_PRINTER, VIKI_PRINT, "WIFI");
                    showSuccessDialog();
                },
                this::completeScenarioVoidResult));
    }


    private void showParametersDialog() {
        dialogManager.showDialog(dialog);
        dialog.focusFirst();
    }

    private void createParametersDialog() {
        // Recreated on every run, so values typed in an earlier run are dropped; both fields are
        // marked required.
        networks = (CardInput) new CardInput(L("Settings.Printer.Params.WiFiNetwork"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG))
                .required();
        password = (CardInput) new CardPasswordInput(L("Settings.Printer.Params.Password"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG))
                .required();

        // Prefill only happens on Linux when the terminal's own WiFi is enabled and connected; it
        // copies that network's name and password into the fields.
        if (DeviceInfo.getInfo().isLinux() && wifiManager.isEnabled()) {
            SSID ssid = wifiManager.getInfo();
            if (ssid != null && ssid.isConnected()) {
                networks.setInputValue(ssid.getName());
                password.setInputValue(ssid.getPassword());
            }
        }

        // Cancel ends the scenario with no result, and Connect runs setWifiParametersForPrinter.
        dialog = new CardDialogEntity(new CardDialogInfo().setHeader(L("Settings.Printer.Params.Header")))
                .setLeftAction(new DialogServerAction(this::completeScenarioVoidResult, L("Common.Buttons.Cancel")))
                .setRightAction(new DialogServerAction(new DialogActionInfo(L("Common.Buttons.Connect")).setSkin(UISkins.BUTTON_BLUE), this::setWifiParametersForPrinter, false))
                .addItems(networks, password);
    }

    private void setWifiParametersForPrinter() {
        dialogManager.showSpinner(L("Settings.Printer.Spinner.SettingUp"));
        // Only the network input is passed to the validator here; if it is invalid, nothing
        // further runs.
        if (valid(singletonList(networks))) {
            boolean successSet = fp.setWiFiSettings(networks.getResult(), password.getResult());
            if (!successSet) {
                // If the printer refuses the settings, the scenario ends after the error is
                // acknowledged instead of returning to the dialog.
                showErrorDialog(L("Settings.Printer.Error.WiFiSettings"), this::completeScenarioVoidResult);
                return;
            }

            //ждем подключения по WIFI
            Timer timer = Timer.of(Duration.ofMinutes(1));
            // Polls once per second for up to one minute and stops early as soon as the printer
            // reports its own IP address.
            while (timer.isNotExpired()) {
                WiFiStatus wiFiStatus = fp.getWiFiStatus();
                if (wiFiStatus != null && wiFiStatus.getOwnIp() != null) {
                    break;
                }
                sleep(Duration.ofSeconds(1));
            }
            if (timer.isExpired()) {
                // On timeout, "Got it" reopens the same parameters dialog with the entered values,
                // so the user can correct them and retry.
                showErrorDialog(L("Settings.Printer.Error.WiFiConnection"), () -> dialogManager.showDialog(dialog));
                return;
            }

            // The factory number and the "WIFI" port are stored in the start module config so the
            // printer plugin connects over the network after the restart.
            setPluginKeyValue(FISCAL_PRINTER, VIKI_PRINT, "factoryNumber", fp.getInfo().getFactoryNumber());
            setProviderPort(FISCAL_PRINTER, VIKI_PRINT, "WIFI");
            showSuccessDialog();
        }
    }

    private void showErrorDialog(String message, Runnable onGotIt) {
        dialogManager.showDialog(getSimplePrinterErrorDialog(L("Settings.Printer.Error"), message, L("Common.Buttons.GotIt"), onGotIt));
    }

    private void showSuccessDialog() {
        // The only button triggers an immediate soft restart with the CONNECT_VIKIPRINT exit
        // reason.
        dialogManager.showDialog(getSimplePrinterDialog(
                L("Settings.Printer.SettingsComplete"),
                L("Settings.Printer.Success.WiFiConnection"),
                L("Common.Buttons.SoftRestart"),
                () -> shutdown.softRestartNow(CONNECT_VIKIPRINT)
        ));
    }

    @Override
    public void onUnhandledBarcode(String barcode) {
        Matcher matcher = WIFI_QR_CODE_PATTERN.matcher(barcode);
        // The whole barcode must match the pattern; anything else is ignored. The method relies on
        // networks, password and dialog having been built by executeSynced.
        if (matcher.matches()) {
            networks.setInputValue(matcher.group(3));
            password.setInputValue(matcher.group(4));
            // The keyboard is hidden and focus is removed so the filled values are shown and not
            // overwritten by on-screen typing.
            dialogManager.hideKeyboard();
            dialog.blur();
        }
    }
}
