package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProductType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="ProductType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="АП"/>
 *     &lt;enumeration value="ССП"/>
 *     &lt;enumeration value="ССНП"/>
 *     &lt;enumeration value="Спирт"/>
 *     &lt;enumeration value="УБП"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ProductType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
@XmlEnum
public enum ProductType2 {

    АП("АП"), ССП("ССП"), ССНП("ССНП"), @XmlEnumValue("Спирт")
    СПИРТ("Спирт"), УБП("УБП");
    private final String value;

    ProductType2(String v) {
	value = v;
    }

    public String value() {
	return value;
    }

    public static ProductType2 fromValue(String v) {
	for (ProductType2 c : ProductType2.values()) {
	    // Matching is exact and case-sensitive. An unknown or null argument falls through to the
	    // exception.
	    if (c.value.equals(v)) {
		return c;
	    }
	}
	throw new IllegalArgumentException(v);
    }

}
