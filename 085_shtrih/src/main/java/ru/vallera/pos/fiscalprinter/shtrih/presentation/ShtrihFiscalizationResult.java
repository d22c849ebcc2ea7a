/*
 * Collects values read back about a fiscalization. Callers fill it field by field through setters,
 * and toString renders all of them on one line.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;

public class ShtrihFiscalizationResult {

    private LocalDateTime fiscalizationDate;

    private String inn;

    private String regNo;

    /**
     * Both sets start as empty immutable sets, so getTax, getWorkMode and toString never see null
     * unless a caller passes null. The setters store the given set as it is.
     */
    private Set<TaxMode> tax = Collections.emptySet();

    private Set<WorkMode> workMode = Collections.emptySet();

    private long fiscalNumber;

    public ShtrihFiscalizationResult() {}

    /**
     * %tF prints only the date part as yyyy-MM-dd, so a value at 14:30 loses its time; a missing
     * date prints as (NULL). The fd label shows the fiscal number.
     */
    @Override
    public String toString() {
        return String.format(
           "shtrih-fiscalization-result[fd: %d; inn: %s; regNo: %s; fiscalization-date: %s; taxId: %s; workMode: %s;]",
            getFiscalNumber(),
            getInn(),
            getRegNum(),
            (getFiscalizationDate() == null) ? "(NULL)" : String.format("%tF", getFiscalizationDate()),
            getTax(),
            getWorkMode()
        );
    }

    public LocalDateTime getFiscalizationDate() {
        return fiscalizationDate;
    }

    public void setFiscalizationDate(LocalDateTime date) {
        this.fiscalizationDate = date;
    }

    /**
     * This getter is private, so the INN can be set from outside but is read only by toString.
     */
    private String getInn() {
        return inn;
    }

    public void setInn(String inn) {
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
