package ru.cynelin.start.server.hub.domain.documents.shifts;

import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseType;

/**
 * The shift counters of one purchase type: counts and sums (kopecks) by cash and cashless, and
 * the total sum. Cashless values are null where there is no cashless part.
 */
public class PurchaseTypeCounters {
    private PurchaseType type;
    private Long countCash;
    private Long countCashless;
    private Long sumCash;
    private Long sumCashless;
    private Long sum;

    public PurchaseTypeCounters() {
    }

    public PurchaseTypeCounters(PurchaseType type, Long countCash, Long countCashless, Long sumCash, Long sumCashless, Long sum) {
        this.type = type;
        this.countCash = countCash;
        this.countCashless = countCashless;
        this.sumCash = sumCash;
        this.sumCashless = sumCashless;
        this.sum = sum;
    }

    public PurchaseType getType() {
        return type;
    }

    public Long getCountCash() {
        return countCash;
    }

    public Long getCountCashless() {
        return countCashless;
    }

    public Long getSumCash() {
        return sumCash;
    }

    public Long getSumCashless() {
        return sumCashless;
    }

    public Long getSum() {
        return sum;
    }
}
