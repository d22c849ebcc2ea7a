/*
 * Builds the buyer's title as a JAXB tree for marshalling under a Файл root with two branches in
 * fixed order. СвУчДокОбор holds ИдОтпр, ИдПол and a СвОЭДОтпр child. ИнфПок holds ИдИнфПрод,
 * СодФХЖ4 and a list of Подписант. Apart from the two list getters and getДатаИнфПок, every member
 * is a setter, so a caller creates each part, fills it, sets it into its parent and marshals the
 * root; anything left null is skipped.
 */
package ru.cynelin.edo.documents.service.nschfdoppok;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The buyer's title of the invoice and transfer document (FNS format ON_NSCHFDOPPOK 5.01): acceptance of the goods.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"свУчДокОбор", "инфПок"})
@XmlRootElement(name = "Файл")
public class Файл {
	// The two branches are written in this order because of propOrder, whichever setter ran first.
	@XmlElement(name = "СвУчДокОбор")
	protected Файл.СвУчДокОбор свУчДокОбор;
	@XmlElement(name = "ИнфПок")
	protected Файл.ИнфПок инфПок;
	// Both root attributes are null by default, so without setИдФайл and setВерсФорм the root is
	// written with neither.
	@XmlAttribute(name = "ИдФайл")
	protected String идФайл;
	@XmlAttribute(name = "ВерсФорм")
	protected String версФорм;

	public void setСвУчДокОбор(Файл.СвУчДокОбор value) {
		this.свУчДокОбор = value;
	}

	public void setИнфПок(Файл.ИнфПок value) {
		this.инфПок = value;
	}

	public void setИдФайл(String value) {
		this.идФайл = value;
	}

