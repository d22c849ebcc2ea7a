/*
 * Holds one registered waybill position as two strings, Identity then InformBRegId, in the waybill
 * registration namespace. JAXB reads and writes the fields directly because of field access, so
 * the getters and setters serve only application code and run no checks.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InformBPositionType (http://fsrar.ru/WEGAIS/TTNInformBReg): a position of the waybill registration (format 1).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformBPositionType", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", propOrder = {"identity", "informBRegId"})
public class InformBPositionType {

	// required = true only marks the schema. A null field is simply left out when marshalling, so
	// callers must set both values before writing.
	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
	protected String identity;

	@XmlElement(name = "InformBRegId", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
	protected String informBRegId;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String value) {
		this.identity = value;
	}

	public String getInformBRegId() {
		return informBRegId;
	}

	public void setInformBRegId(String value) {
		this.informBRegId = value;
	}
}
