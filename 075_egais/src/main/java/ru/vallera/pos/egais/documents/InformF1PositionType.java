package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformF1PositionType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformF1PositionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Identity" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="InformF1RegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="InformF2RegId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF1PositionType", namespace = "http://fsrar.ru/WEGAIS/RepInformF1Reg", propOrder = {

})
public class InformF1PositionType {

	// The schema lists Identity, InformF1RegId and InformF2RegId. The empty propOrder leaves the
	// marshalled order to JAXB. Fields are bound directly, so setters are skipped when parsing.
	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/RepInformF1Reg", required = true)
	protected String identity;
	@XmlElement(name = "InformF1RegId", namespace = "http://fsrar.ru/WEGAIS/RepInformF1Reg", required = true)
	protected String informF1RegId;
	// InformF2RegId is optional and may be null. When null, the element is omitted while the two
	// required ones are still written.
	@XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/RepInformF1Reg")
	protected String informF2RegId;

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
	 * Возвращает значение свойства informF1RegId.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getInformF1RegId() {
		return informF1RegId;
	}

	/**
	 * Задает значение свойства informF1RegId.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setInformF1RegId(String value) {
		informF1RegId = value;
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

}
