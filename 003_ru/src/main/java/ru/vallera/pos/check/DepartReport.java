/*
 * Department report document that holds records and hands them out ordered by group name.
 */
package ru.vallera.pos.check;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;

public class DepartReport extends FiscalDocument {

    private List<DepartReportRecord> records = new ArrayList<>();

    public List<DepartReportRecord> getRecords() {
        // Sorts the held list in place on every call and returns that same list, not a copy.
        records.sort(Comparator.comparing(DepartReportRecord::getGroupName));
        return records;
    }

    public void addRecords(DepartReportRecord record) {
        records.add(record);
    }
}
