/*
 * Carries the token returned after sign-in, alongside the inherited error fields.
 */
package ru.cynelin.start.server.crpt.domain;

public class AuthSimpleSignInResponse extends BaseResponse {
    private String token;

    public String getToken() {
        return token;
    }

    public AuthSimpleSignInResponse setToken(String token) {
        this.token = token;
        return this;
    }
}
