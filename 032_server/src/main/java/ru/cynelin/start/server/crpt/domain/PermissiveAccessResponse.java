/*
 * Holds the token data returned by the permissive-access call; the one-argument constructor builds
 * a response from an access token alone.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.ObjectUtils;

public class PermissiveAccessResponse extends BaseResponse {
    @JsonIgnore
    private static final long DEFAULT_EXPIRES_IN = 38906021L;
    private String accessToken;
    private String idToken;
    private Long expiresIn;
    private String tokenType;

    public PermissiveAccessResponse() {
    }

    public PermissiveAccessResponse(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public Long getExpiresIn() {
        // A missing expiresIn, as after the one-argument constructor, falls back to the fixed
        // default, so this getter never returns null.
        return (Long) ObjectUtils.defaultIfNull(expiresIn, DEFAULT_EXPIRES_IN);
    }

    public String getTokenType() {
        return tokenType;
    }

}
