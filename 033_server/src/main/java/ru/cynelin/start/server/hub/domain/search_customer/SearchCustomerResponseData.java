/*
 * Holds the customer found by a customer search; the setter returns this so it can be chained, and
 * the customer stays null until set.
 */
package ru.cynelin.start.server.hub.domain.search_customer;

import ru.cynelin.start.server.hub.domain.CustomerMeta;

public class SearchCustomerResponseData {
    private CustomerMeta customer;

    public CustomerMeta getCustomer() {
        return customer;
    }

    public SearchCustomerResponseData setCustomer(CustomerMeta customer) {
        this.customer = customer;
        return this;
    }
}
