package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformAType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformAType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformAType", namespace = "http://fsrar.ru/WEGAIS/ProductRef", propOrder = {

})
public class InformAType {

	// RegId lives in the ProductRef namespace, not ProductRef_v2 as in InformF1Type. It is the
	// only element, and it is bound through the field, so setters do not run on unmarshal.
	@XmlElement(name = "RegId", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
	protected String regId;

	/**
	 * Возвращает значение свойства regId.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getRegId() {
		return regId;
	}

	/**
	 * Задает значение свойства regId.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setRegId(String value) {
		regId = value;
	}

}
