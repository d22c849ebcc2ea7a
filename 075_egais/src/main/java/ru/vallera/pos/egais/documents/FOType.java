package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для FOType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="FOType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ClientRegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="FullName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ShortName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ClientRef_v2}Address"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FOType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {

})
public class FOType {

	// Like FLType, these fields are bound directly (FIELD access) and setters are bypassed on
	// unmarshal. The empty propOrder leaves element order to JAXB. This type has no INN element at
	// all. required is not enforced at runtime, so a null value is simply not written.
	@XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
	protected String clientRegId;
	@XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
	protected String fullName;
	// ShortName is optional. When it is null, no element is written.
	@XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
	protected String shortName;
	// The address is OrgAddressTypeFOTS, not the OrgAddressTypeULFL used by FLType. Code copying
	// addresses between the two types must convert them rather than assign.
	@XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
	protected OrgAddressTypeFOTS address;

	/**
	 * Возвращает значение свойства clientRegId.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getClientRegId() {
		return clientRegId;
	}

	/**
	 * Задает значение свойства clientRegId.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setClientRegId(String value) {
		clientRegId = value;
	}

	/**
	 * Возвращает значение свойства fullName.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * Задает значение свойства fullName.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setFullName(String value) {
		fullName = value;
	}

	/**
	 * Возвращает значение свойства shortName.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * Задает значение свойства shortName.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setShortName(String value) {
		shortName = value;
	}

	/**
	 * Возвращает значение свойства address.
	 * 
	 * @return возможный объект: {@link OrgAddressTypeFOTS }
	 */
	public OrgAddressTypeFOTS getAddress() {
		return address;
	}

	/**
	 * Задает значение свойства address.
	 * 
	 * @param value
	 *            допустимый объект: {@link OrgAddressTypeFOTS }
	 */
	public void setAddress(OrgAddressTypeFOTS value) {
		address = value;
	}

}
