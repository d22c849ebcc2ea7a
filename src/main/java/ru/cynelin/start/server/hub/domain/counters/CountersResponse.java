/*
 * The hub's answer to sent counters; it adds nothing to HubBaseResponse.
 */
package ru.cynelin.start.server.hub.domain.counters;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class CountersResponse extends HubBaseResponse {
}
