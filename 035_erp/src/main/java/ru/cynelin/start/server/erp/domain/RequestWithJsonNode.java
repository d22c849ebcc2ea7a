/*
 * Request whose data stays a raw JSON tree, so its kind can be told from the first field name
 * before binding it to a typed request.
 */
package ru.cynelin.start.server.erp.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

public class RequestWithJsonNode extends Request<JsonNode> {

    /**
     * Only the first field counts, compared ignoring case. For example
     * {"tasks":[],"task_results":[]} is tasks only, and null or empty data gives false.
     */
    @JsonIgnore
    public boolean isTaskResult() {
        return getData() != null && getData().fieldNames().hasNext()
                && getData().fieldNames().next().equalsIgnoreCase("task_results");
    }

    @JsonIgnore
    public boolean isTasks() {
        return getData() != null && getData().fieldNames().hasNext()
                && getData().fieldNames().next().equalsIgnoreCase("tasks");
    }
}
