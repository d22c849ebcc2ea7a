/*
 * Maps one ClientRef organization record to six fields that JAXB reads and writes directly, with
 * the address nested as an OrgAddressType. ClientRegId, FullName and address are marked required,
 * while ShortName, INN and KPP may be absent. The required flag only shapes a generated schema, so
 * a null field is simply left out on marshal, and nothing here checks it.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OrgInfo (http://fsrar.ru/WEGAIS/ClientRef): an organization (format 1).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfo", namespace = "http://fsrar.ru/WEGAIS/ClientRef", propOrder = {"clientRegId", "fullName", "shortName", "inn", "kpp", "address"})
public class OrgInfo {

	@XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
	protected String clientRegId;

	@XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
	protected String fullName;

	@XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
	protected String shortName;

	// The accessors for this field and for KPP are named getINN/setINN and getKPP/setKPP. JAXB
	// ignores them because binding goes through the fields.
	@XmlElement(name = "INN", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
	protected String inn;

	@XmlElement(name = "KPP", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
	protected String kpp;

	// The element name is lowercase, unlike the others, and must match the schema spelling
	// exactly.
	@XmlElement(name = "address", namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
	protected OrgAddressType address;

	public String getClientRegId() {
		return clientRegId;
	}

	public void setClientRegId(String value) {
		this.clientRegId = value;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String value) {
		this.fullName = value;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String value) {
		this.shortName = value;
	}

	public String getINN() {
		return inn;
	}

	public void setINN(String value) {
		this.inn = value;
	}

	public String getKPP() {
		return kpp;
	}

	public void setKPP(String value) {
		this.kpp = value;
	}

	public OrgAddressType getAddress() {
		return address;
	}

	public void setAddress(OrgAddressType value) {
		this.address = value;
	}
}
