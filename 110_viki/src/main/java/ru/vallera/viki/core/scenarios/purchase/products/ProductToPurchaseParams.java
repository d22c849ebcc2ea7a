/*
 * Immutable bundle for one product line of a purchase: product, quantity, price, insert type,
 * refund and tareOpen flags, an optional bottle, and the canChangeQuantity and collapsible flags.
 * Every field is final and is set only by the constructor.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PurchaseExciseBottleEntity;

public class ProductToPurchaseParams {

    private final ProductEntity product;
    /**
     * Primitive, so it is never null; the constructor does no range check, so zero or negative
     * values pass through unchanged.
     */
    private final long quantity;
    private final long price;
    private final InsertType insertType;
    private final boolean refund;
    private final boolean canChangeQuantity;
    private final boolean tareOpen;
    private final PurchaseExciseBottleEntity bottle;
    private final boolean collapsible;

    /**
     * Argument order differs from field order: refund, tareOpen, bottle, then canChangeQuantity
     * and collapsible. Four of these are booleans, so swapped arguments still compile; check each
     * caller against this signature.
     */
    public ProductToPurchaseParams(ProductEntity product, long quantity, long price, InsertType insertType, boolean refund, boolean tareOpen,
            PurchaseExciseBottleEntity bottle, boolean canChangeQuantity, boolean collapsible) {
        this.product = product;
        this.quantity = quantity;
        this.price = price;
        this.insertType = insertType;
        this.refund = refund;
        this.tareOpen = tareOpen;
        this.bottle = bottle;
        this.canChangeQuantity = canChangeQuantity;
        this.collapsible = collapsible;
    }

    public ProductEntity getProduct() {
        return product;
    }

    public long getQuantity() {
        return quantity;
    }

    public InsertType getInsertType() {
        return insertType;
    }

    public boolean isRefund() {
        return refund;
    }

    public boolean isTareOpen() {
        return tareOpen;
    }

    public PurchaseExciseBottleEntity getBottle() {
        return bottle;
    }

    public long getPrice() {
        return price;
    }

    public boolean isCanChangeQuantity() {
        return canChangeQuantity;
    }

    public boolean isCollapsible() {
        return collapsible;
    }
}
