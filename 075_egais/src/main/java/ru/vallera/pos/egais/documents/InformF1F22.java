package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformF1F2 complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformF1F2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ActWriteOff_v3}InformF2" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ActWriteOff_v3}InformF1" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF1F2", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", propOrder = { "informF2",
		"informF1" })
public class InformF1F22 {

	// The schema type name InformF1F2 is shared with the InformF1F2 class. Here it sits in the
	// ActWriteOff_v3 namespace, so both can live in one JAXBContext under different Java names.
	@XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
	protected InformF2TypeItem informF2;
	// The inner types are the same classes used by the ActWriteOff_v2 variant. Only the wrapper's
	// element names change namespace.
	@XmlElement(name = "InformF1", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
	protected InformF1Type informF1;

	/**
	 * Возвращает значение свойства informF2.
	 * 
	 * @return возможный объект: {@link InformF2TypeItem }
	 */
	public InformF2TypeItem getInformF2() {
		return informF2;
	}

	/**
	 * Задает значение свойства informF2.
	 * 
	 * @param value
	 *            допустимый объект: {@link InformF2TypeItem }
	 */
	public void setInformF2(InformF2TypeItem value) {
		informF2 = value;
	}

	/**
	 * Возвращает значение свойства informF1.
	 * 
	 * @return возможный объект: {@link InformF1Type }
	 */
	public InformF1Type getInformF1() {
		return informF1;
	}

	/**
	 * Задает значение свойства informF1.
	 * 
	 * @param value
	 *            допустимый объект: {@link InformF1Type }
	 */
	public void setInformF1(InformF1Type value) {
		informF1 = value;
	}

}
