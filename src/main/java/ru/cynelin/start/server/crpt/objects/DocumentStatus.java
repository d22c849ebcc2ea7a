/*
 * Lists document statuses, each with a flag that marks it as wrong.
 */
package ru.cynelin.start.server.crpt.objects;

/**
 * Processing status of a document in the marking service.
 */
public enum DocumentStatus {
    IN_PROGRESS(false),
    CHECKED_OK(false),
    /**
     * Exactly four statuses are wrong: CHECKED_NOT_OK, PROCESSING_ERROR, PARSE_ERROR and
     * CANCELLED.
     */
    CHECKED_NOT_OK(true),
    PROCESSING_ERROR(true),
    PARSE_ERROR(true),
    CANCELLED(true),
    /**
     * UNDEFINED and the waiting statuses are not counted as wrong.
     */
    UNDEFINED(false),
    ACCEPTED(false),
    WAIT_ACCEPTANCE(false),
    WAIT_PARTICIPANT_REGISTRATION(false);

    private final boolean wrong;

    DocumentStatus(boolean wrong) {
        this.wrong = wrong;
    }

    public boolean isWrong() {
        return wrong;
    }
}
