package ru.cynelin.loyalty.domain.welcome;

import ru.cynelin.domain.BaseRequest;

/**
 * A new access token for the refresh token; an expired refresh token is answered with 401.
 */
public class RefreshTokenRequest extends BaseRequest<AuthResponse> {
    private final String refreshToken;
    private final String email;
    private final String inn;

    public RefreshTokenRequest(String refreshToken, String email, String inn, String host) {
        super(AuthResponse.class, host + "auth/refresh");
        this.refreshToken = refreshToken;
        this.email = email;
        this.inn = inn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getEmail() {
        return email;
    }

    public String getInn() {
        return inn;
    }
}
