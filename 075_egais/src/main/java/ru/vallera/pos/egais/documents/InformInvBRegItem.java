/*
 * Binds one inventory-inform item from the ActInventoryInformBReg namespace: a required Identity,
 * a required BRegId and an optional MarkInfo block laid out by the ProductRef mark type. The empty
 * propOrder makes the three elements an unordered group, so input may list them in any sequence.
 * Fields are bound directly, and setters accept null without any check.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformInvBRegItem", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", propOrder = {

})
public class InformInvBRegItem {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
    protected String identity;
    @XmlElement(name = "BRegId", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
    protected String bRegId;
    // Optional element, so it stays null when the input has no MarkInfo.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg")
    protected MarkInfoType markInfo;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getBRegId() {
        return bRegId;
    }

    public void setBRegId(String value) {
        this.bRegId = value;
    }

    public MarkInfoType getMarkInfo() {
        return markInfo;
    }

    public void setMarkInfo(MarkInfoType value) {
        this.markInfo = value;
    }

}
