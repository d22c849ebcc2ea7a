/*
 * Maps the AccountInfo root element into a small tree: ClientData carries the holder,
 * EmployeeInfoType the employee, and TaxcomId sits on the root. JAXB writes the fields directly,
 * and the class offers only getters, so callers just read the parsed values.
 */
package ru.cynelin.edo.documents.contacts.account_info;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The own account at the operator (GetMyAccountInfo reply): the participant id, the holder and the employee.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"clientData", "employeeInfo"})
@XmlRootElement(name = "AccountInfo")
public class AccountInfo {
	@XmlElement(name = "ClientData")
	protected ClientData clientData;
	@XmlElement(name = "EmployeeInfo")
	protected EmployeeInfoType employeeInfo;
	// This is an attribute of the root, not a child element, and it is null when the reply leaves
	// it out.
	@XmlAttribute(name = "TaxcomId")
	protected String taxcomId;

	public ClientData getClientData() {
		return clientData;
	}

	public EmployeeInfoType getEmployeeInfo() {
		return employeeInfo;
	}

	public String getTaxcomId() {
		return taxcomId;
	}
}
