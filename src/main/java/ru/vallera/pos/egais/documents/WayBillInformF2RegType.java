/*
 * Represents a TTNInformF2Reg waybill registration reply: a Header naming the waybill and its
 * parties, and a Content list of InformF2PositionType positions. Unlike in TransferToShopType, the
 * header and content start null and are attached with setters, while the position list is created
 * lazily. JAXB fills all three levels through their fields when unmarshaling.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for WayBillInformF2RegType (http://fsrar.ru/WEGAIS/TTNInformF2Reg): the registration of a waybill: form 2 ids of its positions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillInformF2RegType", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", propOrder = {"header", "content"})
public class WayBillInformF2RegType {

	// The header is null until setHeader or unmarshaling supplies it. getHeader() does not create
	// one, so callers must check for null.
	@XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
	protected WayBillInformF2RegType.Header header;

	@XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
	protected WayBillInformF2RegType.Content content;

	public WayBillInformF2RegType.Header getHeader() {
		return header;
	}

	public void setHeader(WayBillInformF2RegType.Header value) {
		this.header = value;
	}

	public WayBillInformF2RegType.Content getContent() {
		return content;
	}

	public void setContent(WayBillInformF2RegType.Content value) {
		this.content = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"identity", "wBRegId", "eGAISFixNumber", "eGAISFixDate", "wbnumber", "wBDate", "shipper", "consignee"})
	public static class Header {

		// Identity, EGAISFixNumber and EGAISFixDate are optional and may stay null, while the
		// other header elements are marked required.
		@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
		protected String identity;

		@XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
		protected String wBRegId;

		@XmlElement(name = "EGAISFixNumber", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
		protected String eGAISFixNumber;

		// Declared with the xs:date schema type, like WBDate below. This one is optional and stays
		// null when the reply has no fix date.
		@XmlElement(name = "EGAISFixDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
		@XmlSchemaType(name = "date")
		protected XMLGregorianCalendar eGAISFixDate;

		// The field is lowercase wbnumber, while the element and the accessors use WBNUMBER.
		// propOrder refers to the field name, so renaming the field without updating propOrder
		// makes JAXBContext creation fail.
		@XmlElement(name = "WBNUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
		protected String wbnumber;

		@XmlElement(name = "WBDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
		@XmlSchemaType(name = "date")
		protected XMLGregorianCalendar wBDate;

		// Shipper and consignee both use OrgInfoRusV2 here, whereas WayBillTypeV2 types its
		// consignee as OrgInfoV2.
		@XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
		protected OrgInfoRusV2 shipper;

		@XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
		protected OrgInfoRusV2 consignee;

		public String getIdentity() {
			return identity;
		}

		public void setIdentity(String value) {
			this.identity = value;
		}

		public String getWBRegId() {
			return wBRegId;
		}

		public void setWBRegId(String value) {
			this.wBRegId = value;
		}

		public String getEGAISFixNumber() {
			return eGAISFixNumber;
		}

		public void setEGAISFixNumber(String value) {
			this.eGAISFixNumber = value;
		}

		public XMLGregorianCalendar getEGAISFixDate() {
			return eGAISFixDate;
		}

		public void setEGAISFixDate(XMLGregorianCalendar value) {
			this.eGAISFixDate = value;
		}

		public String getWBNUMBER() {
			return wbnumber;
		}

		public void setWBNUMBER(String value) {
			this.wbnumber = value;
		}

		public XMLGregorianCalendar getWBDate() {
			return wBDate;
		}

		public void setWBDate(XMLGregorianCalendar value) {
			this.wBDate = value;
		}

		public OrgInfoRusV2 getShipper() {
			return shipper;
		}

		public void setShipper(OrgInfoRusV2 value) {
			this.shipper = value;
		}

		public OrgInfoRusV2 getConsignee() {
			return consignee;
		}

		public void setConsignee(OrgInfoRusV2 value) {
			this.consignee = value;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"position"})
	public static class Content {

		@XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", required = true)
		protected List<InformF2PositionType> position;

		// Creates the list on the first call and returns the live list, so callers add positions
		// to it directly, since there is no setter. An unmarshaled reply with no Position elements
		// yields an empty list here rather than null.
		public List<InformF2PositionType> getPosition() {
			if (position == null) {
				position = new ArrayList<>();
			}
			return position;
		}
	}
}
