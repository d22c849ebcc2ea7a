/*
 * Enumerates the actions available on an EGAIS document; each constant keeps the String that V.L
 * returns for its key, evaluated once when the enum class is initialized.
 */
package ru.vallera.pos.egais;

import ru.vallera.viki.lang.V;

public enum EgaisDocumentActionType {
    ACCEPT(V.L("Acceptance.Accept")),
    DECLINE(V.L("Acceptance.Decline")),
    BACK(V.L("Common.Buttons.Back")),
    DELETE(V.L("Common.Buttons.Delete")),
    CHANGE_DIFFERENCES(V.L("Acceptance.DifferencesChange")),
    SET_DIFFERENCES(V.L("Acceptance.DifferencesInsert")),
    CANCEL(V.L("Acceptance.Cancel")),
    ROLLBACK(V.L("Acceptance.Rollback")),
    SAVE(V.L("Common.Buttons.Save")),
    SEND(V.L("Common.Buttons.Send")),
    WRITEOFF(V.L("Acceptance.WriteOff")),
    ;
    /**
     * Only the constructor assigns it.
     */
    private String title;

    EgaisDocumentActionType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
