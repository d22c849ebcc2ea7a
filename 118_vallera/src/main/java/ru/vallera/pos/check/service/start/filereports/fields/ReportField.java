/*
 * Column positions for shift reports; close-shift rows fill TURNOUT and SHIFT_TOTAL with formatted
 * currency sums.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public enum ReportField implements IField {
    TURNOUT(10),
    CASH_SUM(11),
    SHIFT_TOTAL(12)
    ;

    private final int index;

    ReportField(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }
}
