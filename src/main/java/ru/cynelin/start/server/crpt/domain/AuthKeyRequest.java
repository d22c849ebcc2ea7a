package ru.cynelin.start.server.crpt.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Asks the marking service for an authorisation challenge (uuid and data to sign).
 */
public class AuthKeyRequest extends BaseRequest<AuthKeyResponse> {
    public AuthKeyRequest() {
        super(AuthKeyResponse.class, String.format("%s/true-api/auth/key", "v3"));
    }
}
