/*
 * Immutable request body binding a card to a customer phone; both strings are fixed by the
 * constructor, which does not check them for null.
 */
package ru.cynelin.start.server.hub.domain.register_customer_card;

import ru.cynelin.domain.BaseRequestData;

public class RegisterCustomerCardRequestData implements BaseRequestData {
    private final String phone;
    private final String card;

    public RegisterCustomerCardRequestData(String phone, String card) {
        this.phone = phone;
        this.card = card;
    }

    public String getPhone() {
        return phone;
    }

    public String getCard() {
        return card;
    }
}
