/*
 * Builds an organization as three attributes on a single element, with setters only. Файл uses it
 * for the ЮЛ child of УчастЭДО and ОтпрДок, and any attribute left null is omitted.
 */
package ru.cynelin.edo.documents.service.izvpol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A legal entity (XML type ЮЛТип).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ЮЛТип")
public class ЮЛТип {
	@XmlAttribute(name = "НаимОрг")
	protected String наимОрг;
	@XmlAttribute(name = "ИННЮЛ")
	protected String иннюл;
	@XmlAttribute(name = "КПП")
	protected String кпп;

	public void setНаимОрг(String value) {
		this.наимОрг = value;
	}

	public void setИННЮЛ(String value) {
		this.иннюл = value;
	}

	public void setКПП(String value) {
		this.кпп = value;
	}
}
