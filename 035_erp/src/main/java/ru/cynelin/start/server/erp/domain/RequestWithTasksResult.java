/*
 * Request that carries poll request data with task results.
 */
package ru.cynelin.start.server.erp.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import ru.cynelin.start.server.hub.domain.poll.PollRequestData;
import ru.cynelin.start.server.hub.task.TaskResult;

public class RequestWithTasksResult extends Request<PollRequestData> {

    /**
     * The setters are overridden only to narrow the return type. This way a chain such as new
     * RequestWithTasksResult().setUuid(a).setData(d) keeps the subclass type.
     */
    @Override
    public RequestWithTasksResult setUuid(UUID uuid) {
        return (RequestWithTasksResult) super.setUuid(uuid);
    }

    @Override
    public RequestWithTasksResult setDestination(UUID dest) {
        return (RequestWithTasksResult) super.setDestination(dest);
    }

    @Override
    public RequestWithTasksResult setData(PollRequestData data) {
        return (RequestWithTasksResult) super.setData(data);
    }

    /**
     * Gives an empty list when the data or its result list is null. It is hidden from JSON so it
     * does not duplicate the data field.
     */
    @JsonIgnore
    public List<TaskResult> getTaskResults() {
        return Optional.ofNullable(getData())
            .map(PollRequestData::getTaskResults)
            .orElse(Collections.emptyList());
    }
}
