/*
 * Builds the POLL call: the given task results are wrapped in PollRequestData and the reply is
 * read as PollResponse.
 */
package ru.cynelin.start.server.hub.domain.poll;

import java.util.List;
import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.task.TaskResult;

public class PollRequest extends BaseRequest<PollResponse> {

    public PollRequest(UUID requestId, List<TaskResult> taskResults) {
        super(PollResponse.class, HubMethodMapping.POLL.getUrl(), requestId, new PollRequestData(taskResults));
    }
}
