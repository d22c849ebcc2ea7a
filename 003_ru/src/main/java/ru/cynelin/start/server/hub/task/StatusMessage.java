/*
 * Holds a task outcome kind and its message text. The two-argument constructor sets both values,
 * and getters read them back.
 */
package ru.cynelin.start.server.hub.task;

public class StatusMessage {

    private TaskResultType resultType;
    private String message;

    public StatusMessage(TaskResultType resultType, String message) {
        this.resultType = resultType;
        this.message = message;
    }

    /**
     * Leaves both fields null, and with no setters they stay null.
     */
    public StatusMessage(){ }

    public String getMessage() {
        return message;
    }
    public TaskResultType getResultType() {
        return resultType;
    }
}
