package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FormatType: the waybill format a participant uses (InfoVersionTTN).
 *
 * <pre>
 * &lt;simpleType name="FormatType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="WayBill"/>
 *     &lt;enumeration value="WayBill_v2"/>
 *     &lt;enumeration value="WayBill_v3"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "FormatType", namespace = "http://fsrar.ru/WEGAIS/InfoVersionTTN")
@XmlEnum
public enum FormatType {

	@XmlEnumValue("WayBill")
	WAY_BILL("WayBill"),
	@XmlEnumValue("WayBill_v2")
	WAY_BILL_V_2("WayBill_v2"),
	@XmlEnumValue("WayBill_v3")
	WAY_BILL_V_3("WayBill_v3");

	private final String value;

	FormatType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static FormatType fromValue(String v) {
		for (FormatType c : FormatType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
