package ru.cynelin.start.server.hub.task;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A task sent by the hub (or the ERP) for the register to process; data is the task's payload,
 * read by its processor.
 */
public class Task {

    private long taskId;
    private TaskType type;
    private JsonNode data;

    public long getTaskId() {
        return taskId;
    }

    public Task setTaskId(long taskId) {
        this.taskId = taskId;
        return this;
    }

    public TaskType getType() {
        return type;
    }

    public Task setType(TaskType type) {
        this.type = type;
        return this;
    }

    public JsonNode getData() {
        return data;
    }

    public Task setData(JsonNode data) {
        this.data = data;
        return this;
    }
}
