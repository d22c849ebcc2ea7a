/*
 * Maps the operator's XML confirmation onto a chain of nested classes that JAXB fills by field
 * access, so the protected fields need no setters and the classes expose only getters for reading.
 * A caller walks from Файл through Документ and СведПодтв to СведОтпрФайл, and any of those
 * getters returns null when its element is absent, so each level needs a null check.
 */
package ru.cynelin.edo.documents.service.pdotpr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The operator's confirmation of the sending date (ПДО, DP_PDOTPR, root element Файл): the parts the cash desk reads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"документ"})
@XmlRootElement(name = "Файл")
public class Файл {
	@XmlElement(name = "Документ")
	protected Файл.Документ документ;
	@XmlAttribute(name = "ИдФайл")
	protected String идФайл;

	public Файл.Документ getДокумент() {
		return документ;
	}

	public String getИдФайл() {
		return идФайл;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"сведПодтв"})
	public static class Документ {
		@XmlElement(name = "СведПодтв")
		protected Файл.Документ.СведПодтв сведПодтв;

		public Файл.Документ.СведПодтв getСведПодтв() {
			return сведПодтв;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"сведОтпрФайл"})
		public static class СведПодтв {
			@XmlElement(name = "СведОтпрФайл")
			protected Файл.Документ.СведПодтв.СведОтпрФайл сведОтпрФайл;

			public Файл.Документ.СведПодтв.СведОтпрФайл getСведОтпрФайл() {
				return сведОтпрФайл;
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {"эЦППолФайл"})
			public static class СведОтпрФайл {
				@XmlElement(name = "ЭЦППолФайл")
				protected List<String> эЦППолФайл;
				@XmlAttribute(name = "ИмяПостФайла")
				protected String имяПостФайла;

				// Returns the live list, created empty on the first call when no ЭЦППолФайл
				// element was read. Each repeated element becomes one string in document order, so
				// two such elements give a list of size 2.
				public List<String> getЭЦППолФайл() {
					if (эЦППолФайл == null) {
						эЦППолФайл = new ArrayList<>();
					}
					return эЦППолФайл;
				}
			}
		}
	}
}
