package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 *               <p>Java class for ReplyBarcode complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="ReplyBarcode">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyBarcode}QueryNumber"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyBarcode}Date"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyBarcode}Marks"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyBarcode", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", propOrder = {
    
})
public class ReplyBarcode
{

    // The empty propOrder leaves child order open, so QueryNumber, Date and Marks are accepted in
    // any order despite the sequence shown above, and the order on output is up to the JAXB
    // implementation. required = true is not checked on unmarshal without a schema, so any of
    // these three fields may be null.
    @XmlElement(name = "QueryNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
    protected String queryNumber;
    // Bound as xs:dateTime, so the time of day and any timezone offset from the XML are kept,
    // unlike the date-only fields of the form replies.
    @XmlElement(name = "Date", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar date;
    @XmlElement(name = "Marks", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
    protected Marks marks;

    /**
     * Gets the value of the queryNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQueryNumber() {
        return queryNumber;
    }

    /**
     * Sets the value of the queryNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQueryNumber(String value) {
        this.queryNumber = value;
    }

    /**
     * Gets the value of the date property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDate() {
        return date;
    }

    /**
     * Sets the value of the date property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDate(XMLGregorianCalendar value) {
        // Stores the given calendar itself; XMLGregorianCalendar is mutable, so changing the
        // argument afterwards changes this reply too.
        this.date = value;
    }

    /**
     * Gets the value of the marks property.
     * 
     * @return
     *     possible object is
     *     {@link Marks }
     *     
     */
    public Marks getMarks() {
        return marks;
    }

    /**
     * Sets the value of the marks property.
     * 
     * @param value
     *     allowed object is
     *     {@link Marks }
     *     
     */
    public void setMarks(Marks value) {
        this.marks = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained
     * within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyBarcode}Mark" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "mark"
    })
    public static class Marks
    {

        // On a repeated element, required = true only affects the generated schema; an absent Mark
        // list still unmarshals with this field null.
        @XmlElement(name = "Mark", namespace = "http://fsrar.ru/WEGAIS/ReplyBarcode", required = true)
        protected List<BarcodeType> mark;

        /**
         * Gets the value of the mark property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the mark property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getMark().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link BarcodeType }
         * 
         * 
         */
        public List<BarcodeType> getMark() {
            // Created on first call so callers can iterate or add without a null check.
            if (mark == null) {
            	mark = new ArrayList<>();
            }
            return this.mark;
        }

    }

}
