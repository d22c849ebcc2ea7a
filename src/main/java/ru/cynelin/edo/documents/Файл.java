/*
 * Reads an incoming transfer document after JAXB unmarshalling fills the protected fields
 * directly, so the classes expose only getters. Data runs from the root through СвУчДокОбор, which
 * carries ИдОтпр, ИдПол and СвОЭДОтпр, and through Документ, which holds the header СвСчФакт and
 * the table ТаблСчФакт down to each item's identification codes. Getters for single children
 * return null when the element is absent, while each list getter returns a live list that is never
 * null. Dates, times and codes stay raw text; only КолТов and СтТовУчНал are parsed, into
 * BigDecimal.
 */
package ru.cynelin.edo.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The supplier's invoice and transfer document (УПД, FNS format 5.01, root element Файл): the parts the cash desk reads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"свУчДокОбор", "документ"})
@XmlRootElement(name = "Файл")
public class Файл {
	@XmlElement(name = "СвУчДокОбор")
	protected Файл.СвУчДокОбор свУчДокОбор;
	@XmlElement(name = "Документ")
	protected Файл.Документ документ;
	@XmlAttribute(name = "ИдФайл")
	protected String идФайл;

	public Файл.СвУчДокОбор getСвУчДокОбор() {
		return свУчДокОбор;
	}

	public Файл.Документ getДокумент() {
		return документ;
	}

