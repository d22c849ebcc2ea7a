package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для FLType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="FLType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ClientRegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="FullName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ShortName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="INN" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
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
@XmlType(name = "FLType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {

})
public class FLType {

	// JAXB reads and writes these fields directly (FIELD access), so setters are skipped when a
	// document is parsed. A check added to a setter will not run for unmarshalled data. The empty
	// propOrder leaves element order to JAXB instead of fixing the schema's sequence. required
	// only feeds schema generation: JAXB does not reject a null here.
	@XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
	protected String clientRegId;
	@XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
	protected String fullName;
	// ShortName is optional. A null value leaves the element out of the output.
	@XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
	protected String shortName;
	// Because INN is nillable, a null value is written as an INN element with xsi:nil="true"
	// rather than dropped. Readers must expect an empty, nil-marked INN.
	@XmlElement(name = "INN", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true, nillable = true)
	protected String inn;
	// The address type here is OrgAddressTypeULFL, while FOType uses OrgAddressTypeFOTS for the
	// same element. The two are separate classes and cannot be swapped.
	@XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
	protected OrgAddressTypeULFL address;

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
	 * Возвращает значение свойства inn.
	 * 
	 * @return возможный объект: {@link String }
	 */
	public String getINN() {
		return inn;
	}

	/**
	 * Задает значение свойства inn.
	 * 
	 * @param value
	 *            допустимый объект: {@link String }
	 */
	public void setINN(String value) {
		inn = value;
	}

	/**
	 * Возвращает значение свойства address.
	 * 
	 * @return возможный объект: {@link OrgAddressTypeULFL }
	 */
	public OrgAddressTypeULFL getAddress() {
		return address;
	}

	/**
	 * Задает значение свойства address.
	 * 
	 * @param value
	 *            допустимый объект: {@link OrgAddressTypeULFL }
	 */
	public void setAddress(OrgAddressTypeULFL value) {
		address = value;
	}

}
