/*
 * Answer of UserDataRequest, later handed to AuthRequest for its email and password.
 */
package ru.cynelin.loyalty.domain.welcome;

/**
 * The loyalty login: email and password.
 */
public class UserDataResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;

    private String email;
    private String password;

    public UserDataResponse() {
    }

    /**
     * Builds the credentials directly from known values, without a request, for passing to
     * AuthRequest.
     */
    public UserDataResponse(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
