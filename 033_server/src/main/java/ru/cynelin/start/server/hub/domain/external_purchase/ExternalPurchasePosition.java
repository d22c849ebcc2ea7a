/*
 * Read-only line of an external purchase: name, quantity, price, product type, total, tax, tags,
 * tax sum and remId, all exposed only through getters.
 */
package ru.cynelin.start.server.hub.domain.external_purchase;

import java.util.List;

import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.cynelin.start.server.hub.domain.documents.purchases.FFDTag;

public class ExternalPurchasePosition {

    private String name;
    private Long quantity;
    private Long price;
    /**
     * Defaults to COUNTABLE, so a position whose type is never assigned reports as countable.
     */
    private ProductType type = ProductType.COUNTABLE;
    private Long total;
    private TaxMeta tax;
    private List<FFDTag> tags;
    private Long taxSum;
    private String remId;

    public String getName() {
        return name;
    }

    public Long getQuantity() {
        return quantity;
    }

    public Long getPrice() {
        return price;
    }

    public ProductType getType() {
        return type;
    }

    public Long getTotal() {
        return total;
    }

    public TaxMeta getTax() {
        return tax;
    }

    /**
     * Returns the stored tags list itself, so changes made through it affect this position.
     */
    public List<FFDTag> getTags() {
        return tags;
    }

    public Long getTaxSum() {
        return taxSum;
    }

    public String getRemId() {
        return remId;
    }

}
