/*
 * Immutable request body for finding a customer by phone, e-mail or card; all three are fixed by
 * the constructor, and any of them may be passed as null because nothing checks them.
 */
package ru.cynelin.start.server.hub.domain.search_customer;

import ru.cynelin.domain.BaseRequestData;

public class SearchCustomerRequestData implements BaseRequestData {
    private final String phone;
    private final String email;
    private final String card;

    public SearchCustomerRequestData(String phone, String email, String card) {
        this.phone = phone;
        this.email = email;
        this.card = card;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCard() {
        return card;
    }
}
