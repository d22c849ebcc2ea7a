/*
 * Answer to opening a check, carrying the check number.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

public class OpenCheckResponse extends Response {
    private long checkNum;

    public long getCheckNum() {
        return checkNum;
    }
}
