package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

import java.time.LocalDateTime;

/**
 * The last fiscal document in the FN.
 */
public class LastDoc {
    private long num;
    private LocalDateTime dateTime;

    public long getNum() {
        return num;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }
}
