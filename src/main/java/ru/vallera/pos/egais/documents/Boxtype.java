/*
 * Wraps one box as an element with a single child. JAXB binds the field directly, so the getter
 * and setter exist only for Java callers, and the element name comes from the annotation.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for boxtype (http://fsrar.ru/WEGAIS/TTNSingle_v3): a box of a waybill position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "boxtype", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", propOrder = {"boxnumber"})
public class Boxtype {

	@XmlElement(name = "boxnumber", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v3", required = true)
	protected String boxnumber;

	public String getBoxnumber() {
		return boxnumber;
	}

	public void setBoxnumber(String value) {
		this.boxnumber = value;
	}
}
