package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformF1Type complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformF1Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ProductRef_v2}MarkInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF1Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = { "regId", "markInfo" })
public class InformF1Type {

	// propOrder fixes RegId before MarkInfo on output. The names must match the fields, or
	// building the JAXBContext fails.
	@XmlElement(name = "RegId", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
	protected String regId;
	// MarkInfo is optional. A null value writes no element, and readers must handle its absence.
	@XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
	protected MarkInfoType2 markInfo;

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

	/**
	 * Возвращает значение свойства markInfo.
	 * 
	 * @return возможный объект: {@link MarkInfoType2 }
	 */
	public MarkInfoType2 getMarkInfo() {
		return markInfo;
	}

	/**
	 * Задает значение свойства markInfo.
	 * 
	 * @param value
	 *            допустимый объект: {@link MarkInfoType2 }
	 */
	public void setMarkInfo(MarkInfoType2 value) {
		markInfo = value;
	}

}
