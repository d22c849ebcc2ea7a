/*
 * Holds refund search criteria: either a document number, or date, time and total ranges parsed
 * from text. Each range has a From and a To bound, and any bound that is missing or fails to parse
 * stays null, so getters return null for criteria that were not given.
 */
package ru.vallera.viki.core.scenarios.purchase.refund;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static ru.cynelin.utils.formatters.Pattern.DDMMYYYY_dots;
import static ru.cynelin.utils.formatters.Pattern.HHmm_colon;

import java.time.LocalDate;
import java.time.LocalTime;

import ru.vallera.pos.check.DocumentNumber;

public class RefundSearchResult {

    private DocumentNumber documentNumber;
    private LocalDate dateFrom, dateTo;
    private LocalTime timeFrom, timeTo;
    private Long totalFrom, totalTo;

    /**
     * Only the document number is set; every range field stays null.
     */
    public RefundSearchResult(DocumentNumber documentNumber) {
        this.documentNumber = documentNumber;
    }

    /**
     * Each non-blank range is split on space, em dash, space. The first part fills the From field
     * and the second fills the To field; any parts past the second are ignored. Parse errors are
     * swallowed, so bad input silently leaves that bound null.
     */
    public RefundSearchResult(String datesRange, String timesRange, String totalsRange) {
        String[] bounds;
        if (isNotBlank(datesRange)) {
            // Text without the separator stays as one part, so only dateFrom is attempted; a plain
            // hyphen does not count as the separator.
            bounds = datesRange.split(" — ");
            if(bounds.length>0)
                try {
                    dateFrom = LocalDate.parse(bounds[0], DDMMYYYY_dots.formatter());
                } catch (Exception ignored) {
                }
            if(bounds.length>1)
                try {
                    dateTo = LocalDate.parse(bounds[1], DDMMYYYY_dots.formatter());
                } catch (Exception ignored) {
                }
        }
        if (isNotBlank(timesRange)) {
            bounds = timesRange.split(" — ");
            if(bounds.length>0)
                try {
                    timeFrom = LocalTime.parse(bounds[0], HHmm_colon.formatter());
                } catch (Exception ignored) {
                }
            if(bounds.length>1)
                try {
                    timeTo = LocalTime.parse(bounds[1], HHmm_colon.formatter());
                } catch (Exception ignored) {
                }
        }
        if (isNotBlank(totalsRange)) {
            bounds = totalsRange.split(" — ");
            if(bounds.length>0)
                try {
                    // Only whole numbers parse, and they are then scaled by 100: "10 — 25" gives
                    // totalFrom 1000 and totalTo 2500, while "10.50" throws and leaves the bound
                    // null.
                    totalFrom = Long.parseLong(bounds[0])*100;
                } catch (Exception ignored) {
                }
            if(bounds.length>1)
                try {
                    totalTo = Long.parseLong(bounds[1])*100;
                } catch (Exception ignored) {
                }
        }
    }

    public DocumentNumber getDocumentNumber() {
        return documentNumber;
    }

    public LocalDate getDateFrom() {
        return dateFrom;
    }

    public LocalDate getDateTo() {
        return dateTo;
    }

    public LocalTime getTimeFrom() {
        return timeFrom;
    }

    public LocalTime getTimeTo() {
        return timeTo;
    }

    public Long getTotalFrom() {
        return totalFrom;
    }

    public Long getTotalTo() {
        return totalTo;
    }

}
