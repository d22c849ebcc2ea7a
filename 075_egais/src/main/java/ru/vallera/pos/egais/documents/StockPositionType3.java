package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for StockPositionType complex type.
 * 
 * <pre>
 * &lt;complexType name="StockPositionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="AlcCode" type="{http://fsrar.ru/WEGAIS/ReplyRests_Mini}AlcCodeType"/>
 *         &lt;element name="Quantity" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="Inform1RegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Inform2RegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StockPositionType", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini", propOrder = {

})
public class StockPositionType3 {

    // The schema types AlcCode as AlcCodeType, but the field is a plain String. Any restriction of
    // that type is only enforced if a schema is applied during unmarshalling or marshalling. The
    // type name "StockPositionType" is shared with two other classes; only the ReplyRests_Mini
    // namespace separates them.
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini", required = true)
    protected String alcCode;
    // Quantity keeps the scale it was read with; compare with compareTo, not equals.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini", required = true)
    protected BigDecimal quantity;
    // The schema requires both reg ids, but a missing element still yields null here unless schema
    // validation is on. Order between them is free under xs:all.
    @XmlElement(name = "Inform1RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini", required = true)
    protected String inform1RegId;
    @XmlElement(name = "Inform2RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_Mini", required = true)
    protected String inform2RegId;
   

    /**
     * Gets the value of the alcCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAlcCode() {
        return alcCode;
    }

    /**
     * Sets the value of the alcCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAlcCode(String value) {
        this.alcCode = value;
    }

    /**
     * Gets the value of the quantity property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    /**
     * Gets the value of the inform1RegId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInform1RegId() {
        return inform1RegId;
    }

    /**
     * Sets the value of the inform1RegId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInform1RegId(String value) {
        this.inform1RegId = value;
    }

    /**
     * Gets the value of the inform2RegId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInform2RegId() {
        return inform2RegId;
    }

    /**
     * Sets the value of the inform2RegId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInform2RegId(String value) {
        this.inform2RegId = value;
    }

}
