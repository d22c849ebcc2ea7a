package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

/**
 * Answer to a registration, re-registration or FN closing: the number and sign of its fiscal document.
 */
public class RegistrationResponse extends Response {
    private Long fiscalDocNum;
    private String fiscalSign;

    public Long getFiscalDocNum() {
        return fiscalDocNum;
    }

    public String getFiscalSign() {
        return fiscalSign;
    }
}
