package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformABRegType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformABRegType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InformA" type="{http://fsrar.ru/WEGAIS/ActInventoryABInfo}InformARegType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformABRegType", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn", propOrder = { "informA" })
public class InformABRegType {

	// The InformA element belongs to the ActChargeOn namespace, but the InformARegType inside it
	// writes its children in the ActInventoryABInfo namespace. propOrder names this field, so it
	// must keep the name informA.
	@XmlElement(name = "InformA", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn", required = true)
	protected InformARegType informA;

	/**
	 * Возвращает значение свойства informA.
	 * 
	 * @return возможный объект: {@link InformARegType }
	 */
	public InformARegType getInformA() {
		return informA;
	}

	/**
	 * Задает значение свойства informA.
	 * 
	 * @param value
	 *            допустимый объект: {@link InformARegType }
	 */
	public void setInformA(InformARegType value) {
		informA = value;
	}

}
