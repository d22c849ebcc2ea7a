/*
 * Prints an EGAIS cheque: printDocument first writes the check number, date, time, URL and grouped
 * signature into the document's map, then hands off to the inherited printing flow. In
 * processSection the "qrcode" section becomes the bare URL as one line, and printByPlugin turns
 * the formed sections into a service document in which that section is replaced by a QR barcode of
 * the URL.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.DateHelper;
import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LongExtended;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.parser.Section;

public class EgaisChequeDocumentTemplate extends DocumentTemplate<EgaisDocument> {

    private static final String QRCODE_SECTION = "qrcode";

    @Override
    public void printDocument(EgaisDocument document) throws FiscalPrinterException {
        // Runs before the inherited flow, so these values are already in the document's map when
        // sections are formed.
        fillDocumentDataset(document);
        super.printDocument(document);
    }

    private void fillDocumentDataset(EgaisDocument document) throws FiscalPrinterException {
        Map<String, Object> map = document.getMap();

        map.put("numberfield", new LongExtended(document.getCheckNum()));
        map.put("datecreate", DateHelper.getDate(document.getDate()));
        map.put("timecreate", DateHelper.getTime(document.getDate()));
        map.put("egaisurl", document.getUrl());
        map.put("egaissign", splitSign(document.getSign()));
    }

    /**
     * Splits the signature into space-separated groups of four characters, the last group possibly
     * shorter: "ABCDEFGHIJ" becomes "ABCD EFGH IJ", and trim drops the trailing space.
     */
    private String splitSign(String sign) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sign.length(); i += 4) {
            sb.append(sign, i, i+4 > sign.length() ? sign.length() : i+4).append(' ');
        }
        return sb.toString().trim();
    }

    @Override
    public List<FontLine> processSection(Section section, EgaisDocument document) throws FiscalPrinterException {
        // The id match here is case-sensitive, while printByPlugin matches the section name
        // ignoring case.
        if (QRCODE_SECTION.equals(section.getId())) {
            return Collections.singletonList(new FontLine(document.getUrl()));
        }

        return processLines(section.getLine(), fiscalDocument.getMap());
    }

    @Override
    protected void printByPlugin(EgaisDocument document, List<DocumentSection> formedDoc) throws FiscalPrinterException {
        SimpleServiceDocument ssd = new SimpleServiceDocument();
        ssd.setDocument(document);
        ssd.updateDoc(document.getCashier());

        // пустая строка вначале документа
        ssd.addText(" ");

        for (DocumentSection documentSection : formedDoc) {
            List<FontLine> content = documentSection.getContent();

            if (StringUtils.equalsIgnoreCase(QRCODE_SECTION, documentSection.getName())) {
                BarCode barcode = new BarCode(document.getUrl());
                barcode.setType(BarCodeType.QR);
                // A URL longer than 100 characters gets width 5 instead of 6; StringUtils.length
                // counts a null URL as 0.
                barcode.setWidth(StringUtils.length(document.getUrl()) > 100 ? 5L : 6L);
                barcode.setHeight(255L);

                ssd.getRows().add(barcode);
            } else {
                // Sections other than the QR code keep their formed lines, each wrapped as a Text
                // row in order.
                for (FontLine fontLine : content) {
                    ssd.getRows().add(new Text(fontLine));
                }
            }
        }

        plugin.printServiceDocument(ssd);
    }

}
