package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Asiiu complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Asiiu", namespace = "http://fsrar.ru/WEGAIS/Asiiu", propOrder = {
    "sensor",
    "producer",
    "data"
})
public class Asiiu {

    // Sensor, Producer and Data are always written in this order, per propOrder. Each is required
    // in the schema, but a null field is just omitted on output.
    @XmlElement(name = "Sensor", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected Sensor sensor;
    // The producer's content comes from OrgInfoRusV2; this field only sets the element name and
    // namespace.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected OrgInfoRusV2 producer;
    @XmlElement(name = "Data", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
    protected Data data;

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
     * Gets the value of the producer property.
     * 
     * @return
     *     possible object is
     *     {@link OrgInfoRusV2 }
     *     
     */
    public OrgInfoRusV2 getProducer() {
        return producer;
    }

    /**
     * Sets the value of the producer property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrgInfoRusV2 }
     *     
     */
    public void setProducer(OrgInfoRusV2 value) {
        this.producer = value;
    }

    /**
     * Gets the value of the data property.
     * 
     * @return
     *     possible object is
     *     {@link Data }
     *     
     */
    public Data getData() {
        return data;
    }

    /**
     * Sets the value of the data property.
     * 
     * @param value
     *     allowed object is
     *     {@link Data }
     *     
     */
    public void setData(Data value) {
        this.data = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "position"
    })
    public static class Data {

        // One Position element of type DataType per list entry, written in list order.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
        protected List<DataType> position;

        /**
         * Gets the value of the position property.
         * 
         * 
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the position property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getPosition().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link DataType }
         * 
         * 
         */
        public List<DataType> getPosition() {
            // Created on first access, so callers never see null. A document with no positions
            // gives an empty list, and an empty list writes no Position element despite required =
            // true.
            if (position == null) {
                position = new ArrayList<DataType>();
            }
            return this.position;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class Sensor {

        // The empty propOrder lets the three Sensor children appear in any order on input.
        @XmlElement(name = "SensorNumber", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
        protected String sensorNumber;
        // All three sensor identifiers are plain strings; nothing here checks their form or
        // length.
        @XmlElement(name = "PlaceId", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
        protected String placeId;
        @XmlElement(name = "SensorModel", namespace = "http://fsrar.ru/WEGAIS/Asiiu", required = true)
        protected String sensorModel;

        /**
         * Gets the value of the sensorNumber property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getSensorNumber() {
            return sensorNumber;
        }

        /**
         * Sets the value of the sensorNumber property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setSensorNumber(String value) {
            this.sensorNumber = value;
        }

        /**
         * Gets the value of the placeId property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPlaceId() {
            return placeId;
        }

        /**
         * Sets the value of the placeId property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPlaceId(String value) {
            this.placeId = value;
        }

        /**
         * Gets the value of the sensorModel property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getSensorModel() {
            return sensorModel;
        }

        /**
         * Sets the value of the sensorModel property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setSensorModel(String value) {
            this.sensorModel = value;
        }

    }

}
