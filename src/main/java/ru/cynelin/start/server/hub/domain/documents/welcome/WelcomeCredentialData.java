package ru.cynelin.start.server.hub.domain.documents.welcome;

/**
 * The Welcome loyalty login the ERP hands out.
 */
public class WelcomeCredentialData {

    private String email;
    private String refreshToken;

    public String getEmail() {
        return email;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
