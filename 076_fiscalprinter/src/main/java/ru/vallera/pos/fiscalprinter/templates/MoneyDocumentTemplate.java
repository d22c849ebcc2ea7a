/*
 * Renders cash-in and cash-out documents by sending each section, looked up by lower-cased id, to
 * a handler: "inventory" lists the banknotes, "total" shows the operation value with the cash
 * before and after, "text" goes to the inherited text handler, and logo, header, fiscal, footer
 * and cut use nullProcessor. Values come from one MoneyDataset kept for the template's lifetime.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.parser.Section;

public class MoneyDocumentTemplate extends DocumentTemplate<Money> {

    private MoneyDataset dataset = new MoneyDataset();

    private Map<String, BiFunction<Section, Money, List<FontLine>>> sectionMethodsMap = new HashMap<>();


    public MoneyDocumentTemplate() {
        sectionMethodsMap.put("logo", nullProcessor);
        sectionMethodsMap.put("header", nullProcessor);
        sectionMethodsMap.put("inventory", this::processInventorySection);
        sectionMethodsMap.put("total", this::processTotalSection);
        sectionMethodsMap.put("fiscal", nullProcessor);
        sectionMethodsMap.put("footer", nullProcessor);
        sectionMethodsMap.put("cut", nullProcessor);
        sectionMethodsMap.put("text", (section, money) -> processTextSection(section));
    }

    @Override
    public List<FontLine> processSection(Section currentSection, Money money) throws NoSuchMethodException {
        // Unknown section ids raise NoSuchMethodException.
        BiFunction<Section, Money, List<FontLine>> method = sectionMethodsMap.get(currentSection.getId().toLowerCase());
        if (method == null) {
            throw new NoSuchMethodException();
        } else {
            return method.apply(currentSection, money);
        }
    }

    public List<FontLine> processInventorySection(Section section, Money money) throws FiscalPrinterException {
        if (section.getList() == null) {
            return null;
        }

        List<FontLine> list = new ArrayList<>();

        // The list header is rendered with the dataset map as it stands, which holds no banknote
        // values on first use and earlier values after that; the footer sees the last banknote's
        // values.
        if (section.getList().getHeader() != null) {
            list.addAll(processList(section.getList().getHeader(), dataset.getMap()));
        }

        for (BankNote bankNote : money.getBankNotes()) {
            list.addAll(processList(section.getList(), dataset.putInventoryInfo(bankNote)));
        }

        if (section.getList().getFooter() != null) {
            list.addAll(processList(section.getList().getFooter(), dataset.getMap()));
        }

        return list;
    }

    private List<FontLine> processTotalSection(Section section, Money money) throws FiscalPrinterException {
        // putTotalInfo calls plugin.getCashAmount, so the drawer amount is read anew each time
        // this section is rendered.
        return section.getLine() == null ? null : processLines(section.getLine(), dataset.putTotalInfo(plugin, money));
    }

    @Override
    public Map<String, Object> getDocumentValuesMap() throws FiscalPrinterException {
        return dataset.getMap();
    }
}
