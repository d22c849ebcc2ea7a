/*
 * Builds the create-operation request from sale data. It holds the account key from settings, the
 * amount and a duration. When the sale has order positions, it also holds one Position per
 * position.
 */
package ru.cynelin.newpay.domain;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.cynelin.payment_systems.PaymentSystemSaleData;

public class PaymentRequest extends BaseRequest<PaymentResponse> {

    /**
     * Field initializers run after the super constructor, so the inherited settings must be ready
     * by then. The key is fixed when the object is built, and a later account change does not
     * affect it.
     */
    private final String key = settings.getAccountKey();
    private final BigDecimal cost;
    private final Integer duration;
    private List<Position> items;

    public PaymentRequest(PaymentSystemSaleData saleData, Integer duration) {
        super(PaymentResponse.class, "api/s1/operation/create");
        // The amount is read as a whole number of minor units with scale 2, so 12345 becomes
        // 123.45. Any fraction is dropped by longValue.
        cost = BigDecimal.valueOf(saleData.getAmount().longValue(), 2);
        this.duration = duration;
        // With no positions, items stays null rather than becoming an empty list.
        if (!saleData.getOrderPositions().isEmpty()) {
            items = saleData.getOrderPositions().stream().map(Position::new).collect(Collectors.toList());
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

    public List<Position> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaymentRequest)) return false;
        if (!super.equals(o)) return false;
        PaymentRequest that = (PaymentRequest) o;
        return Objects.equals(key, that.key) && Objects.equals(cost, that.cost) &&
                Objects.equals(duration, that.duration) && Objects.equals(items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), key, cost, duration, items);
    }
}
