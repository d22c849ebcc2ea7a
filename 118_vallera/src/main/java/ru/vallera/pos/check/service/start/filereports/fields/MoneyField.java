/*
 * Holds the single column, position 12, where cash deposit and withdrawal rows write their amount.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public enum MoneyField implements IField {
    SUM(12)
    ;

    private final int index;

    MoneyField(int index) {
        this.index = index;
    }
    @Override
    public int getIndex() {
        return index;
    }
}
