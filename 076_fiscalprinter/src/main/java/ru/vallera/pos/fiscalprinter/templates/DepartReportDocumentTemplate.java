/*
 * Renders a department report from a template by routing each section, looked up by lower-cased
 * id, to a handler: "logo" and "cut" go to the inherited nullProcessor, "header" fills its lines
 * from the report's own map, and "depart" repeats its list block once per report record. Any other
 * section id raises NoSuchMethodException.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.DepartReportRecord;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.parser.Section;

public class DepartReportDocumentTemplate extends DocumentTemplate<DepartReport> {

    private Map<String, BiFunction<Section, DepartReport, List<FontLine>>> sectionMethodsMap = new HashMap<>();
    private DepartDataset dataset = new DepartDataset();

    public DepartReportDocumentTemplate() {
        sectionMethodsMap.put("logo", nullProcessor);
        sectionMethodsMap.put("header", this::processHeaderSection);
        sectionMethodsMap.put("cut", nullProcessor);
        sectionMethodsMap.put("depart", this::processDepartSection);
    }

    @Override
    public List<FontLine> processSection(Section currentSection, DepartReport departReport) throws NoSuchMethodException {
        BiFunction<Section, DepartReport, List<FontLine>> method = sectionMethodsMap.get(currentSection.getId().toLowerCase());
        if (method == null) {
            throw new NoSuchMethodException();
        } else {
            return method.apply(currentSection, departReport);
        }
    }

    /**
     * Returns null when the section has no line element.
     */
    private List<FontLine> processHeaderSection(Section section, DepartReport departReport) throws FiscalPrinterException {
        return section.getLine() != null ? processLines(section.getLine(), departReport.getMap()) : null;
    }

    private List<FontLine> processDepartSection(Section section, DepartReport departReport) throws FiscalPrinterException {
        if (section.getList() == null) {
            return null;
        }

        List<FontLine> list = new ArrayList<>();

        // Each record overwrites the shared dataset map and its lines are rendered at once, before
        // the next record's values replace them; an empty record list yields an empty list, not
        // null.
        for (DepartReportRecord record : departReport.getRecords()) {
            list.addAll(processList(section.getList(), dataset.putDepartInfo(record)));
        }

        return list;
    }

}
