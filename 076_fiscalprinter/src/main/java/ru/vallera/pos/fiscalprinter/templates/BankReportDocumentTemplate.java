/*
 * Turns a bank report document into printable lines by sending each template section, looked up by
 * its lower-cased id, to a handler. Only the "slip" section has a handler, and it copies the
 * document's slip text one line per entry in the default font.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.parser.Section;

public class BankReportDocumentTemplate extends DocumentTemplate<BankReportDocument> {

    private Map<String, BiFunction<Section, BankReportDocument, List<FontLine>>> sectionMethodsMap = new HashMap<>();

    public BankReportDocumentTemplate() {
        sectionMethodsMap.put("slip", this::processSlipSection);
    }

    @Override
    public List<FontLine> processSection(Section currentSection, BankReportDocument bankReportDocument) throws NoSuchMethodException {
        // Ids are lower-cased before lookup, so "Slip" and "SLIP" both reach the slip handler; any
        // other id raises NoSuchMethodException.
        BiFunction<Section, BankReportDocument, List<FontLine>> method = sectionMethodsMap.get(currentSection.getId().toLowerCase());
        if (method == null) {
            throw new NoSuchMethodException();
        } else {
            return method.apply(currentSection, bankReportDocument);
        }
    }

    private List<FontLine> processSlipSection(Section section, BankReportDocument bankSlipDocument) throws FiscalPrinterException {
        // A section with no line element produces null rather than an empty list; otherwise the
        // template's line content is not used and the slip strings are printed as they are.
        if (section.getLine() == null) {
            return null;
        }

        List<FontLine> lines = new ArrayList<>();

        for (String slipLine : bankSlipDocument.getSlip()) {
            lines.add(new FontLine(slipLine, Font.DEFAULT));
        }
        return lines;
    }

}
