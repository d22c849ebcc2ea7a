/*
 * Mutable holder for a fiscalization result: a date, an inn, a registration number, tax and
 * work-mode sets and a fiscal number. Setters fill it, and toString gives a one-line summary.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;

public class ShtrihFiscalizationResult {

    private LocalDateTime fiscalizationDate;
    private long inn;
    private String regNo;
    /**
     * Starts as an immutable empty set, so getTax returns null only after setTax(null). The setter
     * stores the passed set itself without copying it, so adding to the set that getTax returns
     * fails while it is still the default.
     */
    private Set<TaxMode> tax = Collections.emptySet();
    private Set<WorkMode> workMode = Collections.emptySet();
    private long fiscalNumber;

    public ShtrihFiscalizationResult() {

    }

    @Override
    public String toString() {
        // The fd slot shows the fiscal number. The date is cut to its yyyy-MM-dd part by %tF,
        // dropping the time, and prints as (NULL) when unset.
        return String
                .format("shtrih-fiscalization-result[fd: %d; inn: %s; regNo: %s; fiscalization-date: %s; taxId: %s; workMode: %s;]",
                        getFiscalNumber(),
                        getInn(),
                        getRegNum(),
                        (getFiscalizationDate() == null ? "(NULL)" : String.format("%tF", getFiscalizationDate())),
                        getTax(),
                        getWorkMode());
    }

    public LocalDateTime getFiscalizationDate() {
        return fiscalizationDate;
    }

    public void setFiscalizationDate(LocalDateTime date) {
        fiscalizationDate = date;
    }

    /**
     * Private, so inn can only be written from outside; here only toString reads it.
     */
    private long getInn() {
        return inn;
    }

    public void setInn(long inn) {
        this.inn = inn;
    }

    public String getRegNum() {
        return regNo;
    }

    public void setRegNum(String regNo) {
        this.regNo = regNo;
    }

    public Set<TaxMode> getTax() {
        return tax;
    }

    public void setTax(Set<TaxMode> tax) {
        this.tax = tax;
    }

    public Set<WorkMode> getWorkMode() {
        return workMode;
    }

    public void setWorkMode(Set<WorkMode> workMode) {
        this.workMode = workMode;
    }

    public void setFiscalNumber(long fiscalNumber) {
        this.fiscalNumber = fiscalNumber;
    }

    public long getFiscalNumber() {
        return fiscalNumber;
    }

}
