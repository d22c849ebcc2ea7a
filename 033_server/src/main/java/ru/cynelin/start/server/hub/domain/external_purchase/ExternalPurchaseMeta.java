/*
 * Read-only view of a purchase received from outside: its tax mode, type, positions, payments,
 * attributes and tags. Callers read the data through getters. getOrderedPayments returns the
 * payments in a new list sorted so cash comes last.
 */
package ru.cynelin.start.server.hub.domain.external_purchase;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.cynelin.start.server.hub.domain.documents.PaymentType;
import ru.cynelin.start.server.hub.domain.documents.purchases.FFDTag;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseType;

public class ExternalPurchaseMeta {

    private String remId;
    private TaxMode taxMode;
    private PurchaseType type;
    private List<ExternalPurchasePosition> positions;
    private List<ExternalPurchasePayment> payments;
    private ExternalPurchaseAttributes attributes;
    private List<FFDTag> tags;
    private ExternalPurchaseTotal total;

    /**
     * A new comparator is built on each call. A CASH first argument sorts after the second, and a
     * CASH second argument sorts first. Other types follow PaymentType declaration order, so
     * [CASH, other] becomes [other, CASH].
     */
    private static Comparator<ExternalPurchasePayment> PAYMENT_COMPARATOR() {
        return (p1, p2) -> {
            if (p1.getType() == PaymentType.CASH) return 1;
            if (p2.getType() == PaymentType.CASH) return -1;
            return p1.getType().compareTo(p2.getType());
        };
    }

    public String getRemId() {
        return remId;
    }

    public TaxMode getTaxMode() {
        return taxMode;
    }

    public PurchaseType getType() {
        return type;
    }

    public List<ExternalPurchasePosition> getPositions() {
        return positions;
    }

    public List<ExternalPurchasePayment> getPayments() {
        return payments;
    }

    /**
     * Sorting goes into a new list, so the stored payments keep their order; a null payments list
     * throws here.
     */
    public List<ExternalPurchasePayment> getOrderedPayments() {
        return payments.stream()
                .sorted(PAYMENT_COMPARATOR())
                .collect(Collectors.toList());
    }

    public ExternalPurchaseAttributes getAttributes() {
        return attributes;
    }

    public List<FFDTag> getTags() {
        return tags;
    }

}
