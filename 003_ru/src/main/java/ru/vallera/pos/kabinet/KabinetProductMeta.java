package ru.vallera.pos.kabinet;

import java.io.Serializable;
import java.util.Set;

/**
 * Read-only product description. It extends Serializable, so implementations must keep their state
 * serializable.
 */
public interface KabinetProductMeta extends Serializable {
    String getName();

    ProductType getType();

    String getItem();

    Set<String> getArticles();

    Set<String> getBarcodes();

    Long getPrice();

    Long getMinPrice();

    TaxMeta getTax();

    KabinetProductSpiritsMeta getAlcoholMeta();

    Double getPrecision();

    String getMeasure();

    String getRemId();

    String getGroupName();

    String getImage();

    String getVarietyName();

    Integer getSortOrder();

    String getParentRemId();

    String getOriginCountryCode();

    String getCustomEntryNum();

    Long getExciseDuty();

    Integer getGoodsAttribute();

    /**
     * Boxed Boolean, so callers must handle null.
     */
    Boolean isMarked();

    boolean createdManual();
}
