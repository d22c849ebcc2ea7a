/*
 * Binds one measurement record of the Asiiu namespace: a product, a start and end timestamp, and
 * paired start and end readings for Vbs, A and bottle count, plus PercentAlc, temperature and a
 * mode string. Its XML type name DataType is shared with DataType2 and DataType3, which sit in
 * other namespaces; all three Java classes share one package, so they need distinct names. All
 * numeric readings are BigDecimal and pass through JAXB unchanged in value and scale.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The empty propOrder maps the twelve children to xs:all, so input may list them in any order.
 * Each is marked required, but that is checked only when a schema is attached to the unmarshaller.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataType", namespace = "http://fsrar.ru/WEGAIS/Asiiu", propOrder = {})
public class DataType {

    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected ProductInfoAsiiuV2 product;
    // dateTime values keep the time of day and any offset from the text, so StartDate and EndDate
    // bound a period; nothing here checks that EndDate comes after StartDate.
    @XmlElement(name = "StartDate", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;
    @XmlElement(name = "EndDate", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    // BigDecimal keeps the exact decimal text. An input of 12.50 unmarshals with scale 2 and
    // marshals back as 12.50, not 12.5, since JAXB prints decimals in plain form.
    @XmlElement(name = "VbsStart", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected BigDecimal vbsStart;
    @XmlElement(name = "VbsEnd", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected BigDecimal vbsEnd;
    @XmlElement(name = "AStart", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected BigDecimal aStart;
    @XmlElement(name = "AEnd", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected BigDecimal aEnd;
    @XmlElement(name = "PercentAlc", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected BigDecimal percentAlc;
    // The bottle counts are BigDecimal, not integers, so fractional values from the XML are
    // accepted as they are.
    @XmlElement(name = "BottleCountStart", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected BigDecimal bottleCountStart;
    @XmlElement(name = "BottleCountEnd", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected BigDecimal bottleCountEnd;
    @XmlElement(name = "Temperature", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected BigDecimal temperature;
    // Mode is free text; this class checks no set of allowed values.
    @XmlElement(name = "Mode", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected String mode;

    public ProductInfoAsiiuV2 getProduct() {
        return product;
    }

    public void setProduct(ProductInfoAsiiuV2 value) {
        this.product = value;
    }

    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    public void setStartDate(XMLGregorianCalendar value) {
        this.startDate = value;
    }

    public XMLGregorianCalendar getEndDate() {
        return endDate;
    }

    public void setEndDate(XMLGregorianCalendar value) {
        this.endDate = value;
    }

    public BigDecimal getVbsStart() {
        return vbsStart;
    }

    public void setVbsStart(BigDecimal value) {
        this.vbsStart = value;
    }

    public BigDecimal getVbsEnd() {
        return vbsEnd;
    }

    public void setVbsEnd(BigDecimal value) {
        this.vbsEnd = value;
    }

    public BigDecimal getAStart() {
        return aStart;
    }

    public void setAStart(BigDecimal value) {
        this.aStart = value;
    }

    public BigDecimal getAEnd() {
        return aEnd;
    }

    public void setAEnd(BigDecimal value) {
        this.aEnd = value;
    }

    public BigDecimal getPercentAlc() {
        return percentAlc;
    }

    public void setPercentAlc(BigDecimal value) {
        this.percentAlc = value;
    }

    public BigDecimal getBottleCountStart() {
        return bottleCountStart;
    }

    public void setBottleCountStart(BigDecimal value) {
        this.bottleCountStart = value;
    }

    public BigDecimal getBottleCountEnd() {
        return bottleCountEnd;
    }

    public void setBottleCountEnd(BigDecimal value) {
        this.bottleCountEnd = value;
    }

    public BigDecimal getTemperature() {
        return temperature;
    }

    public void setTemperature(BigDecimal value) {
        this.temperature = value;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String value) {
        this.mode = value;
    }

}
