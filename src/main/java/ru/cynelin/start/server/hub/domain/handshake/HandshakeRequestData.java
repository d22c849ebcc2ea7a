package ru.cynelin.start.server.hub.domain.handshake;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import ru.cynelin.domain.BaseRequestData;

/**
 * The (empty) body of a handshake: written as {}.
 */
@JsonAutoDetect
public class HandshakeRequestData implements BaseRequestData {
}
