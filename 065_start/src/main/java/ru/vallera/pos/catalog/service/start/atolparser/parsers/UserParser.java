/*
 * Maps one ADDUSERS record to a UserParsed. The name, password, tab number and INN go into the
 * user value object returned by getUserVO, while the auth string and profile code are stored on
 * the UserParsed itself. The constructor ties the inherited AtolParser to the ADDUSERS data type.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.UserDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.UserParsed;

/**
 * Парсер для разбора пользователей
 *
 * @see DataType#ADDUSERS
 */
public class UserParser extends AtolParser<UserParsed> {

    public UserParser() {
        super(DataType.ADDUSERS);
    }

	@Override
	UserParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		UserParsed result = new UserParsed();

		// Пользователь
		result.getUserVO().setName(getName(values, UserDataField.PRINTED_NAME, UserDataField.NAME)); //Пользователь
		result.getUserVO().setPasswordUnique(getString(values, UserDataField.PASSWORD));  //Пароль пользователя
		result.setAuthString(getString(values, UserDataField.AUTH_STRING));//Строка авторизации
		result.setProfileCode(getLong(values, UserDataField.PROFILE_CODE)); //Код профиля

		//Код пользователя, используется как табельный номер
		String tabNumber = getString(values, UserDataField.CODE);

		// The user's CODE field is stored as the tab number as a string, unchanged.
		result.getUserVO().setTabNumber(tabNumber);
		result.getUserVO().setInn(getString(values, UserDataField.INN));   //ИНН

		return result;
	}
	
}
