package ru.cynelin.start.server.hub.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A task sent by the hub (or the ERP) for the register to process; data is the task's payload,
 * read by its processor.
 */
public class Task {

    private long taskId;
    /**
     * The wire name: a TaskType (upsert_product, ...) from the hub or the ERP, or a method name
     * (register, ...) for tasks the register sends to the ERP.
     */
    @JsonProperty
    private String type;
    private JsonNode data;

    public long getTaskId() {
        return taskId;
    }

    public Task setTaskId(long taskId) {
        this.taskId = taskId;
        return this;
    }

    @JsonIgnore
    public TaskType getType() {
        return getTypeEnum();
    }

    /**
     * The task type, or null for a type this register does not know.
     */
    @JsonIgnore
    public TaskType getTypeEnum() {
        try {
            return type == null ? null : TaskType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Task setType(String type) {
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
