/*
 * Runs the printer check of the factory test for the fiscal printer in the step result.
 * `executeSynced` validates the fiscal storage number against the scanned one and the product. It
 * records the printer serial number, then shows an on-screen sample of character sets and prints a
 * test receipt with the same characters plus device data. The receipt and the screen can then be
 * compared. The result is set by `completeAll`: true from the "printed correctly" button, false
 * from the print-error dialog, and null from `onSkipTest`. The `params` and `printer` fields are
 * set in `executeSynced` and used by every later step.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextPosition;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextSize;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.SaveLogScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.PrinterStepScenario;
import ru.vallera.viki.factory.data.entities.FNObject;
import ru.vallera.viki.factory.data.entities.FieldID;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFactoryTest;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.scenarios.loader.first.factory.CommonFactory;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryStepException;
import ru.cynelin.start.StartProductInfo;

public class PrinterStepScenarioImpl implements PrinterStepScenario, CommonFactory {

    private final static Logger log = LoggerFactory.getLogger(PrinterStepScenarioImpl.class);
    /**
     * Printed in place of any null value, so a missing field shows as a row of 16 block
     * characters.
     */
    private final static String PLACEHOLDER = StringUtils.repeat("▒", 16);


    /**
     * These sets are shown in the same order on screen by `testPrinter` and on the receipt, so the
     * two can be compared line by line.
     */
    private String latin = "abcdefghijklmnopqrstuvwxyz";
    private String cyrillic = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяєїў";
    private String digits = "№1234567890";
    private String brackets = "[]{}()<>'\"`";
    private String other = "~!@#$%^&*-_=+\\|/?,.:;°∙·";

    private StepResult params;
    private FiscalPrinterPlugin printer;
    @UI
    private DialogManager dialogManager;
    @UI
    private SettingsPlaceManager settingsManager;

    @Use
    ShutdownScenario shutdown;
    @Use
    SaveLogScenario saveLog;

    @Override
    public void executeSynced(StepResult params) {
        this.params = params;
        printer = params.getFM15().getPlugin();
        dialogManager.showSpinner("Проверка печати");
        try {
            // `findAny` takes one of the two registration-number fields; only an FN field is
            // validated, while an EKLZ field just receives the printer's number.
            params.getRequiredFields().keySet().stream()
                    .filter(e -> e == FieldID.EKLZ_REG_NUMBER || e == FieldID.FN_REG_NUMBER).findAny()
                    .ifPresent(this::addFieldValue);
        } catch (FactoryStepException e) {
            dialogManager.showDialog(DialogsFactoryTest.alertDevice(VikiLang.getString("Factory.PrinterDevice"),
                    e.getMessage(),
                    () -> shutdown.serviceModeNow(ExitReason.ERROR_DIALOG),
                    saveLog::run,
                    () -> shutdown.serviceModeNow(ExitReason.ERROR_DIALOG)));
            return;
        }

        // A failure to read the serial number is only logged; the receipt then prints the
        // placeholder for the base device number.
        try {
            this.params.addRequiredField(FieldID.ORIGINAL_DEVICE_NUMBER, printer.getInfo().getPrinterSerialNumber());
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }

        // The on-screen sample comes first; completion with true waits for its button, while
        // printing runs right after.
        testPrinter();
        printTestReceipt();

        dialogManager.hideSpinner();
    }

    /**
     * Добавление текущего поля фискальника
     *
     * @param fieldID тип фискального объекта
     */
    private void addFieldValue(FieldID fieldID) {
        // The same printer-reported number is stored for both field types.
        String actualRegNumber = printer.getInfo().getFnNumber();

        if (fieldID == FieldID.FN_REG_NUMBER) {
            // `StringUtils.equals` is null-safe, so two null numbers count as matching and only a
            // differing value fails.
            String scannedRegNumber = (String) params.getProducedDevice().getFields().get(FieldID.FN_FACT_NUMBER);
            log.debug("Scanned FN registration number is '{}' and actual is '{}'", scannedRegNumber, actualRegNumber);

            if (!StringUtils.equals(scannedRegNumber, actualRegNumber)) {
                throw new FactoryStepException("Номер ФН не соответствует отсканированному на этапе сборки", false);
            }

            // A product name containing "36" in any case, such as "Kit 36", expects 36; any other
            // name expects 15.
            int expectedDuration = StringUtils.containsIgnoreCase(params.getProducedDevice().getProduct().getProductName(), "36") ? 36 : 15;
            FNObject fnObject = FNObject.ofNumber(actualRegNumber);

            // `ofNumber` returns null when no known model matches the number.
            if (fnObject == null) {
                throw new FactoryStepException(String.format("Установлена неизвестная модель ФН № %s", actualRegNumber));
            }

            int actualDuration = fnObject.getDuration();
            if (actualDuration != expectedDuration) {
                throw new FactoryStepException(String.format("На этапе сборки выбран\u00a0ФН\u00a0%d\u00a0месяцев,\nа\u00a0установлен\u00a0%s", expectedDuration, fnObject.getDescription()));
            }
        }

        params.addRequiredField(fieldID, actualRegNumber);
    }


    private void printTestReceipt() {
        try {
            SimpleServiceDocument doc = new SimpleServiceDocument();

            Cashier cashier = new Cashier();
            cashier.setTabNum("01");
            cashier.setName("Производство");
            doc.setCashier(cashier);

            List<Row> rows = new ArrayList<>();
            rows.add(makeText("Тест печати", TextSize.DOUBLE_HEIGHT));
            rows.add(makeText(" "));
            rows.add(makeText("Артикул", TextSize.SMALL));
            rows.add(makeText(params.getProduct().getName()));
            rows.add(makeText(" "));
            rows.add(makeText("Модель и заводской номер ФМ", TextSize.SMALL));
            FiscalPrinterInfo fpInfo = printer.getInfo();
            rows.add(makeText(fpInfo.getReadableFiscalModelName() + " №" + fpInfo.getFactoryNumber()));
            rows.add(makeText(" "));
            // This is the same lookup as in `executeSynced`; if the field is missing, the value
            // row becomes the placeholder.
            Optional<Map.Entry<FieldID, String>> field = params.getRequiredFields().entrySet().stream()
                    .filter(e -> e.getKey() == FieldID.EKLZ_REG_NUMBER || e.getKey() == FieldID.FN_REG_NUMBER).findAny();
            // The label follows the printer's FN flag, independent of which field was found.
            String s = fpInfo.useFN() ? "Номер ФН" : "Номер ЭКЛЗ";
            rows.add(makeText(s, TextSize.SMALL));
            rows.add(makeText(field.map(Map.Entry::getValue).orElse(null)));
            rows.add(makeText(" "));
            rows.add(makeText("Номер базового устройства", TextSize.SMALL));
            rows.add(makeText(params.getRequiredFields().get(FieldID.ORIGINAL_DEVICE_NUMBER)));
            rows.add(makeText(" "));
            rows.add(makeText("Кассовое ПО", TextSize.SMALL));
            rows.add(makeText(StartProductInfo.getInstance().getShortVersionWithProductName()));
            rows.add(makeText(" "));
            rows.add(makeText("ПО фискального модуля", TextSize.SMALL));
            rows.add(makeText(fpInfo.getFirmware().getVersionWithBuild()));
            rows.add(makeText(" "));
            rows.add(makeText("ПО принтера", TextSize.SMALL));
            rows.add(makeText(fpInfo.getPrinterFirmwareVersion()));
            rows.add(makeText(" "));
            // The Code39 barcode is printed without human-readable text, so only a scanner can
            // check it.
            BarCode barcode = new BarCode("ZIJXTT.6BJ");
            barcode.setType(BarCodeType.Code39);
            barcode.setHeight(50L);
            barcode.setWidth(2L);
            barcode.setTextPosition(TextPosition.NONE_TEXT);
            rows.add(barcode);
            rows.add(makeText(latin.toUpperCase(), TextSize.SMALL));
            rows.add(makeText(latin, TextSize.SMALL));
            rows.add(makeText(cyrillic.toUpperCase(), TextSize.SMALL));
            rows.add(makeText(cyrillic, TextSize.SMALL));
            rows.add(makeText(" "));
            rows.add(makeText(digits));
            rows.add(makeText(brackets));
            rows.add(makeText(other));
            rows.add(makeText(" "));
            doc.setRows(rows);

            printer.printTestReceipt(doc);
        } catch (FiscalPrinterException e) {
            log.error("Exception on print test receipt", e);
            dialogManager.showDialog(DialogsFactoryTest.alertDevice(VikiLang.getString("Factory.PrinterDevice"),
                    e.getMessage(),
                    () -> completeAll(false),
                    saveLog::run,
                    () -> shutdown.serviceModeNow(ExitReason.ERROR_DIALOG)));
        }
    }


    private Text makeText(String text, TextSize size) {
        // Only null is replaced; an empty string prints as an empty row.
        return new Text(StringUtils.defaultString(text, PLACEHOLDER), size);
    }

    private Text makeText(String text) {
        return makeText(text, TextSize.NORMAL);
    }

    private void completeAll(Boolean result) {
        // Null means the test was skipped, and no result is passed on.
        if (result == null) {
            completeScenario(null);
        } else {
            completeScenario(params.setPrinterTested(result));
        }
    }

    private void testPrinter() {
        // The first block holds the upper- and lower-case Latin and Cyrillic lines followed by a
        // blank line; the second holds digits, brackets and other symbols.
        String testMessageFirst = latin.toUpperCase() + "\n" + latin + "\n" + cyrillic.toUpperCase() + "\n" + cyrillic + "\n \n";
        String second = digits + "\n" + brackets + "\n" + other;
        SettingsPageEntity settingsPage = new SettingsPageEntity(
                new BaseSettingsItem(testMessageFirst, second).setAdditionalStyle("printer-test")
        );
        // This button is the only path that marks the printer as tested successfully.
        settingsPage.setButtons(new DialogServerAction(() -> completeAll(true), VikiLang.getString("Factory.PrintedCorrectButton")));
        settingsManager.showSettingPage(settingsPage);
        updateHead();
    }


    @Override
    public void onSkipTest() {
        completeAll(null);
    }

    @Override
    public String getHeaderTitle() {
        return VikiLang.getString("Factory.TextOnReceipt");
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton() {
        return HeaderMenuTools.SKIP;
    }
}
