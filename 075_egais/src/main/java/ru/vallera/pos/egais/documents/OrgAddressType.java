package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * *
 * <p>
 * Java class for OrgAddressType complex type.
 * *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgAddressType", namespace = "http://fsrar.ru/WEGAIS/ClientRef", propOrder = { "country", "index", "regionCode", "area", "city", "place", "street",
        "house", "building", "liter", "description" })
public class OrgAddressType {

    /**
     * Страна регистрации.
     */
    @XmlElement(name = "Country", namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    protected String country;
    // The XML type name OrgAddressType is shared with OrgAddressType2, and the ClientRef namespace
    // is what keeps them separate. Index and RegionCode carry explicit capitalised element names;
    // both are optional and stay null when absent.
    @XmlElement(name = "Index", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String index;
    @XmlElement(name = "RegionCode", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String regionCode;
    // From here on no name is given, so each element is named after the Java field itself (area,
    // city, place and so on). Renaming one of these fields changes the XML tag, and the value will
    // no longer be read from existing documents.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String area;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String city;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String place;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String street;
    // House and building are text, so values with letters or leading zeros are kept unchanged.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String house;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String building;
    /**
     * Литера строения адреса юр. лица: А, Б, В ... или А1, А2 ..
     */
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String liter;
    /**
     * Строка, содержащая полный адрес
     */
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    protected String description;

    /**
     * Gets the value of the country property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getCountry() {
        // Country is required by the schema, yet a document missing it still unmarshals without
        // validation, leaving null here.
        return country;
    }

    /**
     * Sets the value of the country property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Gets the value of the index property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getIndex() {
        // The index is held as text, so a leading zero survives: 012345 stays six characters
        // rather than becoming 12345.
        return index;
    }

    /**
     * Sets the value of the index property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIndex(String value) {
        this.index = value;
    }

    /**
     * Gets the value of the regionCode property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getRegionCode() {
        // Region code is text, so a code like 07 keeps its leading zero.
        return regionCode;
    }

    /**
     * Sets the value of the regionCode property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRegionCode(String value) {
        this.regionCode = value;
    }

    /**
     * Gets the value of the area property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getArea() {
        return area;
    }

    /**
     * Sets the value of the area property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setArea(String value) {
        this.area = value;
    }

    /**
     * Gets the value of the city property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getCity() {
        return city;
    }

    /**
     * Sets the value of the city property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCity(String value) {
        this.city = value;
    }

    /**
     * Gets the value of the place property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getPlace() {
        return place;
    }

    /**
     * Sets the value of the place property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPlace(String value) {
        this.place = value;
    }

    /**
     * Gets the value of the street property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getStreet() {
        return street;
    }

    /**
     * Sets the value of the street property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setStreet(String value) {
        this.street = value;
    }

    /**
     * Gets the value of the house property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getHouse() {
        return house;
    }

    /**
     * Sets the value of the house property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setHouse(String value) {
        this.house = value;
    }

    /**
     * Gets the value of the building property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getBuilding() {
        return building;
    }

    /**
     * Sets the value of the building property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setBuilding(String value) {
        this.building = value;
    }

    /**
     * Gets the value of the liter property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getLiter() {
        return liter;
    }

    /**
     * Sets the value of the liter property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLiter(String value) {
        this.liter = value;
    }

    /**
     * Gets the value of the description property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        // The description element is lowercase and required. It holds the full address as one
        // string, and nothing here keeps it in step with the separate parts.
        return description;
    }

    /**
     * Sets the value of the description property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        // Setting null makes the marshaller omit this required element.
        this.description = value;
    }

}
