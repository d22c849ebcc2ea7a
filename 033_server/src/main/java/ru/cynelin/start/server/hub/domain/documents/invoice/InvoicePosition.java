/*
 * One product line of an incoming document, built from an EGAIS waybill position, an EGAIS
 * rests-act position or an EDO waybill position. Each constructor fills the product data through
 * ProductDataFactory, converts quantities to Double and the price to hundredths, and picks the
 * excise barcodes. Equality depends only on the product, so InvoiceRequestData can find repeated
 * products and merge them in place using the chaining setters.
 */
package ru.cynelin.start.server.hub.domain.documents.invoice;

import static java.util.Optional.ofNullable;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.start.server.hub.domain.ProductData;
import ru.cynelin.start.server.hub.domain.ProductDataFactory;

public class InvoicePosition {
    private final ProductData product;
    /**
     * Quantity declared on the document. In the waybill constructors, amount holds the real
     * quantity instead.
     */
    private Double waybillAmount;
    private Double amount;
    /**
     * Price in hundredths, or null when the source gives none.
     */
    private final Long price;
    @Nullable
    private Producer producer;
    private final Collection<String> excises;
    private String form1;
    private String form2;

    public InvoicePosition(EgaisWayBillPosition position) {
        product = ProductDataFactory.INSTANCE.createDataFromWaybillPosition(position);
        waybillAmount = ofNullable(position.getQuantity()).map(BigDecimal::doubleValue).orElse(null);
        amount = ofNullable(position.getRealQuantity()).map(BigDecimal::doubleValue).orElse(null);
        // Scales by 100 and truncates toward zero, so 12.345 becomes 1234.5 and then 1234.
        price = ofNullable(position.getPrice())
                .map(price -> price.multiply(BigDecimal.valueOf(100)).longValue())
                .orElse(null);
        producer = new Producer(position.getProducer());
        form1 = ofNullable(position.getInformARegId()).orElse(null);
        form2 = ofNullable(position.getInformBRegId()).orElse(null);

        // A missing EgaisProducer also produces a nameless Producer, so both cases end with a null
        // producer.
        if (producer.getName() == null) {
            producer = null;
        }

        // Scanned barcodes are used when there are any. Otherwise the barcodes listed on the
        // waybill are used.
        excises = position.getScannedExciseBarcodes().isEmpty() ? position.getExciseBarcodes() : position.getScannedExciseBarcodes();
    }

    /**
     * An act position has a single quantity, so waybillAmount and amount start out equal.
     */
    public InvoicePosition(EgaisRestsActPosition position) {
        product = ProductDataFactory.INSTANCE.createDataFromRestActPosition(position);
        waybillAmount = ofNullable(position.getQuantity()).map(BigDecimal::doubleValue).orElse(null);
        amount = ofNullable(position.getQuantity()).map(BigDecimal::doubleValue).orElse(null);
        price = ofNullable(position.getPrice())
                .map(price -> price.multiply(BigDecimal.valueOf(100)).longValue())
                .orElse(null);
        producer = new Producer(position.getProducer());

        if (producer.getName() == null) {
            producer = null;
        }

        form1 = ofNullable(position.getInformF1RegId()).orElse(null);
        form2 = ofNullable(position.getInformF2RegId()).orElse(null);

        excises = position.getExciseBarcodes();
    }

    /**
     * Producer, form1 and form2 are not set on this path and stay null. The price comes from the
     * position's cost.
     */
    public InvoicePosition(EdoWayBillPosition position) {
        product = ProductDataFactory.INSTANCE.createDataFromEdoWaybillPosition(position);
        waybillAmount = ofNullable(position.getQuantity()).map(BigDecimal::doubleValue).orElse(null);
        amount = ofNullable(position.getRealQuantity()).map(BigDecimal::doubleValue).orElse(null);
        price = ofNullable(position.getCost())
                .map(price -> price.multiply(BigDecimal.valueOf(100)).longValue())
                .orElse(null);
        excises = position.getExciseBarcodes();
    }

    public Double getWaybillAmount() {
        return waybillAmount;
    }

    public void setWaybillAmount(Double waybillAmount) {
        this.waybillAmount = waybillAmount;
    }

    public Double getAmount() {
        return amount;
    }

    /**
     * Returns this so the merge in InvoiceRequestData can chain several setters on one position.
     */
    public InvoicePosition setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    public ProductData getProduct() {
        return product;
    }

    public Collection<String> getExcises() {
        return excises;
    }

    public String getForm1() {
        return form1;
    }

    public InvoicePosition setForm1(String form1) {
        this.form1 = form1;
        return this;
    }

    public String getForm2() {
        return form2;
    }

    public InvoicePosition setForm2(String form2) {
        this.form2 = form2;
        return this;
    }

    /**
     * Two positions are equal when their products are equal, whatever their amounts, price or
     * excises. InvoiceRequestData.aggregate relies on this to merge lines.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final InvoicePosition that = (InvoicePosition) o;

        return Objects.equals(product, that.product);
    }
}
