package ru.cynelin.loyalty.domain.welcome;

import ru.cynelin.domain.BaseRequest;

/**
 * Logs in to the loyalty service with email and password for the shop with this INN.
 */
public class AuthRequest extends BaseRequest<AuthResponse> {
    private final String email;
    private final String password;
    private final String inn;

    public AuthRequest(UserDataResponse userData, String inn, String host) {
        super(AuthResponse.class, host + "auth/login");
        this.email = userData.getEmail();
        this.password = userData.getPassword();
        this.inn = inn;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getInn() {
        return inn;
    }
}
