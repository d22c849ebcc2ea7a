/*
 * Builds the Kontur Market form of one receipt. fromPurchase fills every receipt field from a
 * PurchaseEntity and turns each non-deleted position into a Position. Each Position takes the
 * product's erpId, the name, the quantity, the end price and the sum. The class has only getters,
 * so fromPurchase is the only way the code here fills an instance.
 */
package ru.cynelin.start.server.kontur_market.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.cynelin.utils.time.DateConverters;

/**
 * One receipt as sent to Kontur Market: the register, the receipt and its positions. Sums are in
 * rubles; a position's productId is the Kontur Market product id (the product's erpId).
 */
public class PurchaseData implements Serializable {

    /**
     * The register's id, given by the caller and not taken from the purchase.
     */
    private UUID cashId;
    private String uniqueId;
    private Long shift;
    private Long number;
    private ZonedDateTime date;
    private boolean refund;
    private BigDecimal totalSum;
    private List<Position> positions;

    public static PurchaseData fromPurchase(UUID cashId, PurchaseEntity purchase) {
        PurchaseData data = new PurchaseData();
        data.cashId = cashId;
        data.uniqueId = purchase.getUniqueId();
        // A receipt with no shift gets a null shift, not zero.
        data.shift = purchase.getShift() != null ? purchase.getShift().getNumShift() : null;
        data.number = purchase.getNumber();
        // The commit time is used when present; otherwise the creation time is used.
        data.date = DateConverters.toZonedDateTime(ObjectUtils.defaultIfNull(purchase.getDateCommit(), purchase.getDateCreate()));
        data.refund = purchase.isRefund();
        // The stored long is read with two decimal places, so 12345 becomes 123.45. A missing sum
        // becomes 0.00.
        data.totalSum = BigDecimal.valueOf(ObjectUtils.defaultIfNull(purchase.getCheckSumEnd(), 0L), 2);
        // Deleted positions are dropped, so the list can be shorter than the receipt's.
        // getPositions must not return null.
        data.positions = purchase.getPositions().stream()
                .filter(p -> !p.getDeleted())
                .map(Position::new)
                .collect(Collectors.toList());
        return data;
    }

    public UUID getCashId() {
        return cashId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Long getShift() {
        return shift;
    }

    public Long getNumber() {
        return number;
    }

    public ZonedDateTime getDate() {
        return date;
    }

    public boolean isRefund() {
        return refund;
    }

    public BigDecimal getTotalSum() {
        return totalSum;
    }

    public List<Position> getPositions() {
        return positions;
    }

    /**
     * One sold product of the receipt.
     */
    public static class Position implements Serializable {
        private final String productId;
        private final String name;
        private final BigDecimal quantity;
        private final BigDecimal price;
        private final BigDecimal sum;

        Position(PositionEntity position) {
            // A position without a product gets a null productId instead of failing.
            this.productId = position.getProduct() != null ? position.getProduct().getErpId() : null;
            this.name = position.getName();
            this.quantity = position.getQntyBigDecimal();
            this.price = position.getPriceEndBigDecimal();
            this.sum = position.getSumBigDecimal();
        }

        public String getProductId() {
            return productId;
        }

        public String getName() {
            return name;
        }

        public BigDecimal getQuantity() {
            return quantity;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public BigDecimal getSum() {
            return sum;
        }
    }
}
