/*
 * Gives the one-based column positions filled by rows that close a document; a value stored at a
 * position replaces any earlier value at that same position.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public enum CloseDocumentField implements IField {
    CARD(8),
    GOODS_COUNT(11),
    DOCUMENT_SUM(12),
    SUM_END(16),
    ARTICLE(18),
    BARCODE(19),
    SUM_START(20);

    private final int index;

    CloseDocumentField(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }
}
