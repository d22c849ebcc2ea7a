/*
 * Describes a catalogue product as a serializable set of getters: names and identifiers, articles
 * and barcodes, prices, tax, unit and precision, marking and age data. Alcohol details sit in a
 * separate KabinetProductSpiritsMeta. Only the image and the error flag and message can be changed
 * through it.
 */
package ru.vallera.pos.kabinet;

import java.io.Serializable;
import java.util.Set;

import ru.vallera.pos.start.CRPTProductGroup;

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

    void setImage(String image);

    String getVarietyName();

    Integer getSortOrder();

    String getParentRemId();

    String getOriginCountryCode();

    String getCustomEntryNum();

    Long getExciseDuty();

    Integer getGoodsAttribute();

    Boolean isMarked();

    boolean createdManual();

    String getErpId();

    /**
     * Marks the product as failed on import; returns this for chaining.
     */
    KabinetProductMeta setError(boolean error);

    /**
     * Chains like setError, returning a KabinetProductMeta.
     */
    KabinetProductMeta setErrorMessage(String errorMessage);

    String getImageUrl();

    Integer getPartialContent();

    String getAdditionalInfo();

    Integer getMinAge();

    CRPTProductGroup getCrptProductGroup();

    boolean isExcise();
}
