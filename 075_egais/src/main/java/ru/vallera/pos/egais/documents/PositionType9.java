/*
 * Describes one produced-product line in the RepProducedProduct_v3 namespace as a JAXB bean bound
 * through its fields: unmarshalling fills the fields straight from the child elements, and
 * marshalling writes each non-null field back as one element. ProductCode, Quantity, Party and
 * Identity are the elements marked required and the rest are optional, yet no accessor checks or
 * converts anything, so each value is exactly what was last set or read.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty propOrder lets the child elements appear in any order. The type name PositionType
 * repeats in the other position classes under other namespaces, so in code only the Java class
 * name separates them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionType", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", propOrder = {

})
public class PositionType9 {

    // required affects only a generated schema; a document lacking ProductCode still unmarshals
    // and leaves this field null.
    @XmlElement(name = "ProductCode", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", required = true)
    protected String productCode;
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", required = true)
    protected BigDecimal quantity;
    // The element name defaults to the field name, which gives alcPercent, alcPercentMin and
    // alcPercentMax in lower camel case.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3")
    protected BigDecimal alcPercent;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3")
    protected BigDecimal alcPercentMin;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3")
    protected BigDecimal alcPercentMax;
    @XmlElement(name = "Party", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", required = true)
    protected String party;
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3", required = true)
    protected String identity;
    // The three comment fields are independent optional strings: a null one is left out of the
    // output, while an empty string still produces an empty element.
    @XmlElement(name = "Comment1", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3")
    protected String comment1;
    @XmlElement(name = "Comment2", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3")
    protected String comment2;
    @XmlElement(name = "Comment3", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3")
    protected String comment3;
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct_v3")
    protected AMCforDocType markInfo;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String value) {
        this.productCode = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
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

    public String getParty() {
        return party;
    }

    public void setParty(String value) {
        this.party = value;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getComment1() {
       return comment1;
     }

    public void setComment1(String value) {
       this.comment1 = value;
     }

    public String getComment2() {
      return comment2;
    }

    public void setComment2(String value) {
      this.comment2 = value;
    }

    public String getComment3() {
      return comment3;
    }

    public void setComment3(String value) {
      this.comment3 = value;
    }

    public AMCforDocType getMarkInfo() {
        return markInfo;
    }
    public void setMarkInfo(AMCforDocType value) {
        this.markInfo = value;
    }

}
