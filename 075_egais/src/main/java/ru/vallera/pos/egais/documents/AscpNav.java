package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AscpNav complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AscpNav", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", propOrder = {
    "sensor",
    "timeUTC",
    "latitude",
    "longitude",
    "countSatellite",
    "accuracy",
    "course",
    "speed",
    "dataLevelGauge"
})
public class AscpNav {

    // Elements are written in propOrder: Sensor, TimeUTC, Latitude, Longitude, CountSatellite,
    // Accuracy, Course, Speed, DataLevelGauge. Reordering the Java fields does not change the
    // output. All nine are marked required, but a null field is simply left out when marshalling.
    @XmlElement(name = "Sensor", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected Sensor sensor;
    // Held as BigInteger, so any integer in the XML fits without overflow. This class checks no
    // range or unit.
    @XmlElement(name = "TimeUTC", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigInteger timeUTC;
    // BigDecimal keeps the decimal digits as written, with no rounding through a binary double.
    // Neither coordinate is range-checked here.
    @XmlElement(name = "Latitude", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigDecimal latitude;
    @XmlElement(name = "Longitude", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigDecimal longitude;
    // Count, course and speed are whole numbers held as BigInteger. Accuracy is the only decimal
    // among these readings.
    @XmlElement(name = "CountSatellite", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigInteger countSatellite;
    @XmlElement(name = "Accuracy", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigDecimal accuracy;
    @XmlElement(name = "Course", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigInteger course;
    @XmlElement(name = "Speed", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected BigInteger speed;
    // Wrapper element whose LevelGauge children are held as a list of DataType3.
    @XmlElement(name = "DataLevelGauge", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
    protected DataLevelGauge dataLevelGauge;

    /**
     * Gets the value of the sensor property.
     * 
     * @return
     *     possible object is
     *     {@link Sensor }
     *     
     */
    public Sensor getSensor() {
        return sensor;
    }

    /**
     * Sets the value of the sensor property.
     * 
     * @param value
     *     allowed object is
     *     {@link Sensor }
     *     
     */
    public void setSensor(Sensor value) {
        this.sensor = value;
    }

    /**
     * Gets the value of the timeUTC property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getTimeUTC() {
        return timeUTC;
    }

    /**
     * Sets the value of the timeUTC property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setTimeUTC(BigInteger value) {
        this.timeUTC = value;
    }

    /**
     * Gets the value of the latitude property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getLatitude() {
        return latitude;
    }

    /**
     * Sets the value of the latitude property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setLatitude(BigDecimal value) {
        this.latitude = value;
    }

    /**
     * Gets the value of the longitude property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getLongitude() {
        return longitude;
    }

    /**
     * Sets the value of the longitude property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setLongitude(BigDecimal value) {
        this.longitude = value;
    }

    /**
     * Gets the value of the countSatellite property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getCountSatellite() {
        return countSatellite;
    }

    /**
     * Sets the value of the countSatellite property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setCountSatellite(BigInteger value) {
        this.countSatellite = value;
    }

    /**
     * Gets the value of the accuracy property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getAccuracy() {
        return accuracy;
    }

    /**
     * Sets the value of the accuracy property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setAccuracy(BigDecimal value) {
        this.accuracy = value;
    }

    /**
     * Gets the value of the course property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getCourse() {
        return course;
    }

    /**
     * Sets the value of the course property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setCourse(BigInteger value) {
        this.course = value;
    }

    /**
     * Gets the value of the speed property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSpeed() {
        return speed;
    }

    /**
     * Sets the value of the speed property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSpeed(BigInteger value) {
        this.speed = value;
    }

    /**
     * Gets the value of the dataLevelGauge property.
     * 
     * @return
     *     possible object is
     *     {@link DataLevelGauge }
     *     
     */
    public DataLevelGauge getDataLevelGauge() {
        return dataLevelGauge;
    }

    /**
     * Sets the value of the dataLevelGauge property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataLevelGauge }
     *     
     */
    public void setDataLevelGauge(DataLevelGauge value) {
        this.dataLevelGauge = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "levelGauge"
    })
    public static class DataLevelGauge {

        // One LevelGauge element per list entry, written in list order.
        @XmlElement(name = "LevelGauge", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
        protected List<DataType3> levelGauge;

        /**
         * Gets the value of the levelGauge property.
         * 
         * 
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the levelGauge property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getLevelGauge().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link DataType3 }
         * 
         * 
         */
        public List<DataType3> getLevelGauge() {
            // Created on first access, so the getter never returns null. With no readings in the
            // input the list is empty, and an empty list marshals to no LevelGauge element despite
            // required = true.
            if (levelGauge == null) {
                levelGauge = new ArrayList<DataType3>();
            }
            return this.levelGauge;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class Sensor {

        // The IMEI is kept as a string, so leading zeros survive; this class applies no format or
        // length check.
        @XmlElement(name = "IMEI", namespace = "http://fsrar.ru/WEGAIS/AscpNavigation", required = true)
        protected String imei;

        /**
         * Gets the value of the imei property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getIMEI() {
            return imei;
        }

        /**
         * Sets the value of the imei property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setIMEI(String value) {
            this.imei = value;
        }

    }

}
