package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Класс Java для InformBType complex type.
 * <p>
 * <p>
 * Следующий фрагмент схемы указывает, какое содержимое ожидается в классе.
 * 
 * <pre>
 * &lt;complexType name="InformBType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InformBItem" type="{http://fsrar.ru/WEGAIS/ProductRef}InformBTypeItem"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformBType", namespace = "http://fsrar.ru/WEGAIS/ProductRef", propOrder = { "informBItem" })
public class InformBType {

	// The single InformBItem element is required in the ProductRef namespace. A null value is
	// omitted, not rejected. propOrder names this field, so a rename must update it too.
	@XmlElement(name = "InformBItem", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
	protected InformBTypeItem informBItem;

	/**
	 * Возвращает значение свойства informBItem.
	 * 
	 * @return возможный объект: {@link InformBTypeItem }
	 */
	public InformBTypeItem getInformBItem() {
		return informBItem;
	}

	/**
	 * Задает значение свойства informBItem.
	 * 
	 * @param value
	 *            допустимый объект: {@link InformBTypeItem }
	 */
	public void setInformBItem(InformBTypeItem value) {
		informBItem = value;
	}

}
