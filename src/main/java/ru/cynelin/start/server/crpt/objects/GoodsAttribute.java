/*
 * Holds one catalog attribute: numeric id, name, value text and value type. The default
 * constructor serves JSON filling, and the other builds one in code.
 */
package ru.cynelin.start.server.crpt.objects;

/**
 * An attribute of a national catalog product card.
 */
public class GoodsAttribute {
    /**
     * Integer, so a missing id stays null, and callers must check it before comparing.
     */
    private Integer attrId;
    private String attrName;
    private String attrValue;
    private String attrValueType;

    public GoodsAttribute() {
    }

    /**
     * The int id is boxed into the Integer field.
     */
    public GoodsAttribute(int attrId, String attrName, String attrValue, String attrValueType) {
        this.attrId = attrId;
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.attrValueType = attrValueType;
    }

    public Integer getAttrId() {
        return attrId;
    }

    public String getAttrName() {
        return attrName;
    }

    /**
     * Free text. FullInfoResponse pulls its digits out as a number of days.
     */
    public String getAttrValue() {
        return attrValue;
    }

    public String getAttrValueType() {
        return attrValueType;
    }
}
