/*
 * Maps one position of a document in the TTNSingle_v3 namespace to and from XML through JAXB: the
 * unmarshaller fills the protected fields directly and the marshaller reads them back, so the
 * getters and setters serve only application code. Each field becomes one child element, and
 * BoxInfo nests a list of Boxtype entries that callers grow in place. No field is checked or
 * defaulted, so every value stays null until it is set or read from XML.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * FIELD access binds the annotated fields rather than the accessors, so renaming a getter leaves
 * the XML unchanged, but renaming a field that has no name attribute changes its element. The
 * empty propOrder lets the children appear in any order. The XML type name PositionType is shared
 * with the other position classes, which live in other namespaces.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", propOrder = {

})
public class PositionType7 {

    // required only marks the element as mandatory in a generated schema; unless a schema is set
    // on the unmarshaller, a document without Product still loads and leaves this field null.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", required = true)
    protected ProductInfoV2 product;
    // Optional: while null, the marshaller writes no Pack_ID element at all rather than an empty
    // one, and the other optional fields behave the same way.
    @XmlElement(name = "Pack_ID", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected String packID;
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", required = true)
    protected BigDecimal quantity;
    // With no name given, the element takes the field name, so it is read and written as
    // alcPercent in lower camel case, unlike the capitalised names around it; alcPercentMin,
    // alcPercentMax and boxInfo follow the same rule.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected BigDecimal alcPercent;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected BigDecimal alcPercentMin;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected BigDecimal alcPercentMax;
    @XmlElement(name = "Price", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", required = true)
    protected BigDecimal price;
    @XmlElement(name = "Party", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected String party;
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", required = true)
    protected String identity;
    @XmlElement(name = "EXCISE_NUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected String excisenumber;
    // Declared as xs:dateTime, so the calendar is meant to carry both a date and a time, unlike
    // the date-only field in ProductContractType.
    @XmlElement(name = "EXCISE_DATE", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar excisedate;
    @XmlElement(name = "EXCISE_SUM", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected BigDecimal excisesum;
    @XmlElement(name = "EXCISE_BS", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected BigDecimal excisebs;
    @XmlElement(name = "FARegId", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", required = true)
    protected String faRegId;
    @XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", required = true)
    protected InformF2TypeItemBC informF2;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3")
    protected BoxInfo boxInfo;

    
    public ProductInfoV2 getProduct() {
        return product;
    }
    public void setProduct(ProductInfoV2 value) {
        this.product = value;
    }
    
    public String getPackID() {
        return packID;
    }
    public void setPackID(String value) {
        this.packID = value;
    }
    
    public BigDecimal getQuantity() {
        return quantity;
    }
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }
    public BigDecimal getAlcPercent() {
        return alcPercent;
    }
    public void setAlcPercent(BigDecimal value) {
        this.alcPercent = value;
    }
    
    public BigDecimal getAlcPercentMin() {
        return alcPercentMin;
    }
    public void setAlcPercentMin(BigDecimal value) {
        this.alcPercentMin = value;
    }
    public BigDecimal getAlcPercentMax() {
        return alcPercentMax;
    }
    public void setAlcPercentMax(BigDecimal value) {
        this.alcPercentMax = value;
    }
    public BigDecimal getPrice() {
        return price;
    }
    public void setPrice(BigDecimal value) {
        this.price = value;
    }
    public String getParty() {
        return party;
    }

    public void setParty(String value) {
        this.party = value;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getEXCISENUMBER() {
        return excisenumber;
    }

    public void setEXCISENUMBER(String value) {
        this.excisenumber = value;
    }

    public XMLGregorianCalendar getEXCISEDATE() {
        return excisedate;
    }

    public void setEXCISEDATE(XMLGregorianCalendar value) {
        this.excisedate = value;
    }

    public BigDecimal getEXCISESUM() {
        return excisesum;
    }

    public void setEXCISESUM(BigDecimal value) {
        this.excisesum = value;
    }
    public BigDecimal getEXCISEBS() {
        return excisebs;
    }

    public void setEXCISEBS(BigDecimal value) {
        this.excisebs = value;
    }

    public String getFARegId() {
        return faRegId;
    }

    public void setFARegId(String value) {
        this.faRegId = value;
    }

    public InformF2TypeItemBC getInformF2() {
        return informF2;
    }

    public void setInformF2(InformF2TypeItemBC value) {
        this.informF2 = value;
    }

    public BoxInfo getBoxInfo() {
        return boxInfo;
    }
    public void setBoxInfo(BoxInfo value) {
        this.boxInfo = value;
    }


    // The empty type name makes this an anonymous complex type local to the boxInfo element, and
    // its single child boxtree repeats once per list entry.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "boxtree"
    })
    public static class BoxInfo {

        // Left null until first requested; JAXB fills it directly while unmarshalling, and a null
        // or empty list produces no boxtree elements on output.
        @XmlElement(namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", required = true)
        protected List<Boxtype> boxtree;

        // Creates the list on the first call and hands back that same list object on every call,
        // so callers add or remove Boxtype entries on the result, since there is no setter.
        public List<Boxtype> getBoxtree() {
            if (boxtree == null) {
                boxtree = new ArrayList<Boxtype>();
            }
            return this.boxtree;
        }

    }

}
