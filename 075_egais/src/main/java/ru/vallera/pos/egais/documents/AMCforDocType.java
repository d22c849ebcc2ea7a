/*
 * Wraps a list of strings, written as repeated amc elements in the CommonV3 namespace.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AMCforDocType", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"amc"})
public class AMCforDocType {

	@XmlElement(namespace = "http://fsrar.ru/WEGAIS/CommonV3", required = true)
	protected List<String> amc;

	// Never returns null: the list is created on first use, and callers add to this live list
	// because there is no setter.
	public List<String> getAmc() {
		if (amc == null) {
			amc = new ArrayList<String>();
		}
		return amc;
	}

}
