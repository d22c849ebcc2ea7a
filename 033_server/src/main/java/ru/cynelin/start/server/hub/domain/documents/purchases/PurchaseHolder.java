/*
 * Bundles a purchase with its optional loyalty transaction and the numberFn, checking site and
 * registry number that the PurchaseData constructor reads. The purchase and the transaction are
 * fixed at construction. The three strings are filled through chained setters, which must run
 * before the holder is passed to PurchaseData.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

import java.util.Collections;
import java.util.List;

import ru.vallera.discount.processing.entity.LoyDiscountPositionEntity;
import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.pos.check.PurchaseEntity;

public class PurchaseHolder {

    private final PurchaseEntity purchase;
    private final LoyTransactionEntity loyTransaction;

    private String numberFn;
    private String checkingSite;
    private String registryNumber;

    public PurchaseHolder(PurchaseEntity purchase, LoyTransactionEntity loyTransaction) {
        this.purchase = purchase;
        this.loyTransaction = loyTransaction;
    }

    public PurchaseEntity getPurchase() {
        return purchase;
    }

    /**
     * A null loyalty transaction yields an empty list, so a purchase without loyalty data gets no
     * position discounts instead of failing.
     */
    List<LoyDiscountPositionEntity> getDiscountPositions() {
        return loyTransaction != null ? loyTransaction.getDiscountPositions() : Collections.emptyList();
    }

    public String getNumberFn() {
        return numberFn;
    }

    public PurchaseHolder setNumberFn(String numberFn) {
        this.numberFn = numberFn;
        return this;
    }

    public String getCheckingSite() {
        return checkingSite;
    }

    public PurchaseHolder setCheckingSite(String checkingSite) {
        this.checkingSite = checkingSite;
        return this;
    }

    public String getRegistryNumber() {
        return registryNumber;
    }

    public PurchaseHolder setRegistryNumber(String registryNumber) {
        this.registryNumber = registryNumber;
        return this;
    }
}
