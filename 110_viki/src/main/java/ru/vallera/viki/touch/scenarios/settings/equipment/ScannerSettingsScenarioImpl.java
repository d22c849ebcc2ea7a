/*
 * Offers two scanner checks on one page. The DataMatrix check sets checkStarted and shows a code
 * image. While the flag is set, onUnhandledBarcode compares each scan against EXPECTED_BARCODE and
 * shows a success or failure dialog, and stopCheck clears the flag. Turning the serial scanner
 * toggle on generates an EAN-13, shows and optionally prints it, passes it to
 * scanner.searchDevice, and then syncs the toggle and port item from the scanner's state.
 * printImage and printBarcode save the current dialog, show a spinner while printing, and then
 * restore the saved dialog.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Image;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.templates.parser.Aligns;
import ru.vallera.pos.fiscalprinter.utils.StringAlignFormatter;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.scenarios.settings.equipment.ScannerSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ImageContent;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.scanner.SerialBarcodeScanner;
import ru.cynelin.utils.barcodes.BarcodeUtils;

/**
 * Параметры подключённого сканера.
 */
public class ScannerSettingsScenarioImpl implements ScannerSettingsScenario, UnhandledBarcodeEventListener {

    /**
     * The same constant is used for the on-screen image, the printed DataMatrix and the comparison
     * in onUnhandledBarcode, so all three stay consistent.
     */
    private static final String EXPECTED_BARCODE = "";

    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private DialogManager dialogManager;

    /**
     * Both fields are set by callbacks registered in init. executeSynced and the handlers
     * dereference them without checks.
     */
    private FiscalPrinter printer;
    private SerialBarcodeScanner scanner;

    private ToggleSettingsItem useSerialScanner;
    private BaseSettingsItem<?> port;

    /**
     * This is the only gate for onUnhandledBarcode. It is true from checkDataMatrix until
     * stopCheck runs.
     */
    private boolean checkStarted;

    @Override
    public String getHeaderTitle() {
        return VikiLang.getString("Settings.Scanner");
    }

