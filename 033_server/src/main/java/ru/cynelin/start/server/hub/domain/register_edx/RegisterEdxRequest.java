/*
 * Builds the REGISTER_EDX call around a RegisterEdxRequestData that the caller has already filled
 * in, and reads the reply as the generic HubBaseResponse.
 */
package ru.cynelin.start.server.hub.domain.register_edx;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class RegisterEdxRequest extends BaseRequest<HubBaseResponse> {

    public RegisterEdxRequest(UUID requestId, RegisterEdxRequestData registerEdxRequestData) {
        super(HubBaseResponse.class, HubMethodMapping.REGISTER_EDX.getUrl(), requestId, registerEdxRequestData);
    }
}
