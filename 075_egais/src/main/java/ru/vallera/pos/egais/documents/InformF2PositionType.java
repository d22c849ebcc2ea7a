package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Класс Java для InformF2PositionType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformF2PositionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Identity" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="InformF2RegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="BottlingDate" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF2PositionType", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", propOrder = {

})
public class InformF2PositionType {

	// Elements belong to the TTNInformF2Reg namespace. The empty propOrder leaves the output order
	// to JAXB. Identity and InformF2RegId are required by the schema but are not enforced at
	// runtime.
	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
	protected String identity;
	@XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
	protected String informF2RegId;
	// BottlingDate is optional and uses JAXB's default xs:date handling, with no adapter. When
	// null, it is omitted.
	@XmlElement(name = "BottlingDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar bottlingDate;

	/**
	 * Возвращает значение свойства identity.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getIdentity() {
		return identity;
	}

	/**
	 * Задает значение свойства identity.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setIdentity(String value) {
		identity = value;
	}

	/**
	 * Возвращает значение свойства informF2RegId.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getInformF2RegId() {
		return informF2RegId;
	}

	/**
	 * Задает значение свойства informF2RegId.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setInformF2RegId(String value) {
		informF2RegId = value;
	}

	/**
	 * Возвращает значение свойства bottlingDate.
	 * 
	 * @return возможный объект: {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getBottlingDate() {
		// The calendar instance is shared with the caller. Changing it changes this position.
		return bottlingDate;
	}

	/**
	 * Задает значение свойства bottlingDate.
	 * 
	 * @param value
	 *            допустимый объект: {@link XMLGregorianCalendar }
	 */
	public void setBottlingDate(XMLGregorianCalendar value) {
		// The given instance is stored without copying.
		bottlingDate = value;
	}

}
