/*
 * Maps one XML document type of the AsiiuTime namespace to Java through JAXB field access. It
 * holds a sensor block, a producer organisation and a data block with a list of timed positions.
 * Unmarshalling fills the fields directly, and the getters hand back the live objects, so callers
 * read or edit the tree in place. The nested Data and Sensor classes have empty type names, so
 * they are anonymous types local to their elements.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AsiiuTime", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", propOrder = {
        "sensor",
        "producer",
        "data"
})
public class AsiiuTime {

    // required=true shapes the generated schema only; unless a schema is set on the unmarshaller,
    // a document without Sensor still loads with this field null.
    @XmlElement(name = "Sensor", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected AsiiuTime.Sensor sensor;
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected OrgInfoRusV2 producer;
    @XmlElement(name = "Data", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
    protected AsiiuTime.Data data;

    public AsiiuTime.Sensor getSensor() {
        return sensor;
    }

    public void setSensor(AsiiuTime.Sensor value) {
        this.sensor = value;
    }

    public OrgInfoRusV2 getProducer() {
        return producer;
    }

    public void setProducer(OrgInfoRusV2 value) {
        this.producer = value;
    }

    public AsiiuTime.Data getData() {
        return data;
    }

    public void setData(AsiiuTime.Data value) {
        this.data = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "position"
    })
    public static class Data {

        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
        protected List<DataType2> position;

        // Creates the list on the first call when unmarshalling found no Position element, so
        // callers never get null. There is no setter, so positions are added by calling add on the
        // returned list, which is the same list the marshaller writes.
        public List<DataType2> getPosition() {
            if (position == null) {
                position = new ArrayList();
            }
            return this.position;
        }

    }


    // The empty propOrder maps these three children to xs:all, so they may appear in any order in
    // input.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class Sensor {

        @XmlElement(name = "SensorNumber", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
        protected String sensorNumber;
        @XmlElement(name = "PlaceId", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
        protected String placeId;
        @XmlElement(name = "SensorModel", namespace = "http://fsrar.ru/WEGAIS/AsiiuTime", required = true)
        protected String sensorModel;

        public String getSensorNumber() {
            return sensorNumber;
        }

        public void setSensorNumber(String value) {
            this.sensorNumber = value;
        }

        public String getPlaceId() {
            return placeId;
        }

        public void setPlaceId(String value) {
            this.placeId = value;
        }

        public String getSensorModel() {
            return sensorModel;
        }

        public void setSensorModel(String value) {
            this.sensorModel = value;
        }

    }

}
