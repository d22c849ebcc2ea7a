/*
 * Holds one position of an act in the ActTTNSingle_v3 namespace and binds it to XML by JAXB
 * through its fields, so the unmarshaller sets them directly and the accessors serve only
 * application code. Three elements are marked required, while the alcohol percentages and MarkInfo
 * are optional, but nothing here enforces either, so any field may be null.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Shares the XML type name PositionType with PositionType7 and PositionType9, and only the
 * namespace tells them apart; the empty propOrder allows the children in any order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionType", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", propOrder = {

})
public class PositionType8 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", required = true)
    protected String identity;
    @XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", required = true)
    protected String informF2RegId;
    @XmlElement(name = "RealQuantity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", required = true)
    protected BigDecimal realQuantity;
    // No element name is given, so the element is written as alcPercent after the field name; the
    // min and max fields below follow the same rule.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
    protected BigDecimal alcPercent;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
    protected BigDecimal alcPercentMin;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
    protected BigDecimal alcPercentMax;
    // While null, no MarkInfo element is written.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
    protected AMCforDocType markInfo;


    public String getIdentity() {
        return identity;
    }
    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getInformF2RegId() {
        return informF2RegId;
    }
    public void setInformF2RegId(String value) {
        this.informF2RegId = value;
    }
    public BigDecimal getRealQuantity() {
        return realQuantity;
    }
    public void setRealQuantity(BigDecimal value) {
        this.realQuantity = value;
    }
    public BigDecimal getAlcPercent() {
        return alcPercent;
    }
    public void setAlcPercent(BigDecimal value) {
        this.alcPercent = value;
    }
    public BigDecimal getAlcPercentMin() {
        return alcPercentMin;
    }
    public void setAlcPercentMin(BigDecimal value) {
        this.alcPercentMin = value;
    }
    public BigDecimal getAlcPercentMax() {
        return alcPercentMax;
    }
    public void setAlcPercentMax(BigDecimal value) {
        this.alcPercentMax = value;
    }
    public AMCforDocType getMarkInfo() {
        return markInfo;
    }
    public void setMarkInfo(AMCforDocType value) {
        this.markInfo = value;
    }

}
