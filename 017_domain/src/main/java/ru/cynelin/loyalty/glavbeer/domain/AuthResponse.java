/*
 * Holds the access token that the auth request returns once its response is deserialized.
 */
package ru.cynelin.loyalty.glavbeer.domain;

public class AuthResponse {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
