/*
 * Builds the REGISTER call from a model id, its readable name and a pin, and reads the reply as
 * RegisterResponse.
 */
package ru.cynelin.start.server.hub.domain.register;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class RegisterRequest extends BaseRequest<RegisterResponse> {

    public RegisterRequest(UUID requestId, String model, String readableModel, String pin) {
        super(RegisterResponse.class, HubMethodMapping.REGISTER.getUrl(), requestId,
                new RegisterRequestData(model, readableModel, pin));
    }
}
