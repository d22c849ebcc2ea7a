/*
 * Builds the handshake call: a BaseRequest sent to the HANDSHAKE URL with the given request id and
 * a fresh HandshakeRequestData, whose reply is read as HandshakeResponse.
 */
package ru.cynelin.start.server.hub.domain.handshake;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class HandshakeRequest extends BaseRequest<HandshakeResponse> {

    public HandshakeRequest(UUID requestId) {
        super(HandshakeResponse.class, HubMethodMapping.HANDSHAKE.getUrl(), requestId, new HandshakeRequestData());
    }
}
