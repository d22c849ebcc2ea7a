/*
 * Kinds of shift documents: an open or a close of the register shift.
 */
package ru.cynelin.start.server.hub.domain.documents.shifts;

public enum ShiftType {
    OPEN_SHIFT, CLOSE_SHIFT
}
