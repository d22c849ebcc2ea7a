/*
 * Device state from GetStatus, as the device clock, paper presence, shift, open check and FN
 * parts. Any of the object parts is null when the answer leaves it out.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import java.time.LocalDateTime;

import ru.vallera.pos.fiscalprinter.mercury.commands.Response;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.CheckInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.FnInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.ShiftInfo;

public class GetStatusResponse extends Response {
    private LocalDateTime dateTime;
    /**
     * Boxed, so null means the answer did not report paper, while false means the device has no
     * paper.
     */
    private Boolean paperPresence;
    private ShiftInfo shiftInfo;
    private CheckInfo checkInfo;
    private FnInfo fnInfo;

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public Boolean getPaperPresence() {
        return paperPresence;
    }

    public ShiftInfo getShiftInfo() {
        return shiftInfo;
    }

    public CheckInfo getCheckInfo() {
        return checkInfo;
    }

    public FnInfo getFnInfo() {
        return fnInfo;
    }
}
