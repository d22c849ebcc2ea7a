package ru.cynelin.start.server.hub.domain.documents.welcome;

import ru.cynelin.domain.BaseRequest;

/**
 * Asks the ERP for the Welcome loyalty login (e-mail and refresh token) of this shop.
 */
public class WelcomeCredentialRequest extends BaseRequest<WelcomeCredentialResponse> {

    public WelcomeCredentialRequest() {
        super(WelcomeCredentialResponse.class, "welcome_credential/v1");
    }
}
