package ru.vallera.pos.egais.cheque;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the cheque classes of this package (JAXB registry).
 */
@XmlRegistry
public class ObjectFactory {

	public Cheque createCheque() {
		return new Cheque();
	}

	public Bottle createBottle() {
		return new Bottle();
	}
}
