/*
 * Customer data attached to a purchase: email, phone, loyalty cards, name and loyalty figures. It
 * can be built from a PurchaseCustomerEntity or filled with chained setters.
 * toPurchaseCustomerEntity turns it back into an entity for a chosen card, copying the discount
 * when loyalty data is present.
 */
package ru.cynelin.start.server.hub.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.utils.PokupaikaUtils;

/**
 * Данные о покупателе
 * см. также PurchaseCustomerEntity
 */
public class CustomerMeta implements Serializable {

    private static final long serialVersionUID = 1174110506739597165L;

    private String email;
    private String phone;
    private List<String> cards;
    private String name;
    private CustomerLoyalData loyalData;

    public CustomerMeta() {

    }

    public CustomerMeta(PurchaseCustomerEntity customer) {
        this.email = customer.getEmail();
        this.phone = customer.getPhone();
        // Without a card the list stays null, which hasCards and getCard treat as no cards; name
        // and loyalty data are not taken from the entity.
        if (customer.getCard() != null) {
            this.cards = Collections.singletonList(customer.getCard());
        }
    }

    public String getEmail() {
        return email;
    }

    public CustomerMeta setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public CustomerMeta setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getName() {
        return name;
    }

    public CustomerMeta setName(String name) {
        this.name = name;
        return this;
    }

    public CustomerLoyalData getLoyalData() {
        return loyalData;
    }

    public CustomerMeta setLoyalData(CustomerLoyalData loyalData) {
        this.loyalData = loyalData;
        return this;
    }

    public CustomerMeta setCards(List<String> cards) {
        this.cards = cards;
        return this;
    }

    public PurchaseCustomerEntity toPurchaseCustomerEntity(String card) {
        // The entity is always marked loyal, and its card is the stored card matching card, or
        // null.
        PurchaseCustomerEntity customerEntity = new PurchaseCustomerEntity()
                .setLoyal(true)
                .setEmail(getEmail())
                .setPhone(getPhone())
                .setCard(getCard(card));
        // Sending the purchase to the customer is switched off only when there is neither email
        // nor phone; otherwise the entity's own setting is left as it is.
        if (getEmail() == null && getPhone() == null) {
            customerEntity.setSendPurchaseToCustomer(false);
        }
        if (getLoyalData() != null) {
            customerEntity
                    .setDiscount(getLoyalData().getDiscount())
                    .setDiscountType(getLoyalData().getDiscountType() != null ? getLoyalData().getDiscountType().toDiscountType() : null);
        }
        return customerEntity;
    }

    /**
     * Compares each stored card, case ignored, with defaultCard after PokupaikaUtils.removePrefix
     * and returns the stored spelling. It gives null, not defaultCard, when nothing matches or no
     * cards are kept.
     */
    public String getCard(String defaultCard) {
        return cards != null
                ? cards.stream()
                .filter(card -> card.equalsIgnoreCase(PokupaikaUtils.removePrefix(defaultCard)))
                .findFirst()
                .orElse(null) : null;
    }

    /**
     * Null and empty lists both count as no cards.
     */
    public boolean hasCards() {
        return cards != null && !cards.isEmpty();
    }
}
