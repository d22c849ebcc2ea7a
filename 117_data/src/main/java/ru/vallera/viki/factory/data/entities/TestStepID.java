/*
 * Test stages of device release with their display titles; their declaration order fixes the order
 * of a Product's test step map.
 */
package ru.vallera.viki.factory.data.entities;

import java.util.Optional;
import java.util.stream.Stream;

public enum TestStepID {
	DIAG_TEST("Диагностический тест"),
	BIOS("Загрузка прошивки"),
	AUTHORIZATION("Авторизация устройства"),
	WIFI("Проверка WiFi модуля"),
	SETTING_PARAMETERS("Установка параметров"),
	CYNELIN_KEY("Загрузка Дримкас ключа"),
	CUTTER("Калибровка отрезчика"),
	READING_FIELD_VALUES("Чтение параметров"),
	PRINTER_TEST("Тестовая печать");

	private final String title;

	TestStepID(String title) {
		this.title = title;
	}

	public static Optional<TestStepID> getByID(final String id){
		// Matches the constant name ignoring case, e.g. "wifi" gives WIFI; a null or unknown id
		// gives an empty Optional.
		return Stream.of(values()).filter(testStepID -> testStepID.name().equalsIgnoreCase(id)).findFirst();
	}

	public String getTitle() {
		return title;
	}
}
