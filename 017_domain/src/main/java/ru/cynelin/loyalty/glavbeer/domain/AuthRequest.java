/*
 * Builds the login request for the "auth" endpoint, putting the given login and password into the
 * "user" and "password" fields.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import ru.cynelin.domain.BaseRequest;

public class AuthRequest extends BaseRequest<AuthResponse> {

    public AuthRequest(String login, String password) {
        super(AuthResponse.class, "auth");

        getFields().put("user", login);
        getFields().put("password", password);
    }
}
