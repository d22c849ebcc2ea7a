package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RequestAddSSPPositionType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="RequestAddSSPPositionType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <all>
 *         <element name="Producer" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="Type" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="VidCode" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="CountryCode" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="FullName" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="ShortName" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="Unpacked_Flag" type="{http://www.w3.org/2001/XMLSchema}integer" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="Capacity" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="PERCENT_ALC" type="{http://www.w3.org/2001/XMLSchema}decimal" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="PERCENT_ALC_min" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="PERCENT_ALC_max" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="FRAPID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *       </all>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestAddSSPPositionType", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", propOrder = {})
public class RequestAddSSPPositionType {

    // The empty propOrder gives xs:all: any order, each element at most once. Eight elements are
    // required and four are optional: Capacity, PERCENT_ALC_min, PERCENT_ALC_max and FRAPID. A
    // null optional field is left out of the output. A null required field is also left out, not
    // reported.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected String producer;
    // This value is written as an xs:string. ProductType2 must map to and from exactly the strings
    // the schema allows for Type.
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    @XmlSchemaType(name = "string")
    protected ProductType2 type;
    @XmlElement(name = "VidCode", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected String vidCode;
    @XmlElement(name = "CountryCode", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected String countryCode;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected String shortName;
    // Despite its name, Unpacked_Flag is an xs:integer held as a BigInteger, not a boolean. This
    // class applies no range check to it.
    @XmlElement(name = "Unpacked_Flag", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected BigInteger unpackedFlag;
    // Optional. BigDecimal keeps its scale, so 0.50 is written as "0.50", not "0.5". new
    // BigDecimal("0.50").equals(new BigDecimal("0.5")) is false; compare values with compareTo.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts")
    protected BigDecimal capacity;
    // Required. The accessor names are getPERCENTALC and setPERCENTALC, but binding uses this
    // field and the element name PERCENT_ALC. Renaming the accessors does not change the XML.
    @XmlElement(name = "PERCENT_ALC", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected BigDecimal percentalc;
    // Both bounds are optional and independent. This class does not check that PERCENT_ALC_min is
    // at most PERCENT_ALC_max, or that PERCENT_ALC lies between them.
    @XmlElement(name = "PERCENT_ALC_min", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts")
    protected BigDecimal percentalcMin;
    @XmlElement(name = "PERCENT_ALC_max", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts")
    protected BigDecimal percentalcMax;
    // Optional. When null, FRAPID is omitted from the marshalled XML.
    @XmlElement(name = "FRAPID", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts")
    protected String frapid;

    /**
     * Gets the value of the producer property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProducer() {
        return producer;
    }

    /**
     * Sets the value of the producer property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProducer(String value) {
        this.producer = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link ProductType2 }
     * 
     */
    public ProductType2 getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link ProductType2 }
     * 
     */
    public void setType(ProductType2 value) {
        this.type = value;
    }

    /**
     * Gets the value of the vidCode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVidCode() {
        return vidCode;
    }

    /**
     * Sets the value of the vidCode property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setVidCode(String value) {
        this.vidCode = value;
    }

    /**
     * Gets the value of the countryCode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Sets the value of the countryCode property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    /**
     * Gets the value of the fullName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Sets the value of the fullName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFullName(String value) {
        this.fullName = value;
    }

    /**
     * Gets the value of the shortName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Sets the value of the shortName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setShortName(String value) {
        this.shortName = value;
    }

    /**
     * Gets the value of the unpackedFlag property.
     * 
     * @return possible object is {@link BigInteger }
     * 
     */
    public BigInteger getUnpackedFlag() {
        return unpackedFlag;
    }

    /**
     * Sets the value of the unpackedFlag property.
     * 
     * @param value
     *            allowed object is {@link BigInteger }
     * 
     */
    public void setUnpackedFlag(BigInteger value) {
        this.unpackedFlag = value;
    }

    /**
     * Gets the value of the capacity property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public BigDecimal getCapacity() {
        return capacity;
    }

    /**
     * Sets the value of the capacity property.
     * 
     * @param value
     *            allowed object is {@link BigDecimal }
     * 
     */
    public void setCapacity(BigDecimal value) {
        this.capacity = value;
    }

    /**
     * Gets the value of the percentalc property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public BigDecimal getPERCENTALC() {
        return percentalc;
    }

    /**
     * Sets the value of the percentalc property.
     * 
     * @param value
     *            allowed object is {@link BigDecimal }
     * 
     */
    public void setPERCENTALC(BigDecimal value) {
        this.percentalc = value;
    }

    /**
     * Gets the value of the percentalcMin property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public BigDecimal getPERCENTALCMin() {
        return percentalcMin;
    }

    /**
     * Sets the value of the percentalcMin property.
     * 
     * @param value
     *            allowed object is {@link BigDecimal }
     * 
     */
    public void setPERCENTALCMin(BigDecimal value) {
        this.percentalcMin = value;
    }

    /**
     * Gets the value of the percentalcMax property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public BigDecimal getPERCENTALCMax() {
        return percentalcMax;
    }

    /**
     * Sets the value of the percentalcMax property.
     * 
     * @param value
     *            allowed object is {@link BigDecimal }
     * 
     */
    public void setPERCENTALCMax(BigDecimal value) {
        this.percentalcMax = value;
    }

    /**
     * Gets the value of the frapid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFRAPID() {
        return frapid;
    }

    /**
     * Sets the value of the frapid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFRAPID(String value) {
        this.frapid = value;
    }

}
