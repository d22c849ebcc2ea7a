package ru.vallera.pos.egais.documents;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for ReplyWOCheque complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="ReplyWOCheque">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <all>
 *         <element name="ReplyDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" namespace="http://fsrar.ru/WEGAIS/ReplyWriteOffCheque"/>
 *         <element name="monthReport" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/ReplyWriteOffCheque"/>
 *         <element name="yearReport" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/ReplyWriteOffCheque"/>
 *         <element name="AlcCode" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/ReplyWriteOffCheque"/>
 *         <element name="WriteOffCh" type="{http://www.w3.org/2001/XMLSchema}integer" namespace="http://fsrar.ru/WEGAIS/ReplyWriteOffCheque"/>
 *         <element name="ReturnCh" type="{http://www.w3.org/2001/XMLSchema}integer" namespace="http://fsrar.ru/WEGAIS/ReplyWriteOffCheque"/>
 *       </all>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyWOCheque", namespace = "http://fsrar.ru/WEGAIS/ReplyWriteOffCheque", propOrder = {})
public class ReplyWOCheque {

    // The empty propOrder maps to xs:all, so the six elements may appear in any order, each at
    // most once. ReplyDate is a dateTime and is written with its time part. All six are required
    // by the schema, but JAXB does not check that: a null field is simply left out when
    // marshalling.
    @XmlElement(name = "ReplyDate", namespace = "http://fsrar.ru/WEGAIS/ReplyWriteOffCheque", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar replyDate;
    // No name is given, so the XML element name is taken from the field name. Renaming this field,
    // or yearReport, renames the element. Month and year are kept as strings, as the schema types
    // them, so no numeric range or zero-padding is checked here.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyWriteOffCheque", required = true)
    protected String monthReport;
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyWriteOffCheque", required = true)
    protected String yearReport;
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ReplyWriteOffCheque", required = true)
    protected String alcCode;
    // xs:integer maps to BigInteger, which has no fixed size. Calling intValue() on a value above
    // Integer.MAX_VALUE (2147483647) silently keeps only the low 32 bits. This field is null when
    // the element is absent.
    @XmlElement(name = "WriteOffCh", namespace = "http://fsrar.ru/WEGAIS/ReplyWriteOffCheque", required = true)
    protected BigInteger writeOffCh;
    // Same mapping as writeOffCh: an unbounded BigInteger that is null when ReturnCh is missing.
    @XmlElement(name = "ReturnCh", namespace = "http://fsrar.ru/WEGAIS/ReplyWriteOffCheque", required = true)
    protected BigInteger returnCh;

    /**
     * Gets the value of the replyDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getReplyDate() {
        return replyDate;
    }

    /**
     * Sets the value of the replyDate property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setReplyDate(XMLGregorianCalendar value) {
        this.replyDate = value;
    }

    /**
     * Gets the value of the monthReport property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMonthReport() {
        return monthReport;
    }

    /**
     * Sets the value of the monthReport property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMonthReport(String value) {
        this.monthReport = value;
    }

    /**
     * Gets the value of the yearReport property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getYearReport() {
        return yearReport;
    }

    /**
     * Sets the value of the yearReport property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setYearReport(String value) {
        this.yearReport = value;
    }

    /**
     * Gets the value of the alcCode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAlcCode() {
        return alcCode;
    }

    /**
     * Sets the value of the alcCode property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAlcCode(String value) {
        this.alcCode = value;
    }

    /**
     * Gets the value of the writeOffCh property.
     * 
     * @return possible object is {@link BigInteger }
     * 
     */
    public BigInteger getWriteOffCh() {
        return writeOffCh;
    }

    /**
     * Sets the value of the writeOffCh property.
     * 
     * @param value
     *            allowed object is {@link BigInteger }
     * 
     */
    public void setWriteOffCh(BigInteger value) {
        this.writeOffCh = value;
    }

    /**
     * Gets the value of the returnCh property.
     * 
     * @return possible object is {@link BigInteger }
     * 
     */
    public BigInteger getReturnCh() {
        return returnCh;
    }

    /**
     * Sets the value of the returnCh property.
     * 
     * @param value
     *            allowed object is {@link BigInteger }
     * 
     */
    public void setReturnCh(BigInteger value) {
        this.returnCh = value;
    }

}
