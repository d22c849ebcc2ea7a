/*
 * Describes the same shape of inventory position in the F2 registration namespace: Identity,
 * InformF1RegId and a nested InformF2Type. Its XML type name equals that of InformInvPositionType,
 * but the namespace differs, so JAXB keeps the two apart. The Java name needs its suffix because
 * both classes share one package.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InformInvPositionType (http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg): a position of the inventory registration reply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformInvPositionType", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", propOrder = {"identity", "informF1RegId", "informF2"})
public class InformInvPositionType2 {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
	protected String identity;

	@XmlElement(name = "InformF1RegId", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
	protected String informF1RegId;

	// Because this field holds an InformF2Type, the form 2 data sits two elements deep: InformF2,
	// then InformF2Item inside it.
	@XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
	protected InformF2Type informF2;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String value) {
		this.identity = value;
	}

	public String getInformF1RegId() {
		return informF1RegId;
	}

	public void setInformF1RegId(String value) {
		this.informF1RegId = value;
	}

	public InformF2Type getInformF2() {
		return informF2;
	}

	public void setInformF2(InformF2Type value) {
		this.informF2 = value;
	}
}
