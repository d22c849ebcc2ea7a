/*
 * Lists the four receipt kinds; each carries the heading and total caption printed on the receipt,
 * plus the numeric code used for it by each printer driver.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.stream.Stream;

public enum CheckType {
    /**
     * Приход
     */
    INFLOW("ПРИХОД", "К ОПЛАТЕ", 1, 1, 0, 0),
    /**
     * Возврат прихода
     */
    INFLOW_REFUND("ВОЗВРАТ ПРИХОДА", "ВОЗВРАТ", 2, 2, 2, 1),
    /**
     * Расход
     */
    OUTFLOW("РАСХОД", "К ВЫПЛАТЕ", 4, 3, 1, 2),
    /**
     * Возврат расхода
     */
    OUTFLOW_REFUND("ВОЗВРАТ РАСХОДА", "ВОЗВРАТ ВЫПЛАТЫ", 5, 4, 3, 3);

    private final String fiscalName;
    private final String totalName;
    /**
     * The atolIndex values 1, 2, 4 and 5 are distinct, so byIndex can match at most one constant.
     * The two shtrih codes differ from each other for INFLOW, OUTFLOW and OUTFLOW_REFUND.
     */
    private final int atolIndex;
    private final int shtrihIndexForPosition;
    private final int shtrihIndexForPurchase;
    private final int mercuryIndex;

    CheckType(final String fiscalName, final String totalName,
            final int atolIndex, final int shtrihIndexForPosition, final int shtrihIndexForPurchase, final int mercuryIndex) {
        this.fiscalName = fiscalName;
        this.totalName = totalName;
        this.atolIndex = atolIndex;
        this.shtrihIndexForPosition = shtrihIndexForPosition;
        this.shtrihIndexForPurchase = shtrihIndexForPurchase;
        this.mercuryIndex = mercuryIndex;
    }

    /**
     * Matches only on atolIndex. Any other value, such as 0 or 3, falls back to INFLOW instead of
     * failing, so a bad code silently becomes INFLOW.
     */
    public static CheckType byIndex(final int index) {
        return Stream.of(CheckType.values())
                .filter(e -> e.atolIndex == index)
                .findFirst()
                .orElse(CheckType.INFLOW);
    }

    /**
     * Returns fiscalName, the printed heading, rather than the constant's enum name.
     */
    public String getName() {
        return fiscalName;
    }

    public String getTotalName() {
        return totalName;
    }

    public int getAtolIndex() {
        return atolIndex;
    }

    public int getShtrihIndexForPosition() {
        return shtrihIndexForPosition;
    }

    public int getShtrihIndexForPurchase() {
        return shtrihIndexForPurchase;
    }

    public int getMercuryIndex() {
        return mercuryIndex;
    }
}
