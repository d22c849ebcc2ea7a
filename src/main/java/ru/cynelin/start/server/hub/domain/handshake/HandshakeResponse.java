package ru.cynelin.start.server.hub.domain.handshake;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

/**
 * The hub's answer to a handshake: only the result code and message.
 */
public class HandshakeResponse extends HubBaseResponse {
}
