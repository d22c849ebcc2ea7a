/*
 * Request that carries poll response data.
 */
package ru.cynelin.start.server.erp.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.cynelin.start.server.hub.domain.poll.PollResponseData;
import ru.cynelin.start.server.hub.task.Task;

public class RequestWithTasks extends Request<PollResponseData> {

    /**
     * Returns an empty list when either the data or its task list is null, so callers never get
     * null; JsonIgnore keeps it out of JSON.
     */
    @JsonIgnore
    public List<Task> getTasks() {
        return Optional.ofNullable(getData())
                .map(PollResponseData::getTasks)
                .orElse(Collections.emptyList());
    }
}
