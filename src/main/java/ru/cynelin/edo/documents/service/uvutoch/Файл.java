/*
 * Builds the clarification notice for marshalling: a caller creates each nested object, fills it
 * through setters and links it into its parent, from Файл down to Документ, which holds the
 * participant, the notice details and the signer. JAXB reads the protected fields directly and
 * writes child elements in the order each propOrder gives, whatever order the setters were called
 * in. All values are plain strings, so dates, times and codes must already be in their final text
 * form, since nothing here checks or formats them.
 */
package ru.cynelin.edo.documents.service.uvutoch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The clarification notice (УвУточ, FNS format DP_UVUTOCH 1.02) the buyer sends to ask the seller to correct a document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"документ"})
@XmlRootElement(name = "Файл")
public class Файл {
	@XmlElement(name = "Документ")
	protected Файл.Документ документ;
	// ИдФайл, ВерсПрог and ВерсФорм become attributes of the root element, each written only when
	// set.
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
	@XmlType(name = "", propOrder = {"участЭДО", "свУведУточ", "подписант"})
	public static class Документ {
		@XmlElement(name = "УчастЭДО")
		protected СвУчастЭДО участЭДО;
		@XmlElement(name = "СвУведУточ")
		protected Файл.Документ.СвУведУточ свУведУточ;
		@XmlElement(name = "Подписант")
		protected Файл.Документ.Подписант подписант;
		@XmlAttribute(name = "КНД")
		protected String кнд;

		public void setУчастЭДО(СвУчастЭДО value) {
			this.участЭДО = value;
		}

		public void setСвУведУточ(Файл.Документ.СвУведУточ value) {
			this.свУведУточ = value;
		}

		public void setПодписант(Файл.Документ.Подписант value) {
			this.подписант = value;
		}

		public void setКНД(String value) {
			this.кнд = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"сведПолФайл", "данПолучДок"})
		public static class СвУведУточ {
			@XmlElement(name = "СведПолФайл")
			protected Файл.Документ.СвУведУточ.СведПолФайл сведПолФайл;
			@XmlElement(name = "ДанПолучДок")
			protected Файл.Документ.СвУведУточ.ДанПолучДок данПолучДок;
			// The date and the time of receipt are stored as separate text attributes exactly as
			// given.
			@XmlAttribute(name = "ДатаПол")
			protected String датаПол;
			@XmlAttribute(name = "ВремяПол")
			protected String времяПол;

			public void setСведПолФайл(Файл.Документ.СвУведУточ.СведПолФайл value) {
				this.сведПолФайл = value;
			}

			public void setДанПолучДок(Файл.Документ.СвУведУточ.ДанПолучДок value) {
				this.данПолучДок = value;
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
				// A single string here, so the notice carries at most one ЭЦППолФайл element,
				// unlike the list read in the sending date confirmation.
				@XmlElement(name = "ЭЦППолФайл")
				protected String эЦППолФайл;
				@XmlAttribute(name = "ИмяПостФайла")
				protected String имяПостФайла;

				public void setЭЦППолФайл(String value) {
					this.эЦППолФайл = value;
				}

				public void setИмяПостФайла(String value) {
					this.имяПостФайла = value;
				}
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class ДанПолучДок {
				@XmlAttribute(name = "НаимДок")
				protected String наимДок;
				@XmlAttribute(name = "НомСФ")
				protected String номСФ;
				@XmlAttribute(name = "ДатаСФ")
				protected String датаСФ;

				public void setНаимДок(String value) {
					this.наимДок = value;
				}

				public void setНомСФ(String value) {
					this.номСФ = value;
				}

				public void setДатаСФ(String value) {
					this.датаСФ = value;
				}
			}
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"фио"})
		public static class Подписант {
			// Reuses this package's ФИОТип, so the signer's name is written the same way as an
			// individual participant's.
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
