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
@XmlType(name = "OrgAddressType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = { "country", "index", "regionCode", "area", "city", "place",
        "street", "house", "building", "liter", "description" })
public class OrgAddressType2 {

    /**
     * Страна регистрации.
     */
    @XmlElement(name = "Country", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String country;
    // Same XML type name as OrgAddressType, but in the ClientRef_v2 namespace, which alone keeps
    // the two distinct in one JAXB context. Items of OrgInfoExV2.Addresslist are of this type.
    // Index and RegionCode use explicit capitalised names and are optional.
    @XmlElement(name = "Index", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String index;
    @XmlElement(name = "RegionCode", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String regionCode;
    // The elements below take their names from the fields (area, city, place, street, house,
    // building, liter, description). A field rename therefore renames the tag as well, and the
    // element stops binding on input.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String area;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String city;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String place;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String street;
    // Kept as strings, so house numbers with letters or slashes pass through as written.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String house;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String building;
    /**
     * Литера строения адреса юр. лица: А, Б, В ... или А1, А2 ..
     */
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String liter;
    /**
     * Строка, содержащая полный адрес
     */
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String description;

    /**
     * Gets the value of the country property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getCountry() {
        // Required by the schema but unchecked when unmarshalling without validation, so this may
        // be null.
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
        // Text rather than a number so leading zeros survive; 012345 is not shortened to 12345.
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
        // A region code such as 07 keeps its leading zero.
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
        // The full address as a single required string. Setting the separate parts does not update
        // it, nor the reverse.
        return description;
    }

    /**
     * Sets the value of the description property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        // A null value makes the marshaller skip the element, producing a document that breaks the
        // required rule.
        this.description = value;
    }

}