    @Override
    public void init() {
        ScannerSettingsScenario.super.init();
        VikiBundleManager.getBeanWhenAvailable(SerialBarcodeScanner.class, obj -> scanner = obj);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> printer = obj);
    }

    @Override
    public void executeSynced() {
        RunnableSettingsItem checkDataMatrix = new RunnableSettingsItem(V.L("Settings.Scanner.Datamatrix.Check"), this::checkDataMatrix);
        useSerialScanner = new ToggleSettingsItem(V.L("Settings.Scanner.UseSerialScanner"), this::enableScanner, scanner.isActive());
        // The item has an empty title and the scanner's port as its description. It is visible
        // only while the serial-scanner toggle is on.
        port = new BaseSettingsItem("", scanner.getPort());
        port.visibleProperty().bind(useSerialScanner.onChangeProperty());

        settingsManager.showSettingPage(new SettingsPageEntity(checkDataMatrix, useSerialScanner, port));
    }

    private void checkDataMatrix() {
        checkStarted = true;
        byte[] bytes = BarcodeUtils.generateDatamatrixImage(EXPECTED_BARCODE, 250, 250);
        ImageContent imageContent = new ImageContent("data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), 250, 250);
        // A print action is passed only when the printer allows graphics printing. Otherwise null
        // is passed in its place.
        dialogManager.showDialog(DialogsSettings.getScannerSearchDialog(imageContent, this::stopCheck, printer.allowPrintGraphics() ? this::printImage : null));
    }

    private void stopCheck() {
        checkStarted = false;
        dialogManager.closeDialog();
    }

    @Override
    public void onUnhandledBarcode(String barcode) {
        // Scans that arrive while no check is running are ignored, so they produce no dialog here.
        if (!checkStarted)
            return;

        // Both result dialogs close through stopCheck, which also resets checkStarted.
        if (EXPECTED_BARCODE.equals(barcode)) {
            dialogManager.showDialog(DialogsCommons.getOkThanks(V.L("Settings.Scanner.Datamatrix.Ready"), this::stopCheck));
        } else {
            dialogManager.showDialog(DialogsCommons.getErrorGotItBad("", V.L("Settings.Scanner.Datamatrix.NotReady"), this::stopCheck));
        }
    }

    private void enableScanner(boolean use) {
        if (use) {
            // The same generated string is shown on screen, printed by the print action and passed
            // to searchDevice.
            String barcode = BarcodeUtils.generateEan(13);
            byte[] bytes = BarcodeUtils.generateEan13Image(barcode, false);
            ImageContent imageContent = new ImageContent("data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), 350, 100);
            dialogManager.showDialog(DialogsSettings.getScannerSearchDialog(imageContent, this::cancel, () -> printBarcode(barcode, BarCodeType.EAN13)));
            scanner.searchDevice(barcode);
            // The toggle is re-set from the scanner's actual state, so a search that leaves the
            // scanner inactive turns the toggle back off. The port description is refreshed too.
            useSerialScanner.set(scanner.isActive());
            port.setDescription(scanner.getPort());
            dialogManager.closeDialog();
        } else {
            // Switching off only deactivates the scanner. The port item keeps its last
            // description.
            scanner.setActive(false);
        }
    }

    /**
     * Stops the device search before closing the search dialog.
     */
    private void cancel() {
        scanner.stopSearch();
        dialogManager.closeDialog();
    }

    private void printImage() {
        // The current dialog is saved before the spinner replaces it, so it can be shown again
        // after a successful print.
        Entity<?, ?, ?> dialog = dialogManager.getCurrentDialog();
        dialogManager.showSpinner(V.L("Settings.Scanner.Datamatrix.Print"));
        DataMatrixWriter writer = new DataMatrixWriter();
        // The code is encoded at 250x250, matching the on-screen image. It is written as a BMP and
        // read back through ImageIO to build the printer Image.
        BitMatrix bitMatrix = writer.encode(EXPECTED_BARCODE, BarcodeFormat.DATA_MATRIX, 250, 250);
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            MatrixToImageWriter.writeToStream(bitMatrix, "BMP", stream);
            Image image = new Image(ImageIO.read(new ByteArrayInputStream(stream.toByteArray())));
            // The instruction text is wrapped to the printer's row width and centred, and a blank
            // row is appended after it.
            List<Row> lines = StringAlignFormatter.splitStringToRowList(V.L("Settings.Scanner.SearchDescription.Print"), printer.getMaxCharRow(), Aligns.CENTER);
            lines.add(new Text(" "));
            printer.printServiceDocument(SimpleServiceDocument.getImageDocument(image, lines));
            dialogManager.showDialog(dialog);
        } catch (Exception e) {
            // Any exception while encoding, converting or printing is shown as an error dialog.
            // Dismissing it runs stopCheck, which ends the DataMatrix check.
            dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), this::stopCheck));
        }
    }

    private void printBarcode(String barcodeContent, BarCodeType barCodeType) {
        Entity<?, ?, ?> dialog = dialogManager.getCurrentDialog();
        dialogManager.showSpinner(V.L("Settings.Scanner.Datamatrix.Print"));
        BarCode barcode = new BarCode(barcodeContent);
        // Printed at a fixed height of 100 and in the type passed by the caller, which is EAN13
        // from enableScanner.
        barcode.setHeight(100);
        barcode.setType(barCodeType);
        try {
            List<Row> lines = StringAlignFormatter.splitStringToRowList(V.L("Settings.Scanner.SearchDescription.Print"), printer.getMaxCharRow(), Aligns.CENTER);
            lines.add(new Text(" "));
            printer.printServiceDocument(SimpleServiceDocument.getBarcodeDocument(barcode, lines));
            dialogManager.showDialog(dialog);
        } catch (Exception e) {
            // Dismissing the error runs cancel, which also stops the pending device search.
            dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), this::cancel));
        }
    }
}
