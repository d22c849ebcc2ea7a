/*
 * Gives JAXB and callers a no-argument construction for the notice tree: the root, Документ,
 * СвИзвПолуч with СведПолФайл, ОтпрДок, and the shared ФИОТип, ЮЛТип and ФЛТип. УчастЭДО and
 * Подписант have no creator here and are made with new.
 */
package ru.cynelin.edo.documents.service.izvpol;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the parts of the receive notice.
 */
@XmlRegistry
public class ObjectFactory {

	public Файл createФайл() {
		return new Файл();
	}

	public Файл.Документ createФайлДокумент() {
		return new Файл.Документ();
	}

	public Файл.Документ.СвИзвПолуч createФайлДокументСвИзвПолуч() {
		return new Файл.Документ.СвИзвПолуч();
	}

	public Файл.Документ.СвИзвПолуч.СведПолФайл createФайлДокументСвИзвПолучСведПолФайл() {
		return new Файл.Документ.СвИзвПолуч.СведПолФайл();
	}

	public Файл.Документ.ОтпрДок createФайлДокументОтпрДок() {
		return new Файл.Документ.ОтпрДок();
	}

	public ФИОТип createФИОТип() {
		return new ФИОТип();
	}

	public ЮЛТип createЮЛТип() {
		return new ЮЛТип();
	}

	public ФЛТип createФЛТип() {
		return new ФЛТип();
	}
}
