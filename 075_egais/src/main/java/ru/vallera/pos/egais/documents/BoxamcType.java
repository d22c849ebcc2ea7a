/*
 * Pairs an optional box number with an optional AMCforDocType list in the CommonV3 namespace,
 * written in the order boxnumber then amclist.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "boxamcType", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {
        "boxnumber",
        "amclist"
})
public class BoxamcType {

    // No name is given, so the element name is the field name itself; neither element is required,
    // and a null field is left out when marshalling.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected String boxnumber;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected AMCforDocType amclist;

    public String getBoxnumber() {
        return boxnumber;
    }

    public void setBoxnumber(String value) {
        this.boxnumber = value;
    }

    public AMCforDocType getAmclist() {
        return amclist;
    }

    public void setAmclist(AMCforDocType value) {
        this.amclist = value;
    }

}
