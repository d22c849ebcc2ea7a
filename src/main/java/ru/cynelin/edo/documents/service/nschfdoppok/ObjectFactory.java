/*
 * Offers one plain no-argument creator for each class of the tree. These cover the root Файл, the
 * СвУчДокОбор branch, the ИнфПок branch down to РабОргПок, the signer with its ЮЛ part, and the
 * shared СвИПТип and ФИОТип.
 */
package ru.cynelin.edo.documents.service.nschfdoppok;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the parts of the buyer's title.
 */
@XmlRegistry
public class ObjectFactory {

	public Файл createФайл() {
		return new Файл();
	}

	public Файл.СвУчДокОбор createФайлСвУчДокОбор() {
		return new Файл.СвУчДокОбор();
	}

	public Файл.СвУчДокОбор.СвОЭДОтпр createФайлСвУчДокОборСвОЭДОтпр() {
		return new Файл.СвУчДокОбор.СвОЭДОтпр();
	}

	public Файл.ИнфПок createФайлИнфПок() {
		return new Файл.ИнфПок();
	}

	public Файл.ИнфПок.ИдИнфПрод createФайлИнфПокИдИнфПрод() {
		return new Файл.ИнфПок.ИдИнфПрод();
	}

	public Файл.ИнфПок.СодФХЖ4 createФайлИнфПокСодФХЖ4() {
		return new Файл.ИнфПок.СодФХЖ4();
	}

	public Файл.ИнфПок.СодФХЖ4.СвПрин createФайлИнфПокСодФХЖ4СвПрин() {
		return new Файл.ИнфПок.СодФХЖ4.СвПрин();
	}

	public Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин createФайлИнфПокСодФХЖ4СвПринСвЛицПрин() {
		return new Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин();
	}

	/**
	 * This is the deepest creator: РабОргПок sits five levels below the root, through ИнфПок,
	 * СодФХЖ4, СвПрин and СвЛицПрин.
	 */
	public Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин.РабОргПок createФайлИнфПокСодФХЖ4СвПринСвЛицПринРабОргПок() {
		return new Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин.РабОргПок();
	}

	public Файл.ИнфПок.Подписант createФайлИнфПокПодписант() {
		return new Файл.ИнфПок.Подписант();
	}

	public Файл.ИнфПок.Подписант.ЮЛ createФайлИнфПокПодписантЮЛ() {
		return new Файл.ИнфПок.Подписант.ЮЛ();
	}

	public СвИПТип createСвИПТип() {
		return new СвИПТип();
	}

	public ФИОТип createФИОТип() {
		return new ФИОТип();
	}
}
