/*
 * Builds a request for the KKT_REGISTER URL that carries only a request id and no data object, and
 * reads the reply as KktRegisterInfoResponse.
 */
package ru.cynelin.start.server.hub.domain.kkt_register;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class KktRegisterInfoRequest extends BaseRequest<KktRegisterInfoResponse> {

    public KktRegisterInfoRequest(UUID requestId) {
        super(KktRegisterInfoResponse.class, HubMethodMapping.KKT_REGISTER.getUrl(), requestId);
    }
}
