/*
 * The hub's answer to an unregister request; it adds nothing to HubBaseResponse.
 */
package ru.cynelin.start.server.hub.domain.unregister;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class UnregisterResponse extends HubBaseResponse {
}
