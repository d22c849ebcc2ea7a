/*
 * Carries one task-related notice: a status message to show, a status item to remove, or a
 * shift-update flag. Each static factory fills exactly one of the three and leaves the others at
 * null or false, so a reader checks which getter is set. The setters are private, so an event
 * cannot be changed after a factory returns it.
 */
package ru.cynelin.start.server.hub.events;

import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.server.hub.task.StatusMessage;

public class TaskEvent {
    private boolean updateShift = false;
    private StatusMessage statusMessage;
    private StatusItem removeStatus;

    public static TaskEvent ofStatusMessage(StatusMessage message) {
        return new TaskEvent().setStatusMessage(message);
    }

    public static TaskEvent ofRemoveStatus(StatusItem removeStatus) {
        return new TaskEvent().setRemoveStatus(removeStatus);
    }

    public static TaskEvent updateShift() {
        return new TaskEvent().doUpdateShift();
    }

    private TaskEvent setStatusMessage(StatusMessage statusMessage) {
        this.statusMessage = statusMessage;
        return this;
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }

    private TaskEvent setRemoveStatus(StatusItem status) {
        this.removeStatus = status;
        return this;
    }

    public StatusItem getRemoveStatus() {
        return removeStatus;
    }

    private TaskEvent doUpdateShift() {
        this.updateShift = true;
        return this;
    }

    public boolean isUpdateShift() {
        return updateShift;
    }
}
