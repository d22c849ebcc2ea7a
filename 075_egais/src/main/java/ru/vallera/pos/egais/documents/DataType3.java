/*
 * Binds one numbered reading of the AscpNavigation namespace: a whole-number index plus decimal
 * readings, temperature and density. All four are required and may come in any order, since
 * propOrder is empty.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataType", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", propOrder = {

})
public class DataType3 {

    // BigInteger accepts integer text of any length without overflow, so a Number larger than a
    // long still unmarshals.
    @XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigInteger number;
    // BigDecimal keeps the scale of the input, so 15.20 stays 15.20 on a round trip.
    @XmlElement(name = "Readings", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigDecimal readings;
    @XmlElement(name = "Temperature", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigDecimal temperature;
    @XmlElement(name = "Density", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigDecimal density;

    public BigInteger getNumber() {
        return number;
    }

    public void setNumber(BigInteger value) {
        this.number = value;
    }

    public BigDecimal getReadings() {
        return readings;
    }

    public void setReadings(BigDecimal value) {
        this.readings = value;
    }

    public BigDecimal getTemperature() {
        return temperature;
    }

    public void setTemperature(BigDecimal value) {
        this.temperature = value;
    }

    public BigDecimal getDensity() {
        return density;
    }

    public void setDensity(BigDecimal value) {
        this.density = value;
    }

}
