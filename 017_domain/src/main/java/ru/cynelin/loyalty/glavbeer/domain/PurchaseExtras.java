/*
 * Extra receipt details: the client phone data and the discount type, which is serialized through
 * DiscountTypeSerializer.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Optional;

import ru.cynelin.loyalty.domain.DiscountType;

public class PurchaseExtras {

    private final String clientPhoneData;
    @JsonSerialize(using = DiscountTypeSerializer.class)
    private final DiscountType discountType;

    public PurchaseExtras (String clientPhoneData, String discountType) {
        this.clientPhoneData = clientPhoneData;
        // A null name falls back to DISCOUNT. A non-null name must exactly match a DiscountType
        // constant, or valueOf throws IllegalArgumentException.
        this.discountType = Optional.ofNullable(discountType).map(DiscountType::valueOf).orElse(DiscountType.DISCOUNT);
    }
}
