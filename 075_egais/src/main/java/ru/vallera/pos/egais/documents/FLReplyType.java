/*
 * Binds a client reply record of the ClientRef_v2 namespace: a registration id, a full name and an
 * optional short name, an INN that may be nil, and a required OrgAddressTypeULFLReply address. The
 * elements may come in any order, since propOrder is empty.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FLReplyType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {

})
public class FLReplyType {

    @XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String clientRegId;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String fullName;
    // ShortName is the only element without required, and it is left out of the output when null.
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String shortName;
    // nillable=true lets the element be present with xsi:nil. When the field is null, JAXB writes
    // an INN element marked nil instead of leaving it out, and an xsi:nil input unmarshals to
    // null.
    @XmlElement(name = "INN", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true, nillable = true)
    protected String inn;
    // No name is set, so the element name is the field name address, in lower case unlike the
    // other elements.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected OrgAddressTypeULFLReply address;

    public String getClientRegId() {
        return clientRegId;
    }
    public void setClientRegId(String value) {
        this.clientRegId = value;
    }

    public String getFullName() {
        return fullName;
    }
    public void setFullName(String value) {
        this.fullName = value;
    }

    public String getShortName() {
        return shortName;
    }
    public void setShortName(String value) {
        this.shortName = value;
    }

    public String getINN() {
        return inn;
    }
    public void setINN(String value) {
        this.inn = value;
    }

    public OrgAddressTypeULFLReply getAddress() {
        return address;
    }
    public void setAddress(OrgAddressTypeULFLReply value) {
        this.address = value;
    }

}
