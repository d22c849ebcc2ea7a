/*
 * Maps one SETTINGS record to a SettingsParsed holding a key and a value, both read as strings
 * from the record's field map. The constructor ties the inherited AtolParser to the SETTINGS data
 * type, and each newInstance call creates a fresh result with no state kept between records.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.SettingsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.SettingsParsed;

/**
 * Парсер для разбора настроечных параметров
 *
 * @see DataType#SETTINGS
 */
public class SettingsParser extends AtolParser<SettingsParsed> {

	public SettingsParser() {
		super(DataType.SETTINGS);
	}

	@Override
	SettingsParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		SettingsParsed result = new SettingsParsed();
		// Настройка
		result.setKey(getString(values, SettingsDataField.KEY));    //Ключ
		result.setValue(getString(values, SettingsDataField.VALUE));//Значение

		return result;
	}
	
}
