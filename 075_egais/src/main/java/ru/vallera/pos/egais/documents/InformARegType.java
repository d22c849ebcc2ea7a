package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Класс Java для InformARegType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformARegType">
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
@XmlType(name = "InformARegType", namespace = "http://fsrar.ru/WEGAIS/ActInventoryABInfo", propOrder = {

})
public class InformARegType {

	// Quantity keeps the scale it was parsed with. For example, "1.50" has scale 2 and is not
	// equals() to 1.5, so compare amounts with compareTo. required is not checked by JAXB, so a
	// null quantity is simply omitted.
	@XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActInventoryABInfo", required = true)
	protected BigDecimal quantity;
	// The dates here have no adapter, so JAXB's default xs:date handling applies. InformF1RegType
	// has the same fields, but they go through DateNoTimeAdapter, so the two types may not format
	// dates alike.
	@XmlElement(name = "BottlingDate", namespace = "http://fsrar.ru/WEGAIS/ActInventoryABInfo", required = true)
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar bottlingDate;
	// TTNNumber and TTNDate are both required by the schema but are not enforced at runtime.
	@XmlElement(name = "TTNNumber", namespace = "http://fsrar.ru/WEGAIS/ActInventoryABInfo", required = true)
	protected String ttnNumber;
	@XmlElement(name = "TTNDate", namespace = "http://fsrar.ru/WEGAIS/ActInventoryABInfo", required = true)
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar ttnDate;
	// EGAISFixNumber and EGAISFixDate are optional. Either may be null, and a null leaves its
	// element out.
	@XmlElement(name = "EGAISFixNumber", namespace = "http://fsrar.ru/WEGAIS/ActInventoryABInfo")
	protected String egaisFixNumber;
	@XmlElement(name = "EGAISFixDate", namespace = "http://fsrar.ru/WEGAIS/ActInventoryABInfo")
	@XmlSchemaType(name = "date")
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
		// The stored calendar is returned as is. XMLGregorianCalendar is mutable, so changing the
		// returned object changes this one too.
		return bottlingDate;
	}

	/**
	 * Задает значение свойства bottlingDate.
	 * 
	 * @param value
	 *            допустимый объект: {@link XMLGregorianCalendar }
	 */
	public void setBottlingDate(XMLGregorianCalendar value) {
		// The caller's instance is kept, not a copy. Later changes to it show up here.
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
