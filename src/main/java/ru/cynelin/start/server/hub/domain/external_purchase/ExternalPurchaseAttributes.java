package ru.cynelin.start.server.hub.domain.external_purchase;

/**
 * The buyer's contacts for an external purchase.
 */
public class ExternalPurchaseAttributes {
    private String phone;
    private String email;

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
