package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InfoVersionTTN complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InfoVersionTTN">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ClientId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="WBTypeUsed" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InfoVersionTTN", namespace = "http://fsrar.ru/WEGAIS/InfoVersionTTN", propOrder = {

})
public class InfoVersionTTN {

	// Both elements sit in the InfoVersionTTN namespace and are bound through the fields. required
	// is only a schema hint: a null clientId is left out of the output instead of raising an
	// error.
	@XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/InfoVersionTTN", required = true)
	protected String clientId;
	// The Java field holds a FormatType, but schema generation declares the element as plain
	// xs:string. The text carries FormatType's XML form.
	@XmlElement(name = "WBTypeUsed", namespace = "http://fsrar.ru/WEGAIS/InfoVersionTTN", required = true)
	@XmlSchemaType(name = "string")
	protected FormatType wbTypeUsed;

	/**
	 * Возвращает значение свойства clientId.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * Задает значение свойства clientId.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setClientId(String value) {
		clientId = value;
	}

	/**
	 * Возвращает значение свойства wbTypeUsed.
	 * 
	 * @return возможный объект: {@link FormatType }
	 */
	public FormatType getWBTypeUsed() {
		return wbTypeUsed;
	}

	/**
	 * Задает значение свойства wbTypeUsed.
	 * 
	 * @param value
	 *            допустимый объект: {@link FormatType }
	 */
	public void setWBTypeUsed(FormatType value) {
		wbTypeUsed = value;
	}

}
