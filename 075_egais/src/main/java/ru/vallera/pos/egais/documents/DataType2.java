/*
 * Binds a single control reading of the AsiiuTime namespace, the element type of the positions in
 * AsiiuTime.Data. It holds a product, one control timestamp, and the Vbs, A, PercentAlc, bottle
 * count and temperature values at that moment, plus a mode string. Unlike DataType, which holds
 * start and end pairs, each value here appears once.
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
 * The XML name is DataType in the AsiiuTime namespace; the empty propOrder maps the eight children
 * to xs:all, so input order does not matter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataType", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", propOrder = {

})
public class DataType2 {

    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected ProductInfoAsiiuV2 product;
    // dateTime keeps the time of day and any offset given in the text, so readings taken on the
    // same day stay distinct.
    @XmlElement(name = "ControlDate", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar controlDate;
    // BigDecimal keeps the scale of the text, so 0.750 comes back as 0.750 when marshalled rather
    // than being trimmed.
    @XmlElement(name = "VbsControl", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected BigDecimal vbsControl;
    @XmlElement(name = "AControl", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected BigDecimal aControl;
    @XmlElement(name = "PercentAlc", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected BigDecimal percentAlc;
    // The count is BigDecimal rather than an integer type, so a fractional value in the XML is
    // stored as it is.
    @XmlElement(name = "BottleCountControl", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected BigDecimal bottleCountControl;
    @XmlElement(name = "Temperature", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected BigDecimal temperature;
    // Free text; this class checks no allowed values.
    @XmlElement(name = "Mode", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected String mode;

    public ProductInfoAsiiuV2 getProduct() {
        return product;
    }

    public void setProduct(ProductInfoAsiiuV2 value) {
        this.product = value;
    }

    public XMLGregorianCalendar getControlDate() {
        return controlDate;
    }

    public void setControlDate(XMLGregorianCalendar value) {
        this.controlDate = value;
    }

    public BigDecimal getVbsControl() {
        return vbsControl;
    }

    public void setVbsControl(BigDecimal value) {
        this.vbsControl = value;
    }

    public BigDecimal getAControl() {
        return aControl;
    }

    public void setAControl(BigDecimal value) {
        this.aControl = value;
    }

    public BigDecimal getPercentAlc() {
        return percentAlc;
    }

    public void setPercentAlc(BigDecimal value) {
        this.percentAlc = value;
    }

    public BigDecimal getBottleCountControl() {
        return bottleCountControl;
    }

    public void setBottleCountControl(BigDecimal value) {
        this.bottleCountControl = value;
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
