/*
 * Binds a product contract in the ClientRef namespace to XML by JAXB field access, pairing a
 * number and a date with two OrgInfo parties, supplier and contragent. All four elements are
 * marked required, though nothing here checks that any of them is set.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductContractType", namespace = "http://fsrar.ru/WEGAIS/ClientRef", propOrder = {

})
public class ProductContractType {

    // number and date have no explicit element name, so their elements are named in lower case
    // after the fields.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    protected String number;
    // Typed xs:date, so only the date part of the calendar is meant to be used here, with no time
    // of day.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar date;
    @XmlElement(name = "Supplier", namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    protected OrgInfo supplier;
    @XmlElement(name = "Contragent", namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    protected OrgInfo contragent;

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public XMLGregorianCalendar getDate() {
        return date;
    }

    public void setDate(XMLGregorianCalendar value) {
        this.date = value;
    }

    public OrgInfo getSupplier() {
        return supplier;
    }

    public void setSupplier(OrgInfo value) {
        this.supplier = value;
    }

    public OrgInfo getContragent() {
        return contragent;
    }

    public void setContragent(OrgInfo value) {
        this.contragent = value;
    }

}
