/*
 * Builds the body for creating a payment operation at s1/operation/create and expects a
 * PaymentResponse. The amount and order positions come from the sale data. The account key comes
 * from settings, inherited from BaseRequest and read while this object is constructed.
 */
package ru.cynelin.yandex.domain;

import java.math.BigDecimal;
import java.util.Objects;

import ru.cynelin.payment_systems.PaymentSystemSaleData;

public class PaymentRequest extends BaseRequest<PaymentResponse> {

    private final String answerVersion = "1";
    /**
     * Read once at construction, so a later change of account does not alter an existing request.
     */
    private final String key = settings.getAccountKey();

    private final BigDecimal cost;
    private Cart cart;
    private final Integer duration;

    public PaymentRequest(PaymentSystemSaleData saleData, Integer duration) {
        super(PaymentResponse.class, "s1/operation/create");
        // The sale amount is an unscaled integer with two decimal places: 12345 becomes 123.45.
        this.cost = BigDecimal.valueOf(saleData.getAmount(), 2);
        this.duration = duration;
        // cart stays null when there are no order positions.
        if (!saleData.getOrderPositions().isEmpty()) {
            this.cart = new Cart(saleData.getOrderPositions());
        }
    }

    public String getKey() {
        return key;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public Integer getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaymentRequest)) return false;
        if (!super.equals(o)) return false;
        PaymentRequest that = (PaymentRequest) o;
        // Equality also requires the superclass's equals to agree. answerVersion is not compared
        // because it is the same constant for every instance.
        return Objects.equals(key, that.key)
                && Objects.equals(cost, that.cost)
                && Objects.equals(duration, that.duration)
                && Objects.equals(cart, that.cart);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), key, cost, duration, cart);
    }
}
