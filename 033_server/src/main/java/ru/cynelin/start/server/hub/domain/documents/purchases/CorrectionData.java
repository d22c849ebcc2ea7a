/*
 * Carries the correction details of a correction receipt: type, date, document number and name.
 * PurchaseData fills them through the four-argument constructor. The chained setters return this,
 * and the no-argument constructor leaves every field null.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.cynelin.domain.BaseRequestData;

public class CorrectionData implements BaseRequestData {

    private static final long serialVersionUID = 5205691453428933417L;

    private CorrectionType type;
    private LocalDate date;
    private String number;
    private String name;

    public CorrectionData(CorrectionType correctionType, LocalDate date, String number, String name) {
        this.type = correctionType;
        this.date = date;
        this.number = number;
        this.name = name;
    }

    public CorrectionData setType(CorrectionType type) {
        this.type = type;
        return this;
    }

    public CorrectionData setDate(LocalDate date) {
        this.date = date;
        return this;
    }

    /**
     * Keeps only the local date of the given moment and drops the time and zone. A null argument
     * throws.
     */
    public CorrectionData setDate(ZonedDateTime zonedDateTime) {
        this.date = zonedDateTime.toLocalDate();
        return this;
    }

    public CorrectionData setNumber(String number) {
        this.number = number;
        return this;
    }

    public CorrectionData setName(String name) {
        this.name = name;
        return this;
    }

    public CorrectionData() {
    }
}
