/*
 * Client creation request to the clients path of the loyalty host, carrying phone and email.
 */
package ru.cynelin.loyalty.domain.welcome;

import ru.cynelin.domain.BaseRequest;

/**
 * Registers a new customer by phone and/or email.
 */
public class CreateClientRequest extends BaseRequest<BaseResponse> {
    private final String phone;
    private final String email;

    public CreateClientRequest(String token, String phone, String email, String host) {
        super(BaseResponse.class, host + "clients");
        // Adds the Bearer header by hand because it extends BaseRequest directly rather than
        // AuthorizedRequest, and passes no cash UUID.
        getHeaderParameters().put("Authorization", "Bearer " + token);
        this.phone = phone;
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
