/*
 * Builds the receive notice as a tree to marshal under a Файл root that carries file id and
 * version attributes. Документ holds four children in the fixed order УчастЭДО, СвИзвПолуч,
 * ОтпрДок, Подписант. Every nested class has setters only, so the tree is assembled by creating
 * parts, setting them into their parents and marshalling the root. Parts that are never attached
 * are not written.
 */
package ru.cynelin.edo.documents.service.izvpol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The receive notice (ИзвПол, FNS format DP_IZVPOL 1.02) the buyer sends for a received document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"документ"})
@XmlRootElement(name = "Файл")
public class Файл {
	@XmlElement(name = "Документ")
	protected Файл.Документ документ;
	// The class supplies no values for the root attributes, so a caller must set ИдФайл, ВерсПрог
	// and ВерсФорм, or they are left out.
	@XmlAttribute(name = "ИдФайл")
	protected String идФайл;
	@XmlAttribute(name = "ВерсПрог")
	protected String версПрог;
	@XmlAttribute(name = "ВерсФорм")
	protected String версФорм;

	public void setДокумент(Файл.Документ value) {
		this.документ = value;
	}

	public void setИдФайл(String value) {
		this.идФайл = value;
	}

	public void setВерсПрог(String value) {
		this.версПрог = value;
	}

	public void setВерсФорм(String value) {
		this.версФорм = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"участЭДО", "свИзвПолуч", "отпрДок", "подписант"})
	public static class Документ {
		@XmlElement(name = "УчастЭДО")
		protected Файл.Документ.УчастЭДО участЭДО;
		@XmlElement(name = "СвИзвПолуч")
		protected Файл.Документ.СвИзвПолуч свИзвПолуч;
		@XmlElement(name = "ОтпрДок")
		protected Файл.Документ.ОтпрДок отпрДок;
		@XmlElement(name = "Подписант")
		protected Файл.Документ.Подписант подписант;
		// КНД is an attribute of Документ, not of the root, and it is written only when set.
		@XmlAttribute(name = "КНД")
		protected String кнд;

		public void setУчастЭДО(Файл.Документ.УчастЭДО value) {
			this.участЭДО = value;
		}

		public void setСвИзвПолуч(Файл.Документ.СвИзвПолуч value) {
			this.свИзвПолуч = value;
		}

		public void setОтпрДок(Файл.Документ.ОтпрДок value) {
			this.отпрДок = value;
		}

		public void setПодписант(Файл.Документ.Подписант value) {
			this.подписант = value;
		}

		public void setКНД(String value) {
			this.кнд = value;
		}

		// УчастЭДО and ОтпрДок have the same shape: a ЮЛ or an ИП child plus ИдУчастЭДО. If both
		// children are set, both are written.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"юл", "ип"})
		public static class УчастЭДО {
			@XmlElement(name = "ЮЛ")
			protected ЮЛТип юл;
			@XmlElement(name = "ИП")
			protected ФЛТип ип;
			@XmlAttribute(name = "ИдУчастЭДО")
			protected String идУчастЭДО;

			public void setЮЛ(ЮЛТип value) {
				this.юл = value;
			}

			public void setИП(ФЛТип value) {
				this.ип = value;
			}

			public void setИдУчастЭДО(String value) {
				this.идУчастЭДО = value;
			}
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"сведПолФайл"})
		public static class СвИзвПолуч {
			@XmlElement(name = "СведПолФайл")
			protected Файл.Документ.СвИзвПолуч.СведПолФайл сведПолФайл;
			// Date and time are separate string attributes, and no formatting happens here, so the
			// caller's strings are written unchanged.
			@XmlAttribute(name = "ДатаПол")
			protected String датаПол;
			@XmlAttribute(name = "ВремяПол")
			protected String времяПол;

			public void setСведПолФайл(Файл.Документ.СвИзвПолуч.СведПолФайл value) {
				this.сведПолФайл = value;
			}

			public void setДатаПол(String value) {
				this.датаПол = value;
			}

			public void setВремяПол(String value) {
				this.времяПол = value;
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {"эЦППолФайл"})
			public static class СведПолФайл {
				// Each string in the list becomes its own ЭЦППолФайл element, in list order.
				@XmlElement(name = "ЭЦППолФайл")
				protected List<String> эЦППолФайл;
				@XmlAttribute(name = "ИмяПостФайла")
				protected String имяПостФайла;

				// The list is created on the first call and returned live, and since there is no
				// setter, callers add strings to it. An empty list writes no ЭЦППолФайл element.
				public List<String> getЭЦППолФайл() {
					if (эЦППолФайл == null) {
						эЦППолФайл = new ArrayList<>();
					}
					return эЦППолФайл;
				}

				public void setИмяПостФайла(String value) {
					this.имяПостФайла = value;
				}
			}
		}

		// This class has the same layout as УчастЭДО but is a separate type, so an object built
		// for one cannot be passed to the other's setter. The ЮЛТип and ФЛТип parts can be reused
		// in both.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"юл", "ип"})
		public static class ОтпрДок {
			@XmlElement(name = "ЮЛ")
			protected ЮЛТип юл;
			@XmlElement(name = "ИП")
			protected ФЛТип ип;
			@XmlAttribute(name = "ИдУчастЭДО")
			protected String идУчастЭДО;

			public void setЮЛ(ЮЛТип value) {
				this.юл = value;
			}

			public void setИП(ФЛТип value) {
				this.ип = value;
			}

			public void setИдУчастЭДО(String value) {
				this.идУчастЭДО = value;
			}
		}

		// Holds the signer: a nested ФИО element plus a Должность attribute, each optional at the
		// Java level.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"фио"})
		public static class Подписант {
			@XmlElement(name = "ФИО")
			protected ФИОТип фио;
			@XmlAttribute(name = "Должность")
			protected String должность;

			public void setФИО(ФИОТип value) {
				this.фио = value;
			}

			public void setДолжность(String value) {
				this.должность = value;
			}
		}
	}
}
