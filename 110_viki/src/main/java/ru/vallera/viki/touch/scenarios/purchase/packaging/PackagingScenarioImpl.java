package ru.vallera.viki.touch.scenarios.purchase.packaging;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.SimpleDoc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.utils.validators.Validators;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.packaging.DefaultPrintService;
import ru.vallera.pos.settings.packaging.PackagingSettings;
import ru.vallera.pos.settings.packaging.ReceiptPrinter;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.purchase.packaging.PackagingScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ProductToPurchaseParams;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Packaging mode: prints the label of a weighed (or counted) product on the printer chosen in the
 * packaging settings: the receipt printer, a label printer in DPL, or a label printer through its
 * driver. The product is not put into a check. A print failure goes to the caller's error handler.
 */
public class PackagingScenarioImpl implements PackagingScenario {

    private static final Logger log = LoggerFactory.getLogger(PackagingScenarioImpl.class);

    @UI
    private DialogManager dialogManager;

    private FiscalPrinter fp;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
    }

    @Override
    public void executeSynced(ProductToPurchaseParams params) {
        ProductEntity product = params.getProduct();
        // Price in hundredths, quantity in thousandths: 590.00 x 0.250 gives 147.50.
        List<String> lines = Arrays.asList(
                product.getName(),
                V.L("Purchase.Packaging.Label.Price", CurrencyUtil.convertMoney(params.getPrice()).toPlainString()),
                V.L("Purchase.Packaging.Label.Quantity", String.format("%.3f", params.getQuantity() / 1000d),
                        product.getMeasure() != null ? product.getMeasure().getName() : ""),
                V.L("Purchase.Packaging.Label.Sum", CurrencyUtil.convertMoney(CurrencyUtil.getPositionSum(params.getPrice(), params.getQuantity())).toPlainString()));
        String barcode = product.getBarCode() != null && Validators.isEAN13correct(product.getBarCode().getBarCode())
                ? product.getBarCode().getBarCode() : null;
        PackagingSettings settings = SettingsManager.getSettings(PackagingSettings.class);
        DefaultPrintService printer = settings.getSelectedPrinter();
        log.info("Packaging label of {} ({}) on {}", product.getItem(), params.getQuantity(), printer.getName());
        dialogManager.showSpinner(V.L("Common.Spinners.Printing"));
        try {
            if (printer instanceof ReceiptPrinter) {
                SimpleServiceDocument document = new SimpleServiceDocument(lines);
                if (barcode != null) {
                    document.addBarcode(new BarCode(barcode).setType(BarCodeType.EAN13));
                }
                fp.printServiceDocument(document);
            } else if (settings.isUseDPL()) {
                printDpl(printer, lines, barcode);
            } else {
                printer.createPrintJob().print(new SimpleDoc(printable(lines), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), null);
            }
        } catch (Exception e) {
            log.error("Unable to print packaging label", e);
            throw ScenarioException.wrap(e);
        } finally {
            dialogManager.hideSpinner();
        }
        completeScenario();
    }

    /**
     * A DPL label: one text field a line from the top, the EAN-13 barcode under them.
     */
    private void printDpl(DefaultPrintService printer, List<String> lines, String barcode) throws PrintException {
        StringBuilder dpl = new StringBuilder("\u0002L\r\nD11\r\n");
        int row = 200;
        for (String line : lines) {
            dpl.append(String.format("1911A10%04d0010%s\r\n", row, line));
            row -= 30;
        }
        if (barcode != null) {
            dpl.append(String.format("1F2205000100010%s\r\n", barcode.substring(0, 12)));
        }
        dpl.append("E\r\n");
        printer.createPrintJob().print(new SimpleDoc(dpl.toString().getBytes(Charset.forName("cp866")), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
    }

    private Printable printable(List<String> lines) {
        return (graphics, pageFormat, pageIndex) -> {
            if (pageIndex > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g = (Graphics2D) graphics;
            g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
            int y = 12;
            for (String line : lines) {
                g.drawString(line, 0, y);
                y += 14;
            }
            return Printable.PAGE_EXISTS;
        };
    }
}
