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
 * Запрос по маркам
 * 
 * <p>Java class for QueryBarcode complex type.
 * 
 * 
 * <pre>
 * &lt;complexType name="QueryBarcode">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="QueryNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Date" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="Marks">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="{http://fsrar.ru/WEGAIS/QueryBarcode}Mark" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryBarcode", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", propOrder = { "queryNumber", "date", "marks" })
public class QueryBarcode {

    // propOrder makes this a sequence: QueryNumber, Date and Marks are written in that order, so
    // reordering propOrder changes the output. All three are required only in the schema sense;
    // nulls are omitted, not rejected.
    @XmlElement(name = "QueryNumber", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", required = true)
    protected String queryNumber;
    // Written as xs:dateTime. An XMLGregorianCalendar with no timezone set is written without an
    // offset, so set one if the receiver needs it.
    @XmlElement(name = "Date", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar date;
    // This is a wrapper element: Mark entries sit inside Marks rather than directly under
    // QueryBarcode. A null marks omits the wrapper entirely, while an empty Marks writes an empty
    // Marks element.
    @XmlElement(name = "Marks", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", required = true)
    protected Marks marks;

    /**
     * Gets the value of the queryNumber property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getQueryNumber() {
	return queryNumber;
    }

    /**
     * Sets the value of the queryNumber property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setQueryNumber(String value) {
	this.queryNumber = value;
    }

    /**
     * Gets the value of the date property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getDate() {
	return date;
    }

    /**
     * Sets the value of the date property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setDate(XMLGregorianCalendar value) {
	this.date = value;
    }

    /**
     * Gets the value of the marks property.
     * 
     * @return possible object is {@link Marks }
     * 
     */
    public Marks getMarks() {
	return marks;
    }

    /**
     * Sets the value of the marks property.
     * 
     * @param value
     *            allowed object is {@link Marks }
     * 
     */
    public void setMarks(Marks value) {
	this.marks = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://fsrar.ru/WEGAIS/QueryBarcode}Mark" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "mark" })
    public static class Marks {

	// The element namespace is given explicitly here, since the anonymous nested type names none
	// itself.
	@XmlElement(name = "Mark", namespace = "http://fsrar.ru/WEGAIS/QueryBarcode", required = true)
	protected List<MarkType> mark;

	/**
	 * Gets the value of the mark property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the mark property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getMark().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link MarkType }
	 * 
	 * 
	 */
	public List<MarkType> getMark() {
	    // Lazy creation keeps getMark non-null. Adding to the returned list is how callers fill
	    // it, as there is no setter.
	    if (mark == null) {
		mark = new ArrayList<MarkType>();
	    }
	    return this.mark;
	}

    }

}
