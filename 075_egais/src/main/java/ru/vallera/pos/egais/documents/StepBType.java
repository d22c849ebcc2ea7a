package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for stepBType complex type.
 * 
 * <pre>
 * &lt;complexType name="stepBType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="lev" type="{http://www.w3.org/2001/XMLSchema}integer"/>
 *         &lt;element name="Form2" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="parentForm2" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Shipper" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Consignee" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="WBRegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="amount" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stepBType", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", propOrder = {
    "lev",
    "form2",
    "parentForm2",
    "shipper",
    "consignee",
    "wbRegId",
    "amount"
})
public class StepBType {

    // Access is FIELD, so JAXB reads and writes these fields directly and the getters and setters
    // play no part in the XML. The schema uses a sequence, so propOrder fixes the output order:
    // lev, Form2, parentForm2, Shipper, Consignee, WBRegId, amount. propOrder lists Java field
    // names, not element names, and reordering it reorders the document. lev is a BigInteger
    // because xs:integer has no size bound.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", required = true)
    protected BigInteger lev;
    // required = true only records the schema rule. Without a schema set on the unmarshaller, a
    // missing element still leaves the field null, so every getter here may return null.
    @XmlElement(name = "Form2", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", required = true)
    protected String form2;
    // No name is given, so the element name comes from the field. Renaming parentForm2, lev or
    // amount renames the element too.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", required = true)
    protected String parentForm2;
    @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", required = true)
    protected String shipper;
    @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", required = true)
    protected String consignee;
    @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", required = true)
    protected String wbRegId;
    // amount keeps the scale it was read with. new BigDecimal("1.50").equals(new
    // BigDecimal("1.5")) is false, while compareTo returns 0, so compare amounts with compareTo.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyParentHistForm2", required = true)
    protected BigDecimal amount;

    /**
     * Gets the value of the lev property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getLev() {
        return lev;
    }

    /**
     * Sets the value of the lev property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setLev(BigInteger value) {
        this.lev = value;
    }

    /**
     * Gets the value of the form2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getForm2() {
        return form2;
    }

    /**
     * Sets the value of the form2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setForm2(String value) {
        this.form2 = value;
    }

    /**
     * Gets the value of the parentForm2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getParentForm2() {
        return parentForm2;
    }

    /**
     * Sets the value of the parentForm2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setParentForm2(String value) {
        this.parentForm2 = value;
    }

    /**
     * Gets the value of the shipper property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShipper() {
        return shipper;
    }

    /**
     * Sets the value of the shipper property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShipper(String value) {
        this.shipper = value;
    }

    /**
     * Gets the value of the consignee property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConsignee() {
        return consignee;
    }

    /**
     * Sets the value of the consignee property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConsignee(String value) {
        this.consignee = value;
    }

    /**
     * Gets the value of the wbRegId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWBRegId() {
        // The getter name need not match the field, because binding goes through the field.
        return wbRegId;
    }

    /**
     * Sets the value of the wbRegId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWBRegId(String value) {
        this.wbRegId = value;
    }

    /**
     * Gets the value of the amount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Sets the value of the amount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setAmount(BigDecimal value) {
        this.amount = value;
    }

}
