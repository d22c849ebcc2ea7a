/*
 * The hub's response to a poll; its data part lists the tasks.
 */
package ru.cynelin.start.server.hub.domain.poll;

import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class PollResponse extends HubResponseWithData<PollResponseData, PollResponse> {
}
