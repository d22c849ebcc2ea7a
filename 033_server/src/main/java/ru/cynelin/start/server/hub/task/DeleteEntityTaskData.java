/*
 * Payload of a delete task that names its target only by rem id, which stays null until set.
 */
package ru.cynelin.start.server.hub.task;

public class DeleteEntityTaskData implements BaseTaskData {

    private String remId;

    public String getRemId() {
        return remId;
    }

    public DeleteEntityTaskData setRemId(String remId) {
        this.remId = remId;
        return this;
    }
}
