package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformABKeyType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformABKeyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="FormA" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="LastFormB" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformABKeyType", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn", propOrder = { "formA",
		"lastFormB" })
public class InformABKeyType {

	// Unlike most types here, propOrder fixes the output order: FormA, then LastFormB. The names
	// in propOrder must match the field names. Renaming a field without updating propOrder makes
	// the JAXBContext fail to build.
	@XmlElement(name = "FormA", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn", required = true)
	protected String formA;
	@XmlElement(name = "LastFormB", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn", required = true)
	protected String lastFormB;

	/**
	 * Возвращает значение свойства formA.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getFormA() {
		return formA;
	}

	/**
	 * Задает значение свойства formA.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setFormA(String value) {
		formA = value;
	}

	/**
	 * Возвращает значение свойства lastFormB.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getLastFormB() {
		return lastFormB;
	}

	/**
	 * Задает значение свойства lastFormB.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setLastFormB(String value) {
		lastFormB = value;
	}

}
