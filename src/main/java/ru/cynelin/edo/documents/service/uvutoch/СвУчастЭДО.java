/*
 * Holds one exchange participant to be written to XML through setters only; JAXB reads the fields
 * directly when marshalling. ЮЛ and ИП are child elements written in that order, each only when it
 * is set, and ИдУчастЭДО is an attribute of the enclosing element.
 */
package ru.cynelin.edo.documents.service.uvutoch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A participant of the document exchange (XML type СвУчастЭДО).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "СвУчастЭДО", propOrder = {"юл", "ип"})
public class СвУчастЭДО {
	@XmlElement(name = "ЮЛ")
	protected СвУчастЭДО.ЮЛ юл;
	@XmlElement(name = "ИП")
	protected СвУчастЭДО.ИП ип;
	@XmlAttribute(name = "ИдУчастЭДО")
	protected String идУчастЭДО;

	public void setЮЛ(СвУчастЭДО.ЮЛ value) {
		this.юл = value;
	}

	public void setИП(СвУчастЭДО.ИП value) {
		this.ип = value;
	}

	public void setИдУчастЭДО(String value) {
		this.идУчастЭДО = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ЮЛ {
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

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"фио"})
	public static class ИП {
		// The person's name is written as a nested ФИО element using this package's ФИОТип.
		@XmlElement(name = "ФИО")
		protected ФИОТип фио;
		@XmlAttribute(name = "ИННФЛ")
		protected String иннфл;

		public void setФИО(ФИОТип value) {
			this.фио = value;
		}

		public void setИННФЛ(String value) {
			this.иннфл = value;
		}
	}
}
