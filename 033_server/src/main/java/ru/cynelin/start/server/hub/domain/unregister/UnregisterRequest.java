/*
 * Builds the hub unregister request: BaseRequest gets the UnregisterResponse class, the UNREGISTER
 * URL and the request id, with no payload.
 */
package ru.cynelin.start.server.hub.domain.unregister;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class UnregisterRequest extends BaseRequest<UnregisterResponse> {
    public UnregisterRequest(UUID requestId) {
        super(UnregisterResponse.class, HubMethodMapping.UNREGISTER.getUrl(), requestId);
    }
}
