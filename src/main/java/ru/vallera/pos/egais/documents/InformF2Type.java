/*
 * Wraps exactly one InformF2Item element in the v2 product reference namespace, adding a nesting
 * level between a position and its form 2 data. The setter stores the reference it is given, so
 * the item object is shared, not copied.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InformF2Type (http://fsrar.ru/WEGAIS/ProductRef_v2): the form 2 of a waybill position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF2Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {"informF2Item"})
public class InformF2Type {

	@XmlElement(name = "InformF2Item", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
	protected InformF2TypeItem informF2Item;

	public InformF2TypeItem getInformF2Item() {
		return informF2Item;
	}

	public void setInformF2Item(InformF2TypeItem value) {
		this.informF2Item = value;
	}
}
