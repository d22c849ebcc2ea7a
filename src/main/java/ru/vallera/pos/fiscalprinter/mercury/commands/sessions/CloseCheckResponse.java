/*
 * Answer to closing a check: the fiscal document number and sign, and the document time, which
 * getDateForPrint returns.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import java.time.LocalDateTime;

import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

public class CloseCheckResponse extends Response {
    /**
     * Boxed, so it is null when the answer carries no number.
     */
    private Long fiscalDocNum;
    private String fiscalSign;
    private LocalDateTime dateTime;

    public Long getFiscalDocNum() {
        return fiscalDocNum;
    }

    public String getFiscalSign() {
        return fiscalSign;
    }

    public LocalDateTime getDateForPrint() {
        return dateTime;
    }
}
