/*
 * Bundles the correction type code, cause name, cause document date and cause document number that
 * OpenCheckRequest attaches to a correction receipt.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

import java.time.LocalDate;

public class CorrectionInfo {
    private int correctionType;
    private String causeName;
    private LocalDate causeDocDate;
    private String causeDocNum;

    public CorrectionInfo(int correctionType, String causeName, LocalDate causeDocDate, String causeDocNum) {
        this.correctionType = correctionType;
        this.causeName = causeName;
        this.causeDocDate = causeDocDate;
        this.causeDocNum = causeDocNum;
    }

}