	public void setВерсФорм(String value) {
		this.версФорм = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"свОЭДОтпр"})
	public static class СвУчДокОбор {
		@XmlElement(name = "СвОЭДОтпр")
		protected Файл.СвУчДокОбор.СвОЭДОтпр свОЭДОтпр;
		// Both ids are plain attribute strings, and nothing here checks their form.
		@XmlAttribute(name = "ИдОтпр")
		protected String идОтпр;
		@XmlAttribute(name = "ИдПол")
		protected String идПол;

		public void setСвОЭДОтпр(Файл.СвУчДокОбор.СвОЭДОтпр value) {
			this.свОЭДОтпр = value;
		}

		public void setИдОтпр(String value) {
			this.идОтпр = value;
		}

		public void setИдПол(String value) {
			this.идПол = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class СвОЭДОтпр {
			@XmlAttribute(name = "НаимОрг")
			protected String наимОрг;
			@XmlAttribute(name = "ИННЮЛ")
			protected String иннюл;
			@XmlAttribute(name = "ИдЭДО")
			protected String идЭДО;

			public void setНаимОрг(String value) {
				this.наимОрг = value;
			}

			public void setИННЮЛ(String value) {
				this.иннюл = value;
			}

			public void setИдЭДО(String value) {
				this.идЭДО = value;
			}
		}
	}

	// This is the root of the second branch. propOrder writes ИдИнфПрод, then СодФХЖ4, then every
	// Подписант, while КНД and the date, time and name attributes sit on the ИнфПок element
	// itself.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"идИнфПрод", "содФХЖ4", "подписант"})
	public static class ИнфПок {
		@XmlElement(name = "ИдИнфПрод")
		protected Файл.ИнфПок.ИдИнфПрод идИнфПрод;
		@XmlElement(name = "СодФХЖ4")
		protected Файл.ИнфПок.СодФХЖ4 содФХЖ4;
		// The list has no setter, so signers are appended through getПодписант, and each becomes
		// its own Подписант element in insertion order.
		@XmlElement(name = "Подписант")
		protected List<Файл.ИнфПок.Подписант> подписант;
		@XmlAttribute(name = "КНД")
		protected String кнд;
		@XmlAttribute(name = "ДатаИнфПок")
		protected String датаИнфПок;
		@XmlAttribute(name = "ВремИнфПок")
		protected String времИнфПок;
		@XmlAttribute(name = "НаимЭконСубСост")
		protected String наимЭконСубСост;

		public void setИдИнфПрод(Файл.ИнфПок.ИдИнфПрод value) {
			this.идИнфПрод = value;
		}

		public void setСодФХЖ4(Файл.ИнфПок.СодФХЖ4 value) {
			this.содФХЖ4 = value;
		}

		// Lazily creates and returns the live list, so a caller can add several signers. With none
		// added, no Подписант element appears.
		public List<Файл.ИнфПок.Подписант> getПодписант() {
			if (подписант == null) {
				подписант = new ArrayList<>();
			}
			return подписант;
		}

		public void setКНД(String value) {
			this.кнд = value;
		}

		// This is the only getter for a plain value in this tree, and it returns the string last
		// set, or null.
		public String getДатаИнфПок() {
			return датаИнфПок;
		}

		public void setДатаИнфПок(String value) {
			this.датаИнфПок = value;
		}

		// Date and time are separate strings written unchanged, so the caller formats them
		// beforehand.
		public void setВремИнфПок(String value) {
			this.времИнфПок = value;
		}

		public void setНаимЭконСубСост(String value) {
			this.наимЭконСубСост = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"эп"})
		public static class ИдИнфПрод {
			// Each string becomes one ЭП element, in list order, and strings are added only
			// through getЭП.
			@XmlElement(name = "ЭП")
			protected List<String> эп;
			// These are three plain string attributes of ИдИнфПрод, written as given.
			@XmlAttribute(name = "ИдФайлИнфПр")
			protected String идФайлИнфПр;
			@XmlAttribute(name = "ДатаФайлИнфПр")
			protected String датаФайлИнфПр;
			@XmlAttribute(name = "ВремФайлИнфПр")
			protected String времФайлИнфПр;

			// This getter uses the same lazy list pattern as getПодписант, and an empty list
			// writes no ЭП element.
			public List<String> getЭП() {
				if (эп == null) {
					эп = new ArrayList<>();
				}
				return эп;
			}

			public void setИдФайлИнфПр(String value) {
				this.идФайлИнфПр = value;
			}

			public void setДатаФайлИнфПр(String value) {
				this.датаФайлИнфПр = value;
			}

			public void setВремФайлИнфПр(String value) {
				this.времФайлИнфПр = value;
			}
		}

		// Holds the СвПрин child and four attributes, all filled through setters. No value is
		// derived or checked here.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"свПрин"})
		public static class СодФХЖ4 {
			@XmlElement(name = "СвПрин")
			protected Файл.ИнфПок.СодФХЖ4.СвПрин свПрин;
			@XmlAttribute(name = "НаимДокОпрПр")
			protected String наимДокОпрПр;
			// Функция is free text at this level, and any string passed is written.
			@XmlAttribute(name = "Функция")
			protected String функция;
			@XmlAttribute(name = "НомСчФИнфПр")
			protected String номСчФИнфПр;
			@XmlAttribute(name = "ДатаСчФИнфПр")
			protected String датаСчФИнфПр;

			public void setСвПрин(Файл.ИнфПок.СодФХЖ4.СвПрин value) {
				this.свПрин = value;
			}

			public void setНаимДокОпрПр(String value) {
				this.наимДокОпрПр = value;
			}

			public void setФункция(String value) {
				this.функция = value;
			}

			public void setНомСчФИнфПр(String value) {
				this.номСчФИнфПр = value;
			}

			public void setДатаСчФИнфПр(String value) {
				this.датаСчФИнфПр = value;
			}

			// Carries the СвЛицПрин child plus the СодОпер and ДатаПрин attributes, the date
			// stored as a string like every date here.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {"свЛицПрин"})
			public static class СвПрин {
				@XmlElement(name = "СвЛицПрин")
				protected Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин свЛицПрин;
				@XmlAttribute(name = "СодОпер")
				protected String содОпер;
				@XmlAttribute(name = "ДатаПрин")
				protected String датаПрин;

				public void setСвЛицПрин(Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин value) {
					this.свЛицПрин = value;
				}

				public void setСодОпер(String value) {
					this.содОпер = value;
				}

				public void setДатаПрин(String value) {
					this.датаПрин = value;
				}

				// This is a wrapper whose only content is the РабОргПок child. If that child is
				// null, the СвЛицПрин element is written with no content.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = {"рабОргПок"})
				public static class СвЛицПрин {
					@XmlElement(name = "РабОргПок")
					protected Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин.РабОргПок рабОргПок;

					public void setРабОргПок(Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин.РабОргПок value) {
						this.рабОргПок = value;
					}

					// Holds a ФИО child and the Должность and ОснПолн attributes, all set through
					// setters.
					@XmlAccessorType(XmlAccessType.FIELD)
					@XmlType(name = "", propOrder = {"фио"})
					public static class РабОргПок {
						@XmlElement(name = "ФИО")
						protected ФИОТип фио;
						@XmlAttribute(name = "Должность")
						protected String должность;
						@XmlAttribute(name = "ОснПолн")
						protected String оснПолн;

						public void setФИО(ФИОТип value) {
							this.фио = value;
						}

						public void setДолжность(String value) {
							this.должность = value;
						}

						public void setОснПолн(String value) {
							this.оснПолн = value;
						}
					}
				}
			}
		}

		// Holds either a ЮЛ child, this file's own nested class, or an ИП child typed as the
		// shared СвИПТип. propOrder writes ЮЛ first if both are set.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"юл", "ип"})
		public static class Подписант {
			@XmlElement(name = "ЮЛ")
			protected Файл.ИнфПок.Подписант.ЮЛ юл;
			@XmlElement(name = "ИП")
			protected СвИПТип ип;
			// These are three attribute strings on the Подписант element. None has a default
			// value, so unset ones are omitted.
			@XmlAttribute(name = "ОблПолн")
			protected String облПолн;
			@XmlAttribute(name = "Статус")
			protected String статус;
			@XmlAttribute(name = "ОснПолн")
			protected String оснПолн;

			public void setЮЛ(Файл.ИнфПок.Подписант.ЮЛ value) {
				this.юл = value;
			}

			public void setИП(СвИПТип value) {
				this.ип = value;
			}

			public void setОблПолн(String value) {
				this.облПолн = value;
			}

			public void setСтатус(String value) {
				this.статус = value;
			}

			public void setОснПолн(String value) {
				this.оснПолн = value;
			}

			// This class differs from the izvpol ЮЛТип: it nests a ФИО element and adds Должн
			// alongside ИННЮЛ and НаимОрг.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {"фио"})
			public static class ЮЛ {
				@XmlElement(name = "ФИО")
				protected ФИОТип фио;
				@XmlAttribute(name = "ИННЮЛ")
				protected String иннюл;
				@XmlAttribute(name = "НаимОрг")
				protected String наимОрг;
				@XmlAttribute(name = "Должн")
				protected String должн;

				public void setФИО(ФИОТип value) {
					this.фио = value;
				}

				public void setИННЮЛ(String value) {
					this.иннюл = value;
				}

				public void setНаимОрг(String value) {
					this.наимОрг = value;
				}

				public void setДолжн(String value) {
					this.должн = value;
				}
			}
		}
	}
}
