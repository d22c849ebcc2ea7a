/*
 * Lists the eight write-off reasons of the first ActWriteOff format. It shares the XML name
 * TypeWriteOff with the v2 enum but lives in another namespace, and it lacks two of the v2 values.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TypeWriteOff (http://fsrar.ru/WEGAIS/ActWriteOff).
 */
@XmlType(name = "TypeWriteOff", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff")
@XmlEnum
public enum TypeWriteOff2 {

	@XmlEnumValue("Пересортица")
	ПЕРЕСОРТИЦА("Пересортица"),
	@XmlEnumValue("Недостача")
	НЕДОСТАЧА("Недостача"),
	@XmlEnumValue("Уценка")
	УЦЕНКА("Уценка"),
	@XmlEnumValue("Порча")
	ПОРЧА("Порча"),
	@XmlEnumValue("Потери")
	ПОТЕРИ("Потери"),
	@XmlEnumValue("Проверки")
	ПРОВЕРКИ("Проверки"),
	@XmlEnumValue("Арест")
	АРЕСТ("Арест"),
	@XmlEnumValue("Реализация")
	РЕАЛИЗАЦИЯ("Реализация");

	private final String value;

	TypeWriteOff2(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matching is exact, so a v2-only text such as "Производственные потери" makes this method
	 * throw IllegalArgumentException.
	 */
	public static TypeWriteOff2 fromValue(String v) {
		for (TypeWriteOff2 c : TypeWriteOff2.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