	public String getИдФайл() {
		return идФайл;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"свОЭДОтпр"})
	public static class СвУчДокОбор implements EdoFile.DocFlowParticipants {
		@XmlElement(name = "СвОЭДОтпр")
		protected Файл.СвУчДокОбор.СвОЭДОтпр свОЭДОтпр;
		@XmlAttribute(name = "ИдОтпр")
		protected String идОтпр;
		@XmlAttribute(name = "ИдПол")
		protected String идПол;

		@Override
		public Файл.СвУчДокОбор.СвОЭДОтпр getСвОЭДОтпр() {
			return свОЭДОтпр;
		}

		@Override
		public String getИдОтпр() {
			return идОтпр;
		}

		public String getИдПол() {
			return идПол;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class СвОЭДОтпр implements EdoFile.Operator {
			@XmlAttribute(name = "НаимОрг")
			protected String наимОрг;
			@XmlAttribute(name = "ИдЭДО")
			protected String идЭДО;

			public String getНаимОрг() {
				return наимОрг;
			}

			@Override
			public String getИдЭДО() {
				return идЭДО;
			}
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"свСчФакт", "таблСчФакт"})
	public static class Документ {
		@XmlElement(name = "СвСчФакт")
		protected Файл.Документ.СвСчФакт свСчФакт;
		@XmlElement(name = "ТаблСчФакт")
		protected Файл.Документ.ТаблСчФакт таблСчФакт;
		// The four attributes of Документ are kept exactly as written in the file, with no parsing
		// of the date and time texts.
		@XmlAttribute(name = "Функция")
		protected String функция;
		@XmlAttribute(name = "ДатаИнфПр")
		protected String датаИнфПр;
		@XmlAttribute(name = "ВремИнфПр")
		protected String времИнфПр;
		@XmlAttribute(name = "НаимДокОпр")
		protected String наимДокОпр;

		public Файл.Документ.СвСчФакт getСвСчФакт() {
			return свСчФакт;
		}

		public Файл.Документ.ТаблСчФакт getТаблСчФакт() {
			return таблСчФакт;
		}

		public String getФункция() {
			return функция;
		}

		public String getДатаИнфПр() {
			return датаИнфПр;
		}

		public String getВремИнфПр() {
			return времИнфПр;
		}

		public String getНаимДокОпр() {
			return наимДокОпр;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"свПрод"})
		public static class СвСчФакт {
			// Several СвПрод elements may occur, and each becomes one entry in document order.
			@XmlElement(name = "СвПрод")
			protected List<ParticipantType> свПрод;
			@XmlAttribute(name = "НомерСчФ")
			protected String номерСчФ;
			@XmlAttribute(name = "ДатаСчФ")
			protected String датаСчФ;

			// Creates the list empty when no СвПрод element was read, so callers can iterate
			// without a null check; changes to the returned list change this object.
			public List<ParticipantType> getСвПрод() {
				if (свПрод == null) {
					свПрод = new ArrayList<>();
				}
				return свПрод;
			}

			public String getНомерСчФ() {
				return номерСчФ;
			}

			public String getДатаСчФ() {
				return датаСчФ;
			}
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"сведТов"})
		public static class ТаблСчФакт {
			// One entry per item row, in the order the rows appear in the file.
			@XmlElement(name = "СведТов")
			protected List<Файл.Документ.ТаблСчФакт.СведТов> сведТов;

			public List<Файл.Документ.ТаблСчФакт.СведТов> getСведТов() {
				if (сведТов == null) {
					сведТов = new ArrayList<>();
				}
				return сведТов;
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {"допСведТов", "инфПолФХЖ2"})
			public static class СведТов {
				@XmlElement(name = "ДопСведТов")
				protected Файл.Документ.ТаблСчФакт.СведТов.ДопСведТов допСведТов;
				@XmlElement(name = "ИнфПолФХЖ2")
				protected List<ТекстИнфТип> инфПолФХЖ2;
				@XmlAttribute(name = "НаимТов")
				protected String наимТов;
				// КолТов and СтТовУчНал are parsed by JAXB from decimal text into BigDecimal,
				// which keeps the scale written in the file, so "2.000" has scale 3 while "2" has
				// scale 0; either field is null when its attribute is absent.
				@XmlAttribute(name = "КолТов")
				protected java.math.BigDecimal колТов;
				@XmlAttribute(name = "НалСт")
				protected String налСт;
				@XmlAttribute(name = "СтТовУчНал")
				protected java.math.BigDecimal стТовУчНал;

				public Файл.Документ.ТаблСчФакт.СведТов.ДопСведТов getДопСведТов() {
					return допСведТов;
				}

				// Each ИнфПолФХЖ2 element becomes one ТекстИнфТип whose value getЗначен returns;
				// an item without such elements gives an empty list.
				public List<ТекстИнфТип> getИнфПолФХЖ2() {
					if (инфПолФХЖ2 == null) {
						инфПолФХЖ2 = new ArrayList<>();
					}
					return инфПолФХЖ2;
				}

				public String getНаимТов() {
					return наимТов;
				}

				public java.math.BigDecimal getКолТов() {
					return колТов;
				}

				public String getНалСт() {
					return налСт;
				}

				public java.math.BigDecimal getСтТовУчНал() {
					return стТовУчНал;
				}

				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = {"номСредИдентТов"})
				public static class ДопСведТов {
					@XmlElement(name = "НомСредИдентТов")
					protected List<Файл.Документ.ТаблСчФакт.СведТов.ДопСведТов.НомСредИдентТов> номСредИдентТов;

					public List<Файл.Документ.ТаблСчФакт.СведТов.ДопСведТов.НомСредИдентТов> getНомСредИдентТов() {
						if (номСредИдентТов == null) {
							номСредИдентТов = new ArrayList<>();
						}
						return номСредИдентТов;
					}

					@XmlAccessorType(XmlAccessType.FIELD)
					@XmlType(name = "", propOrder = {"киз", "номУпак"})
					public static class НомСредИдентТов {
						@XmlElement(name = "КИЗ")
						protected List<String> киз;
						@XmlElement(name = "НомУпак")
						protected List<String> номУпак;
						@XmlAttribute(name = "ИдентТрансУпак")
						protected String идентТрансУпак;

						public List<String> getКИЗ() {
							if (киз == null) {
								киз = new ArrayList<>();
							}
							return киз;
						}

						public List<String> getНомУпак() {
							if (номУпак == null) {
								номУпак = new ArrayList<>();
							}
							return номУпак;
						}

						public String getИдентТрансУпак() {
							return идентТрансУпак;
						}
					}
				}
			}
		}
	}
}
