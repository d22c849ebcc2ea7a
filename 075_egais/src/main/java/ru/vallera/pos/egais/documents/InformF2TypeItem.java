package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformF2TypeItem complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformF2TypeItem">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="F2RegId" type="{http://www.w3.org/2001/XMLSchema}string" default="FIRSTSHIPMENT"/>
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
@XmlType(name = "InformF2TypeItem", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = { "f2RegId",
		"markInfo" })
public class InformF2TypeItem {

	// defaultValue does not prefill the field. A new instance holds null until set, and a null
	// value is not written. Because propOrder fixes F2RegId before MarkInfo, both names must match
	// the fields.
	@XmlElement(name = "F2RegId", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true, defaultValue = "FIRSTSHIPMENT")
	protected String f2RegId;
	// MarkInfo is optional. A null value writes no element.
	@XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
	protected MarkInfoType2 markInfo;

	/**
	 * Возвращает значение свойства f2RegId.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getF2RegId() {
		return f2RegId;
	}

	/**
	 * Задает значение свойства f2RegId.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setF2RegId(String value) {
		f2RegId = value;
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
