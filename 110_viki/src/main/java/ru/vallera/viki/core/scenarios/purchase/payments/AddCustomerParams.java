/*
 * Holds how a customer is identified (by email, phone or card) together with an optional supplier
 * of the purchase. Each static factory fills exactly one of the four fields and leaves the rest
 * null. setSupplier can attach the supplier afterwards and returns the same instance, so calls can
 * be chained.
 */
package ru.vallera.viki.core.scenarios.purchase.payments;

import java.util.function.Supplier;

import ru.vallera.pos.check.PurchaseEntity;

public class AddCustomerParams {

    private final String email;
    private final String phone;
    private final String card;
    /**
     * Not final, so that setSupplier can replace it after construction.
     */
    private Supplier<PurchaseEntity> purchaseSupplier;


    private AddCustomerParams(String email, String phone, String card, Supplier<PurchaseEntity> purchaseSupplier) {
        this.email = email;
        this.phone = phone;
        this.card = card;
        this.purchaseSupplier = purchaseSupplier;
    }

    public Supplier<PurchaseEntity> getPurchaseSupplier() {
        return purchaseSupplier;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public static AddCustomerParams withEmail(String email) {
        return new AddCustomerParams(email, null, null, null);
    }

    public static AddCustomerParams withPhone(String phone) {
        return new AddCustomerParams(null, phone, null, null);
    }

    public static AddCustomerParams withCard(String card) {
        return new AddCustomerParams(null, null, card, null);
    }

    public static AddCustomerParams withSupplier(Supplier<PurchaseEntity> purchaseSupplier) {
        return new AddCustomerParams(null, null, null, purchaseSupplier);
    }

    public AddCustomerParams setSupplier(Supplier<PurchaseEntity> purchaseSupplier) {
        this.purchaseSupplier = purchaseSupplier;
        return this;
    }

    /**
     * The supplier is ignored here, so an instance made by withSupplier, or any instance with all
     * three identifiers null, returns true.
     */
    public boolean hasNoCustomer() {
        return email == null && phone == null && card == null;
    }

    public String getCard() {
        return card;
    }
}
