/*
 * Builds the hub who-am-i request, sending model and readableModel in a WhoAmIRequestData payload
 * to the WHO_AM_I URL and expecting a WhoAmIResponse.
 */
package ru.cynelin.start.server.hub.domain.who_am_i;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class WhoAmIRequest extends BaseRequest<WhoAmIResponse> {
    public WhoAmIRequest(UUID requestId, String model, String readableModel) {
        super(WhoAmIResponse.class, HubMethodMapping.WHO_AM_I.getUrl(), requestId, new WhoAmIRequestData(model, readableModel));
    }
}
