package ru.vallera.pos.catalog.service.start.atolparser.types;

/**
 * Тип распарсенных данных
 *
 */
public interface ParsedDataType {
	/**
	 * Валидация полученных данных
	 */
	void validate();
}
