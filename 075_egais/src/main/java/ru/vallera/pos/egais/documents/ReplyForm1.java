package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 *               3.2 Ответ с информацией о фиксации розничной продажи
                 
 * 
 * <p>Java class for ReplyForm1 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="ReplyForm1">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}InformF1RegId"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}OriginalClient"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}OriginalDocNumber"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}OriginalDocDate"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}Product"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}BottlingDate" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}Quantity"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}EGAISNumber"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}EGAISDate"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}GTDNUMBER" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}GTDDate" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm1}MarkInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyForm1", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", propOrder = {
    
})
public class ReplyForm1
{

    // The empty propOrder leaves child order open: elements are accepted in any order, unlike the
    // sequence in the schema fragment, and the output order is up to the JAXB implementation.
    // required = true shapes the schema only; without validation, a missing element leaves its
    // field null.
    @XmlElement(name = "InformF1RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", required = true)
    protected String informF1RegId;
    // Typed as OrgInfoRusReplyV2. Other replies use OrgInfo or OrgInfoReplyV2 for parties, and
    // these are separate types.
    @XmlElement(name = "OriginalClient", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", required = true)
    protected OrgInfoRusReplyV2 originalClient;
    @XmlElement(name = "OriginalDocNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", required = true)
    protected String originalDocNumber;
    // Bound as xs:date, so only year, month and day (plus an optional zone) are read and written,
    // with no time of day. BottlingDate, EGAISDate and GTDDate are bound the same way.
    @XmlElement(name = "OriginalDocDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar originalDocDate;
    // Uses the same ProductInfoReplyV2 type as ReplyForm2 and the Products list of ReplyAPV2.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", required = true)
    protected ProductInfoReplyV2 product;
    // Optional in the schema; null when the reply has no BottlingDate.
    @XmlElement(name = "BottlingDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar bottlingDate;
    // BigDecimal keeps the scale written in the XML. For example, "1.500" and "1.5" are not equal
    // under equals(), but compareTo() returns 0, so compare quantities with compareTo().
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", required = true)
    protected BigDecimal quantity;
    // The XML name is EGAISNumber. Under field access the getter name getEGAISNumber plays no part
    // in binding.
    @XmlElement(name = "EGAISNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", required = true)
    protected String egaisNumber;
    @XmlElement(name = "EGAISDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar egaisDate;
    // The element name is GTDNUMBER in upper case. XML names are case sensitive, so an element
    // spelled GTDNumber would not bind here.
    @XmlElement(name = "GTDNUMBER", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected String gtdnumber;
    // Optional, like GTDNUMBER; each of the two fields may be null on its own.
    @XmlElement(name = "GTDDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar gtdDate;
    // MarkInfoType2 is used here and in ReplyForm2, while ReplyFormA uses MarkInfoType. The field
    // is null when the reply carries no MarkInfo.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected MarkInfoType2 markInfo;

    /**
     * Gets the value of the informF1RegId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInformF1RegId() {
        return informF1RegId;
    }

    /**
     * Sets the value of the informF1RegId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInformF1RegId(String value) {
        // Held as a plain String; no format check is made here.
        this.informF1RegId = value;
    }

    /**
     * Gets the value of the originalClient property.
     * 
     * @return
     *     possible object is
     *     {@link OrgInfoRusReplyV2 }
     *     
     */
    public OrgInfoRusReplyV2 getOriginalClient() {
        return originalClient;
    }

    /**
     * Sets the value of the originalClient property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrgInfoRusReplyV2 }
     *     
     */
    public void setOriginalClient(OrgInfoRusReplyV2 value) {
        this.originalClient = value;
    }

    /**
     * Gets the value of the originalDocNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOriginalDocNumber() {
        return originalDocNumber;
    }

    /**
     * Sets the value of the originalDocNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOriginalDocNumber(String value) {
        this.originalDocNumber = value;
    }

    /**
     * Gets the value of the originalDocDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getOriginalDocDate() {
        return originalDocDate;
    }

    /**
     * Sets the value of the originalDocDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setOriginalDocDate(XMLGregorianCalendar value) {
        this.originalDocDate = value;
    }

    /**
     * Gets the value of the product property.
     * 
     * @return
     *     possible object is
     *     {@link ProductInfoReplyV2 }
     *     
     */
    public ProductInfoReplyV2 getProduct() {
        return product;
    }

    /**
     * Sets the value of the product property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProductInfoReplyV2 }
     *     
     */
    public void setProduct(ProductInfoReplyV2 value) {
        this.product = value;
    }

    /**
     * Gets the value of the bottlingDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getBottlingDate() {
        return bottlingDate;
    }

    /**
     * Sets the value of the bottlingDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setBottlingDate(XMLGregorianCalendar value) {
        // Stores the caller's mutable calendar without copying it.
        this.bottlingDate = value;
    }

    /**
     * Gets the value of the quantity property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantity(BigDecimal value) {
        // BigDecimal is immutable, so the stored value cannot change after this call.
        this.quantity = value;
    }

    /**
     * Gets the value of the egaisNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEGAISNumber() {
        return egaisNumber;
    }

    /**
     * Sets the value of the egaisNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEGAISNumber(String value) {
        this.egaisNumber = value;
    }

    /**
     * Gets the value of the egaisDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getEGAISDate() {
        return egaisDate;
    }

    /**
     * Sets the value of the egaisDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setEGAISDate(XMLGregorianCalendar value) {
        this.egaisDate = value;
    }

    /**
     * Gets the value of the gtdnumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGTDNUMBER() {
        return gtdnumber;
    }

    /**
     * Sets the value of the gtdnumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGTDNUMBER(String value) {
        this.gtdnumber = value;
    }

    /**
     * Gets the value of the gtdDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getGTDDate() {
        return gtdDate;
    }

    /**
     * Sets the value of the gtdDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setGTDDate(XMLGregorianCalendar value) {
        this.gtdDate = value;
    }

    /**
     * Gets the value of the markInfo property.
     * 
     * @return
     *     possible object is
     *     {@link MarkInfoType2 }
     *     
     */
    public MarkInfoType2 getMarkInfo() {
        return markInfo;
    }

    /**
     * Sets the value of the markInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link MarkInfoType2 }
     *     
     */
    public void setMarkInfo(MarkInfoType2 value) {
        this.markInfo = value;
    }

}
