/*
 * Builds the loyalty server's view of a purchase from the cash register's PurchaseEntity.
 * fromPurchase reads the purchase's extended data for the loyalty purchase id, the apply type and
 * the bonus spend sum. It turns each position from integer thousandths and kopecks into decimal
 * units and rubles through fromPosition, then adds up the positions' totals before discount.
 * fromCustomer gives an object that holds only a customer. totalSum and the two next-step fields
 * are filled only through their setters, and fromPurchase leaves them null.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.cynelin.loyalty.domain.DiscountType;

/**
 * A purchase as the Welcome loyalty server sees it, in rubles and units: the customer, the bonus
 * operation, the positions and the totals; in answers also the server's purchase id (remId) and
 * the next accumulation step.
 */
public class PurchaseData implements Serializable {
    private static final long serialVersionUID = 1L;

    private UUID remId;
    private String fnNumber;
    private ClientData customer;
    private BonusOperationType bonusOperationType;
    private BigDecimal bonusSpendSum;
    private List<PositionData> positions;
    private BigDecimal totalSumWithoutDiscount;
    private BigDecimal totalSum;
    private BigDecimal discountNextStepPercent;
    private BigDecimal discountNextStepReminder;

    /**
     * The purchase with its customer, positions at their prices before discount, the bonus
     * operation of its loyalty apply type and the loyalty purchase id it already has.
     */
    public static PurchaseData fromPurchase(PurchaseEntity purchase, String fnNumber) {
        PurchaseData data = new PurchaseData();
        data.fnNumber = fnNumber;
        // An absent id leaves remId null. A present value must be UUID text, or UUID.fromString
        // throws IllegalArgumentException.
        data.remId = Optional.ofNullable(purchase.getExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID)).map(UUID::fromString).orElse(null);
        // A purchase without a customer gives a null customer, not an empty ClientData.
        data.customer = Optional.ofNullable(purchase.getCustomer())
                .map(c -> new ClientData(c.getPhone(), c.getEmail(), c.getCard()))
                .orElse(null);
        // The apply type is compared with DiscountType names. Any other value, or none, leaves
        // bonusOperationType and bonusSpendSum null.
        String applyType = purchase.getExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE);
        if (DiscountType.SPEND_POINTS.name().equals(applyType)) {
            data.bonusOperationType = BonusOperationType.SPEND;
            // The stored sum may hold spaces and a comma as decimal separator, so "1 234,50"
            // becomes 1234.50. Text that is still not a number throws NumberFormatException.
            data.bonusSpendSum = Optional.ofNullable(purchase.getExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_BONUS_SPEND_SUM))
                    .map(s -> new BigDecimal(s.replace(" ", "").replace(',', '.')))
                    .orElse(null);
        } else if (DiscountType.ADD_POINTS.name().equals(applyType)) {
            data.bonusOperationType = BonusOperationType.SAVE;
        }
        // Positions keep the order of the entity list.
        data.positions = purchase.getPositions().stream().map(PurchaseData::fromPosition).collect(Collectors.toList());
        // Adds the already rounded position totals, so the result can differ by a kopeck from
        // rounding the sum of the raw products once. With no positions the total is 0.
        data.totalSumWithoutDiscount = data.positions.stream().map(PositionData::getTotalSumWithoutDiscount).reduce(BigDecimal.ZERO, BigDecimal::add);
        return data;
    }

    private static PositionData fromPosition(PositionEntity position) {
        // Quantity comes in thousandths and price in kopecks. For example, qnty 1255 and
        // priceStart 999 give 1.255 × 9.99 = 12.53745, which rounds half up to 12.54.
        BigDecimal quantity = BigDecimal.valueOf(position.getQnty()).movePointLeft(3);
        BigDecimal price = BigDecimal.valueOf(position.getPriceStart()).movePointLeft(2);
        return new PositionData()
                .setNumber(position.getNumber())
                .setQuantity(quantity)
                .setPriceWithoutDiscount(price)
                .setTotalSumWithoutDiscount(quantity.multiply(price).setScale(2, RoundingMode.HALF_UP))
                .setProduct(new ProductData()
                        .setName(position.getName())
                        .setType(position.getPrecision() < 1 ? ProductType.SCALABLE : ProductType.COUNTABLE)
                        .setPrecision(BigDecimal.valueOf(position.getPrecision())));
    }

    /**
     * Only the customer, for a lookup without a purchase.
     */
    public static PurchaseData fromCustomer(ClientData customer) {
        return new PurchaseData().setCustomer(customer);
    }

    public UUID getRemId() {
        return remId;
    }

    public PurchaseData setRemId(UUID remId) {
        this.remId = remId;
        return this;
    }

    /**
     * fnNumber has no setter, so only fromPurchase sets it.
     */
    public String getFnNumber() {
        return fnNumber;
    }

    public ClientData getCustomer() {
        return customer;
    }

    public PurchaseData setCustomer(ClientData customer) {
        this.customer = customer;
        return this;
    }

    public BonusOperationType getBonusOperationType() {
        return bonusOperationType;
    }

    public PurchaseData setBonusOperationType(BonusOperationType bonusOperationType) {
        this.bonusOperationType = bonusOperationType;
        return this;
    }

    public BigDecimal getBonusSpendSum() {
        return bonusSpendSum;
    }

    public PurchaseData setBonusSpendSum(BigDecimal bonusSpendSum) {
        this.bonusSpendSum = bonusSpendSum;
        return this;
    }

    public List<PositionData> getPositions() {
        return positions;
    }

    public PurchaseData setPositions(List<PositionData> positions) {
        this.positions = positions;
        return this;
    }

    public BigDecimal getTotalSumWithoutDiscount() {
        return totalSumWithoutDiscount;
    }

    public PurchaseData setTotalSumWithoutDiscount(BigDecimal totalSumWithoutDiscount) {
        this.totalSumWithoutDiscount = totalSumWithoutDiscount;
        return this;
    }

    public BigDecimal getTotalSum() {
        return totalSum;
    }

    public PurchaseData setTotalSum(BigDecimal totalSum) {
        this.totalSum = totalSum;
        return this;
    }

    public BigDecimal getDiscountNextStepPercent() {
        return discountNextStepPercent;
    }

    public PurchaseData setDiscountNextStepPercent(BigDecimal discountNextStepPercent) {
        this.discountNextStepPercent = discountNextStepPercent;
        return this;
    }

    public BigDecimal getDiscountNextStepReminder() {
        return discountNextStepReminder;
    }

    public PurchaseData setDiscountNextStepReminder(BigDecimal discountNextStepReminder) {
        this.discountNextStepReminder = discountNextStepReminder;
        return this;
    }
}
