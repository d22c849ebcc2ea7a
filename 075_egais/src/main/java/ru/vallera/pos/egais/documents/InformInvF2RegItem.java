/*
 * Binds one inventory-inform item from the ActInventoryInformF2Reg namespace: a required Identity,
 * a required F2RegId and an optional MarkInfo block. The empty propOrder makes these elements
 * unordered on input. Nothing here enforces the required flags, because the setters store null as
 * readily as a value.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformInvF2RegItem", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", propOrder = {

})
public class InformInvF2RegItem {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
    protected String identity;
    @XmlElement(name = "F2RegId", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
    protected String f2RegId;
    // Typed as MarkInfoType2, the ProductRef_v2 layout, not the MarkInfoType used by the BReg
    // item, so mark blocks from the two items are different Java types.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg")
    protected MarkInfoType2 markInfo;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getF2RegId() {
        return f2RegId;
    }

    public void setF2RegId(String value) {
        this.f2RegId = value;
    }

    public MarkInfoType2 getMarkInfo() {
        return markInfo;
    }

    public void setMarkInfo(MarkInfoType2 value) {
        this.markInfo = value;
    }

}
