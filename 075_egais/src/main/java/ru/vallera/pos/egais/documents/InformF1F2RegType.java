package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformF1F2RegType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformF1F2RegType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InformF1" type="{http://fsrar.ru/WEGAIS/ActInventoryF1F2Info}InformF1RegType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF1F2RegType", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", propOrder = { "informF1" })
public class InformF1F2RegType {

	// The InformF1 element is in the ActChargeOn_v2 namespace, but its InformF1RegType content
	// writes children in ActInventoryF1F2Info. propOrder names this field, so a rename must update
	// it.
	@XmlElement(name = "InformF1", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
	protected InformF1RegType informF1;

	/**
	 * Возвращает значение свойства informF1.
	 * 
	 * @return возможный объект: {@link InformF1RegType }
	 */
	public InformF1RegType getInformF1() {
		return informF1;
	}

	/**
	 * Задает значение свойства informF1.
	 * 
	 * @param value
	 *            допустимый объект: {@link InformF1RegType }
	 */
	public void setInformF1(InformF1RegType value) {
		informF1 = value;
	}

}
