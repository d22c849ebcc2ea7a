/*
 * Binds one mark record from the QueryBarcode namespace as four required text elements: Identity,
 * Type, Rank and Number. The empty propOrder makes them an unordered group, so they may appear in
 * any order on input. The class adds no checks: setters store whatever they receive, including
 * null, and JAXB fills the fields directly.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkType", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", propOrder = {

})
public class MarkType {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", required = true)
    protected String identity;
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", required = true)
    protected String type;
    @XmlElement(name = "Rank", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", required = true)
    protected String rank;
    // Held as a string, so leading zeros and long values stay exactly as written.
    @XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", required = true)
    protected String number;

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

}
