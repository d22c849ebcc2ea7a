package ru.cynelin.loyalty.domain.welcome;

/**
 * The access token and the refresh token of a login.
 */
public class AuthResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;

    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
