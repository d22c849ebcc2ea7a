/*
 * Login request to the license auth endpoint. The configured username and password go through
 * BasicAuthRequest, and the reply carries the token.
 */
package ru.cynelin.start.license.domain;

import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;

public class AuthRequest extends BasicAuthRequest<AuthResponse> {

    private static final long serialVersionUID = -5766503375068725866L;

    public AuthRequest(String login, String password) {
        super(AuthResponse.class, "licenses/v1/auth");
        setLogin(login);
        setPassword(password);
    }
}
