/*
 * Renders a templated service document using the template that the document itself carries, which
 * the constructor takes. For each section that has lines, the document's dataset is extended with
 * three purchase sums converted to text, and the section's lines are filled from it. Sections
 * without lines, and documents that are not a TemplatedServiceDocument, yield null.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.util.List;
import java.util.Map;

import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TemplatedServiceDocument;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.parser.Section;

class SimpleTemplate<T extends FiscalDocument> extends DocumentTemplate<T> {

	private TemplatedServiceDocument serviceDocument;

	SimpleTemplate(TemplatedServiceDocument serviceDocument) {
		this.serviceDocument = serviceDocument;
		documentTemplate = serviceDocument.getTemplate();
	}

    @Override
    public List<FontLine> processSection(Section s, FiscalDocument document) throws FiscalPrinterException {

        if (document instanceof TemplatedServiceDocument && s.getLine() != null ) {
            TemplatedServiceDocument tsd = (TemplatedServiceDocument)document;
            // The dataset comes from the document given to the constructor, while the purchase
            // sums are read from the argument. The three keys are put again for every section
            // processed.
            Map<String, Object> dataset = serviceDocument.getDataset();

            dataset.put("checksumstart", CurrencyUtil.convertMoneyToText(tsd.getPurchase().getCheckSumStart()));
            dataset.put("checksumend", CurrencyUtil.convertMoneyToText(tsd.getPurchase().getCheckSumEnd()));
            dataset.put("totaldiscount", CurrencyUtil.convertMoneyToText(tsd.getPurchase().getDiscountValueTotal()));

            return processLines(s.getLine(), dataset);

        }

        return null;
    }
}
