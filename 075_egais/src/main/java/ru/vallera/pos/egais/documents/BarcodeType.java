/*
 * Holds one barcode record of the ReplyBarcode namespace as five required string elements, bound
 * by JAXB straight to the fields. Values stay as the raw text from the XML with no parsing or
 * checks, so Rank and Number remain strings even when they look numeric.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With an empty propOrder the five elements form an xs:all group and may arrive in any order; the
 * getters and setters only expose the fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BarcodeType", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", propOrder = {

        })
public class BarcodeType {

    // As with the other elements here, required=true is enforced only when a schema is attached to
    // the unmarshaller; otherwise a missing element leaves the field null.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
    protected String identity;
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
    protected String type;
    @XmlElement(name = "Rank", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
    protected String rank;
    @XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
    protected String number;
    @XmlElement(name = "Barcode", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
    protected String barcode;

    public String getIdentity() {
        return identity;
    }
    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getType() {
        return type;
    }
    public void setType(String value) {
        this.type = value;
    }

    public String getRank() {
        return rank;
    }
    public void setRank(String value) {
        this.rank = value;
    }

    public String getNumber() {
        return number;
    }
    public void setNumber(String value) {
        this.number = value;
    }

    public String getBarcode() {
        return barcode;
    }
    public void setBarcode(String value) {
        this.barcode = value;
    }

}
