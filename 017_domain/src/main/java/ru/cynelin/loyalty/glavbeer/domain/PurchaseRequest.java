/*
 * Turns a committed purchase into a "ReceiptCreated" event sent through InfoRequest to
 * "get_payments", with the reply read as a plain String. The constructor flattens the purchase
 * into an id, a commit time, the cashier tab number and a PurchaseData body, converting each
 * position into a PurchaseItem. The phone is used twice: once as the query parameter and once
 * inside the extras.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.utils.BigDecimalConverter;
import ru.cynelin.loyalty.domain.ClientData;

public class PurchaseRequest extends InfoRequest<String> {
    private final String id;
    private final Long timestamp;

    private final String type = "ReceiptCreated";

    @JsonProperty("userId")
    private final String userId;

    private final PurchaseData data;

    public PurchaseRequest (String token, PurchaseEntity purchase, String phone) {
        super(String.class, "get_payments", token, new ClientData(phone, null));
        id = purchase.getUniqueId();
        // Epoch milliseconds of the commit date. The purchase must already have a commit date,
        // because the value is dereferenced here.
        timestamp = purchase.getDateCommit().toInstant().toEpochMilli();
        userId = purchase.getSession().getUser().getNullSafeTabNumber();
        this.data = new PurchaseData()
                .setTotalAmount(purchase.getCheckSumEndBigDecimal())
                .setTotalDiscount(BigDecimalConverter.convertMoney(purchase.getDiscountValueTotal()))
                .setExtras(new PurchaseExtras(phone, purchase.getExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE)))
                .setItems(purchase.getPositions().stream()
                        .map(pos -> new PurchaseItem()
                                // артикул товара, если товар есть в позиции, иначе артикул самой позиции
                                .setId(Optional.ofNullable(pos.getProduct()).map(ProductEntity::getItem).orElse(pos.getItem()))
                                .setName(pos.getName())
                                .setMeasureName(pos.getMeasure().getCode())
                                .setQuantity(pos.getQntyBigDecimal())
                                .setPrice(pos.getPriceEndBigDecimal())
                                .setSumPrice(pos.getSumBigDecimal())
                                .setDiscount(BigDecimalConverter.convertMoney(pos.getSumDiscount())))
                        .collect(Collectors.toList())
                );
    }

    @JsonProperty(value = "data", index = 2)
    public PurchaseData getPurchaseData() {
        return data;
    }


}
