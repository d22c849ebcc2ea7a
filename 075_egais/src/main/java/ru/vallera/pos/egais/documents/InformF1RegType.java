package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.vallera.pos.egais.tools.DateNoTimeAdapter;

/**
 * <p>
 * Класс Java для InformF1RegType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformF1RegType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Quantity" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="BottlingDate" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *         &lt;element name="TTNNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="TTNDate" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *         &lt;element name="EGAISFixNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="EGAISFixDate" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF1RegType", namespace = "http://fsrar.ru/WEGAIS/ActInventoryF1F2Info", propOrder = {

})
public class InformF1RegType {

	// Quantity keeps its parsed scale. For example, "2.000" and "2" are equal by compareTo but not
	// by equals().
	@XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActInventoryF1F2Info", required = true)
	protected BigDecimal quantity;
	// The date fields here pass through DateNoTimeAdapter, which takes over their conversion. The
	// same fields in InformARegType use JAXB's default xs:date handling instead.
	@XmlElement(name = "BottlingDate", namespace = "http://fsrar.ru/WEGAIS/ActInventoryF1F2Info", required = true)
	@XmlSchemaType(name = "date")
	@XmlJavaTypeAdapter(DateNoTimeAdapter.class)
	protected XMLGregorianCalendar bottlingDate;
	// TTNNumber and TTNDate are both required by the schema. JAXB does not enforce this, so a null
	// value is just left out.
	@XmlElement(name = "TTNNumber", namespace = "http://fsrar.ru/WEGAIS/ActInventoryF1F2Info", required = true)
	protected String ttnNumber;
	@XmlElement(name = "TTNDate", namespace = "http://fsrar.ru/WEGAIS/ActInventoryF1F2Info", required = true)
	@XmlSchemaType(name = "date")
	@XmlJavaTypeAdapter(DateNoTimeAdapter.class)
	protected XMLGregorianCalendar ttnDate;
	// The EGAISFix number and date are optional and independent of each other. Either may be null
	// without the other.
	@XmlElement(name = "EGAISFixNumber", namespace = "http://fsrar.ru/WEGAIS/ActInventoryF1F2Info")
	protected String egaisFixNumber;
	@XmlElement(name = "EGAISFixDate", namespace = "http://fsrar.ru/WEGAIS/ActInventoryF1F2Info")
	@XmlSchemaType(name = "date")
	@XmlJavaTypeAdapter(DateNoTimeAdapter.class)
	protected XMLGregorianCalendar egaisFixDate;

	/**
	 * Возвращает значение свойства quantity.
	 * 
	 * @return возможный объект: {@link BigDecimal }
	 */
	public BigDecimal getQuantity() {
		return quantity;
	}

	/**
	 * Задает значение свойства quantity.
	 * 
	 * @param value
	 *            допустимый объект: {@link BigDecimal }
	 */
	public void setQuantity(BigDecimal value) {
		quantity = value;
	}

	/**
	 * Возвращает значение свойства bottlingDate.
	 * 
	 * @return возможный объект: {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getBottlingDate() {
		// The stored mutable calendar is returned directly. Changes made through it alter this
		// object.
		return bottlingDate;
	}

	/**
	 * Задает значение свойства bottlingDate.
	 * 
	 * @param value
	 *            допустимый объект: {@link XMLGregorianCalendar }
	 */
	public void setBottlingDate(XMLGregorianCalendar value) {
		bottlingDate = value;
	}

	/**
	 * Возвращает значение свойства ttnNumber.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getTTNNumber() {
		return ttnNumber;
	}

	/**
	 * Задает значение свойства ttnNumber.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setTTNNumber(String value) {
		ttnNumber = value;
	}

	/**
	 * Возвращает значение свойства ttnDate.
	 * 
	 * @return возможный объект: {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getTTNDate() {
		return ttnDate;
	}

	/**
	 * Задает значение свойства ttnDate.
	 * 
	 * @param value
	 *            допустимый объект: {@link XMLGregorianCalendar }
	 */
	public void setTTNDate(XMLGregorianCalendar value) {
		ttnDate = value;
	}

	/**
	 * Возвращает значение свойства egaisFixNumber.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getEGAISFixNumber() {
		return egaisFixNumber;
	}

	/**
	 * Задает значение свойства egaisFixNumber.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setEGAISFixNumber(String value) {
		egaisFixNumber = value;
	}

	/**
	 * Возвращает значение свойства egaisFixDate.
	 * 
	 * @return возможный объект: {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getEGAISFixDate() {
		return egaisFixDate;
	}

	/**
	 * Задает значение свойства egaisFixDate.
	 * 
	 * @param value
	 *            допустимый объект: {@link XMLGregorianCalendar }
	 */
	public void setEGAISFixDate(XMLGregorianCalendar value) {
		egaisFixDate = value;
	}

}
