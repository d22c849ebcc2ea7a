/*
 * Maps one position of a fix-barcode act: its identity, an Inform2RegId reference string and any
 * number of MarkInfo groups, each an AMCforDocType list of codes. propOrder fixes that element
 * sequence.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActFixBarCodePositionType", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", propOrder = {"identity",
		"inform2RegId", "markInfo",})
public class ActFixBarCodePositionType {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", required = true)
	protected String identity;

	@XmlElement(name = "Inform2RegId", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", required = true)
	protected String inform2RegId;

	@XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
	protected List<AMCforDocType> markInfo;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String value) {
		this.identity = value;
	}

	public String getInform2RegId() {
		return inform2RegId;
	}

	public void setInform2RegId(String value) {
		this.inform2RegId = value;
	}

	// Never null: returns the live list created on first call, so MarkInfo groups are added here.
	// An empty list writes no MarkInfo element.
	public List<AMCforDocType> getMarkInfo() {
		if (markInfo == null) {
			markInfo = new ArrayList<AMCforDocType>();
		}
		return this.markInfo;
	}

}
