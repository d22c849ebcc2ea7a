/*
 * Immutable request body carrying register counters to the hub: every field is final and set once
 * by the constructor.
 */
package ru.cynelin.start.server.hub.domain.counters;

import ru.cynelin.domain.BaseRequestData;

/**
 * The register counters in kopecks: cash and cashless takings (net of returns), the cash balance.
 */
public class CountersRequestData implements BaseRequestData {
    /**
     * Amounts are long kopecks, e.g. 1234.56 roubles is 123456.
     */
    private final long cash;
    private final long cashless;
    private final long balance;
    /**
     * Boxed Long, unlike the three sums, so the count can be passed as null.
     */
    private final Long unsentOfdDocumentsCount;
    /**
     * May be null, since the constructor does no checks.
     */
    private final ShiftStatus shiftStatus;

    public CountersRequestData(long cash, long cashless, long balance, Long unsentOfdDocumentsCount, ShiftStatus shiftStatus) {
        this.cash = cash;
        this.cashless = cashless;
        this.balance = balance;
        this.unsentOfdDocumentsCount = unsentOfdDocumentsCount;
        this.shiftStatus = shiftStatus;
    }

    public long getCash() {
        return cash;
    }

    public long getCashless() {
        return cashless;
    }

    public long getBalance() {
        return balance;
    }

    public Long getUnsentOfdDocumentsCount() {
        return unsentOfdDocumentsCount;
    }

    public ShiftStatus getShiftStatus() {
        return shiftStatus;
    }
}
