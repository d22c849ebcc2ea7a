/*
 * Holds the answer to a discount calculation: the BaseResponse status fields plus a time and a
 * PurchaseData with recalculated positions and totals. applyResult writes those results back into
 * the register's PurchaseEntity, turning money into integer hundredths and quantities into
 * thousandths. When the service returns several lines with the number of one register position,
 * applyResult splits that position and then renumbers all positions. generate builds a filled-in
 * sample response for a given bonus operation type.
 */
package ru.cynelin.loyalty.domain.welcome;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionExtDataKey;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.utils.PhoneUtils;
import ru.cynelin.loyalty.domain.welcome.classes.BonusOperationType;
import ru.cynelin.loyalty.domain.welcome.classes.ClientData;
import ru.cynelin.loyalty.domain.welcome.classes.PositionData;
import ru.cynelin.loyalty.domain.welcome.classes.ProductData;
import ru.cynelin.loyalty.domain.welcome.classes.ProductType;
import ru.cynelin.loyalty.domain.welcome.classes.PurchaseData;

@Schema(name = "CalculationResponse", description = "Ответ на запрос расчета скидок")
public class CalculationResponse extends BaseResponse {

    @JsonProperty(index = 4)
    @Schema(description = "Время совершения операции", pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", example = "2024-04-20T15:50:28.587+03:00")
    private ZonedDateTime time;

    @JsonProperty(value = "data", index = 5)
    @Schema(description = "Данные чека", required = true)
    private PurchaseData data;

    public static CalculationResponse generate(BonusOperationType bonusOperationType) {
        // Totals are summed in the stream's peek, which runs during collect; AtomicReference is
        // needed because a lambda can only capture effectively final variables. setTotalSum reads
        // them only after setPositions has received the collected list, so the sums are complete
        // by then.
        AtomicReference<BigDecimal> total = new AtomicReference<>(BigDecimal.ZERO);
        AtomicReference<BigDecimal> totalWithoutDiscount = new AtomicReference<>(BigDecimal.ZERO);
        // Both sample positions carry number 1, so applyResult would treat them as one register
        // position split in two. bonusSpendSum 123.50 is set only for SPEND, and the next-step
        // percent 5 and remainder 25.50 only when the type is null.
        return new CalculationResponse().setStatus(200).setPurchaseData(new PurchaseData()
            .setCustomer(new ClientData(PhoneUtils.extractPhoneNumber("+79001234567"), "customer@mail.example", null))
            .setRemId(UUID.randomUUID())
            .setBonusOperationType(bonusOperationType)
            .setBonusSpendSum(bonusOperationType == BonusOperationType.SPEND ? BigDecimal.valueOf(123.50) : null)
            .setPositions(Stream.of(
                new PositionData()
                    .setNumber(1L)
                    .setQuantity(BigDecimal.valueOf(2.531))
                    .setPriceWithoutDiscount(BigDecimal.valueOf(532.85))
                    .setPrice(BigDecimal.valueOf(532.85).subtract(BigDecimal.valueOf(10.0)))
                    .setTotalSumWithoutDiscount(BigDecimal.valueOf(2.531).multiply(BigDecimal.valueOf(532.85)).setScale(2, RoundingMode.HALF_UP))
                    .setTotalSum(BigDecimal.valueOf(2.531).multiply(BigDecimal.valueOf(532.85).subtract(BigDecimal.valueOf(10.0))).setScale(2, RoundingMode.HALF_UP))
                    .setProduct(new ProductData()
                        .setName("Колбаса Докторская")
                        .setType(ProductType.SCALABLE)
                        .setPrecision(BigDecimal.valueOf(0.001))),
                new PositionData()
                    .setNumber(1L)
                    .setQuantity(BigDecimal.valueOf(2.0))
                    .setPriceWithoutDiscount(BigDecimal.valueOf(465.55))
                    .setPrice(BigDecimal.valueOf(465.55).subtract(BigDecimal.valueOf(10.0)))
                    .setTotalSumWithoutDiscount(BigDecimal.valueOf(2.0).multiply(BigDecimal.valueOf(465.55)).setScale(2, RoundingMode.HALF_UP))
                    .setTotalSum(BigDecimal.valueOf(2.0).multiply(BigDecimal.valueOf(465.55).subtract(BigDecimal.valueOf(10.0))).setScale(2, RoundingMode.HALF_UP))
                    .setProduct(new ProductData()
                        .setName("Сахар песок 1 кг")
                        .setType(ProductType.COUNTABLE)
                        .setPrecision(BigDecimal.valueOf(1.0))))
                .peek(pos -> {
                        // Each line is rounded HALF_UP to two places before adding. 2.531 × 532.85
                        // = 1348.64335 → 1348.64, plus 2 × 465.55 = 931.10, gives 2279.74 without
                        // discount. 2.531 × 522.85 = 1323.33335 → 1323.33, plus 2 × 455.55 =
                        // 911.10, gives 2234.43.
                        totalWithoutDiscount
                            .getAndUpdate(value -> value.add(pos.getQuantity().multiply(pos.getPriceWithoutDiscount()).setScale(2, RoundingMode.HALF_UP)));
                        total
                        .getAndUpdate(value -> value.add(pos.getQuantity().multiply(pos.getPrice()).setScale(2, RoundingMode.HALF_UP)));
                    }
                )
                .collect(Collectors.toList()))
            .setTotalSum(total.get())
            .setTotalSumWithoutDiscount(totalWithoutDiscount.get())
            .setDiscountNextStepPercent(bonusOperationType == null ? BigDecimal.valueOf(5) : null)
            .setDiscountNextStepReminder(bonusOperationType == null ? BigDecimal.valueOf(25.50) : null)
            );
    }

    /**
     * Overridden only to narrow the return type, so a chain starting with setStatus can go on to
     * setPurchaseData.
     */
    @Override
    public CalculationResponse setStatus(Integer status) {
        super.setStatus(status);
        return this;
    }

    public ZonedDateTime getTime() {
        return time;
    }

    @JsonProperty(value = "data", index = 2)
    public PurchaseData getPurchaseData() {
        return data;
    }

    public CalculationResponse setPurchaseData(PurchaseData purchaseData) {
        data = purchaseData;
        return this;
    }

    /**
     * Changes and returns the same originalPurchase, and returns it untouched when there is no
     * data. Amounts become integer hundredths via movePointRight(2).longValue(), which drops
     * further digits instead of rounding; quantities become thousandths the same way. A missing
     * discounted total or price falls back to the undiscounted one, which makes that discount
     * zero.
     */
    @JsonIgnore
    public PurchaseEntity applyResult(PurchaseEntity originalPurchase) {
        if (data == null) return originalPurchase;
        // Stores the service's purchase id as ext data, or null when none came back. The purchase
        // discount is the total without discount minus the total; with the sample, 2279.74 −
        // 2234.43 = 45.31 is stored as 4531.
        originalPurchase
            .addExtData(
                PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID,
                Optional
                    .ofNullable(data.getRemId())
                    .map(UUID::toString)
                    .orElse(null)
            )
            .setDiscountValueTotal(data.getTotalSumWithoutDiscount().subtract(ObjectUtils.defaultIfNull(data.getTotalSum(), data.getTotalSumWithoutDiscount())).movePointRight(2).longValue());
        List<PositionEntity> originalPositions = originalPurchase.getPositions();
        // Grouping by number gathers every calculated line for one register position, keeping the
        // service's order within each group.
        Map<Long, List<PositionData>> calculatedPositions = data.getPositions().stream().collect(Collectors.groupingBy(PositionData::getNumber));

        // An AtomicBoolean is used because the flag is set inside the lambda below.
        AtomicBoolean needRenumiratePositions = new AtomicBoolean();
        for (Map.Entry<Long, List<PositionData>> calculatedEntry : calculatedPositions.entrySet()) {
            // Groups whose number matches no register position are skipped without error.
            Optional.ofNullable(getCashPositionByNumber(originalPositions, calculatedEntry.getKey())).ifPresent(pos -> {
                for (int i = 0; i < calculatedEntry.getValue().size(); i++) {
                    final PositionData position = calculatedEntry.getValue().get(i);
                    PositionEntity newPos;
                    // The first line of a group updates the register position in place, marks it
                    // as not added and records its previous quantity; e.g. quantity 2.531 becomes
                    // 2531 and price 522.85 becomes 52285.
                    if (i == 0) {
                        pos
                            .addExtData(PositionExtDataKey.EXTERNAL_LOYALTY_ADDED, "False")
                            .addExtData(PositionExtDataKey.EXTERNAL_LOYALTY_ORIGINAL_QUANTITY, pos.getQnty().toString())
                            .setQnty(position.getQuantity().movePointRight(3).longValue())
                            .setPriceEnd(ObjectUtils.defaultIfNull(position.getPrice(), position.getPriceWithoutDiscount()).movePointRight(2).longValue())
                            .setSumDiscount(position.getTotalSumWithoutDiscount().subtract(ObjectUtils.defaultIfNull(position.getTotalSum(), position.getTotalSumWithoutDiscount())).movePointRight(2).longValue())
                            .setSum(ObjectUtils.defaultIfNull(position.getTotalSum(), position.getTotalSumWithoutDiscount()).movePointRight(2).longValue());
                    } else {
                        // Each further line becomes a clone of the register position, marked as
                        // added and appended to the purchase, which makes renumbering necessary.
                        needRenumiratePositions.set(true);
                        newPos = pos.cloneSplitted()
                            .setQnty(position.getQuantity().movePointRight(3).longValue())
                            .setPriceEnd(ObjectUtils.defaultIfNull(position.getPrice(), position.getPriceWithoutDiscount()).movePointRight(2).longValue())
                            .setSumDiscount(position.getTotalSumWithoutDiscount().subtract(ObjectUtils.defaultIfNull(position.getTotalSum(), position.getTotalSumWithoutDiscount())).movePointRight(2).longValue())
                            .setSum(ObjectUtils.defaultIfNull(position.getTotalSum(), position.getTotalSumWithoutDiscount()).movePointRight(2).longValue())
                            .addExtData(PositionExtDataKey.EXTERNAL_LOYALTY_ADDED, "True");
                        originalPurchase.getPositions().add(newPos);
                    }
                }
            });
        }
        // Sorts all positions by their current number and assigns 1, 2, 3 and so on in that order.
        // The sort is stable, so positions sharing a number keep their list order.
        if (needRenumiratePositions.get()) {
            final AtomicLong number = new AtomicLong();
            originalPurchase.getPositions().stream().sorted(Comparator.comparing(PositionEntity::getNumber)).forEach(pos -> pos.setNumber(number.incrementAndGet()));
        }
        // The next-step values are copied as formatted strings only when the service sent them.
        Optional.ofNullable(data.getDiscountNextStepPercent()).ifPresent(value -> originalPurchase.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_DISCOUNT_NEXT_STEP_PERCENT, BigDecimalConverter.toString(value, 0, 2, false)));
        Optional.ofNullable(data.getDiscountNextStepReminder()).ifPresent(value -> originalPurchase.addExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_DISCOUNT_NEXT_STEP_REMINDER, BigDecimalConverter.toString(value, 2)));
        return originalPurchase;
    }

    /**
     * A linear scan returns the first position whose number equals the given one, or null;
     * Objects.equals lets either number be null.
     */
    private PositionEntity getCashPositionByNumber(List<PositionEntity> positions, Long number) {
        for (PositionEntity position : positions) {
            if (Objects.equals(position.getNumber(), number)) {
                return position;
            }
        }
        return null;
    }
}
