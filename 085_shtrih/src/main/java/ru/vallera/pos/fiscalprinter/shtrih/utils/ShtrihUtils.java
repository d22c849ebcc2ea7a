/*
 * Turns a numeric error code into a Russian message for the user. The message texts deal with
 * receipts, shifts, fiscal memory and communication ports. One static method holds the whole table
 * as a single int switch. Negative codes carry connection, port and driver texts, and positive
 * codes from 1 to 228 carry device texts. A fallback passed in by the caller covers every other
 * value. The class has no fields, so calls need no set order and share no state between threads.
 */
package ru.vallera.pos.fiscalprinter.shtrih.utils;

/**
 * A holder for one static lookup method, with no fields and no constructor. It depends on nothing
 * else in the program, so it can be called anywhere a code and a fallback text are at hand.
 */
public class ShtrihUtils {


	/**
	 * The result is found by a plain value match on shtrihErrorCode. It is a fixed Russian text
	 * for a listed code, or defaultMessage for any code that has no case. The fallback is returned
	 * exactly as passed, so a null fallback gives null for unlisted codes. Callers that show the
	 * result directly should pass a non-null fallback. For example, getErrorMessage(0, "OK")
	 * returns "OK", because 0 has no case. getErrorMessage(22, "x") returns the "shift not open"
	 * text.
	 */
	public static String getErrorMessage(int shtrihErrorCode, String defaultMessage) {
		// The fallback is stored first so that every code the switch does not match leaves it in
		// place. There is no default branch, and this assignment does that job.
		String message = defaultMessage;

		// Each case assigns one text and ends with break. Without a break, control would fall into
		// the next case and overwrite the text. For example, with the break after -19 gone, code
		// -19 would end up as the "port blocked" text of -18. A case label may not appear twice in
		// one switch. To reword a code, edit its existing case instead of adding a new one.
		switch (shtrihErrorCode) {
		// This single case joins several alternative texts into one string. The last part of that
		// string says the driver words its message by cause. Code -19 still always maps to the
		// joined string shown here, whatever the cause.
		case -19:
			message = "Ключ защиты не найден"
					+ "* Не введена лицензия"
					+ "* Лицензия не действительна"
					+ "* * – драйвер выдаёт разные сообщения в зависимости от причины ошибочной ситуации";
			break;
		case -18:
			message = "Порт блокирован";
			break;
		case -17:
			message = "Порт не открыт";
			break;
		case -16:
			message = "Не удалось подключиться к серверу";
			break;
		case -15:
			message = "Невозможно изменение скорости при работе через КУ ТРК";
			break;
		case -14:
			message = "Удаление активного логического устройства невозможно";
			break;
		case -13:
			message = "Подытог чека не изменился";
			break;
		case -12:
			message = "Не поддерживается в данной версии драйвера";
			break;
		case -11:
			message = "Ошибка протокола";
			break;
		case -10:
			message = "Неверный номер логического устройства";
			break;
		// The codes -9 down to -15 are listed in between, but codes -1, -4, -5 and -6 all return
		// the same "no connection" text. A caller that must tell them apart has to keep the
		// numeric code, because the returned text alone cannot distinguish them.
		case -9:
			message = "Параметр вне диапазона";
			break;
		case -8:
			message = "Неопознанная ошибка";
			break;
		case -7:
			message = "Неверная длина ответа";
			break;
		case -6:
			message = "Нет связи";
			break;
		case -5:
			message = "Нет связи";
			break;
		case -4:
			message = "Нет связи";
			break;
		// Codes -3 and -2 are the only texts that mention the serial port directly. One says it is
		// in use by another application, the other that it is unavailable.
		case -3:
			message = "Сом-порт занят другим приложением";
			break;
		case -2:
			message = "Сом-порт недоступен";
			break;
		case -1:
			message = "Нет связи";
			break;
		// Positive codes start here. Code 0 has no case, so a zero status gets the caller's
		// fallback rather than an error text.
		case 1:
			message = "Неисправен накопитель ФП 1, ФП 2 или часы";
			break;
		case 2:
			message = "Отсутствует ФП 1";
			break;
		case 3:
			message = "Отсутствует ФП 2";
			break;
		case 4:
			message = "Некорректные параметры в команде обращения к ФП";
			break;
		case 5:
			message = "Нет запрошенных данных";
			break;
		case 6:
			message = "ФП в режиме вывода данных";
			break;
		case 7:
			message = "Некорректные параметры в команде для данной реализации ФП";
			break;
		case 8:
			message = "Команда не поддерживается в данной реализации ФП";
			break;
		case 9:
			message = "Некорректная длина команды";
			break;
		case 10:
			message = "Формат данных не BCD";
			break;
		case 11:
			message = "Неисправна ячейка памяти ФП при записи итога";
			break;
		// Codes 12 and 18 return the same "serial number already entered" text, so, like the
		// connection codes, the text alone does not identify the code.
		case 12:
			message = "Заводской номер уже введен";
			break;
		case 13:
			message = "Переполнение суммы итогов смен";
			break;
		// Codes 14, 15 and 16 have no case and return the fallback. The table jumps from 13
		// straight to 17.
		case 17:
			message = "Не введена лицензия";
			break;
		case 18:
			message = "Заводской номер уже введен";
			break;
		case 19:
			message = "Текущая дата меньше даты последней записи в ФП";
			break;
		case 20:
			message = "Область сменных итогов ФП переполнена";
			break;
		case 21:
			message = "Смена уже открыта";
			break;
		case 22:
			message = "Смена не открыта";
			break;
		// Five stacked labels share one assignment, so 128, 129, 130, 131 and 132 all give the
		// same "cash overflow" text. To give one of them its own text, remove that label from this
		// group before adding a new case. Otherwise the duplicate label will not compile.
		case 23:
			message = "Номер первой смены больше номера последней смены";
			break;
		case 24:
			message = "Дата первой смены больше даты последней смены";
			// Codes 133 and 134 share one text, in the same way as the group above.
			break;
		case 25:
			message = "Нет данных в ФП";
			break;
		case 26:
			message = "Область перерегистраций в ФП переполнена";
			break;
		case 27:
			message = "Заводской номер не введен";
			break;
		case 28:
			message = "В заданном диапазоне есть поврежденная запись";
			break;
		case 29:
			// This text reports that memory was restored successfully, yet it comes back through
			// the same path as every error text. Any caller that treats a non-empty result as a
			// failure will treat this code as one too.
			message = "Повреждена последняя запись сменных итогов";
			break;
		case 30:
			// Some texts, such as this one and 192, are instructions to the operator rather than
			// descriptions of a fault. Shown as-is, they tell the user what to do next.
			message = "Запись фискализации (перерегистрации ККТ) в накопителе не найдена";
			break;
		case 31:
			message = "Отсутствует память регистров";
			break;
		// Codes 151 to 154 have no case and return the fallback.
		case 32:
			message = "Переполнение денежного регистра при добавлении";
			break;
		case 33:
			message = "Вычитаемая сумма больше содержимого денежного регистра";
			// Code 159 is not listed, so it returns the fallback. The group of texts marked with
			// the ЭКЛЗ prefix that starts here runs, with gaps, up to about 205.
			break;
		case 34:
			message = "Неверная дата";
			break;
		case 35:
			message = "Нет записи активизации";
			break;
		case 36:
			message = "Область активизаций переполнена";
			break;
		case 37:
			message = "Нет активизации с запрашиваемым номером";
			break;
		case 38:
			message = "В ККТ более 2х сбойных записей";
			// Codes 171 to 174 have no case and return the fallback.
			break;
		case 39:
			message = "Признак несовпадения КС, з/н, перерегистраций или активизаций.";
			break;
		case 40:
			// Code 179 is skipped and returns the fallback. The texts from here to 191 deal with
			// damaged or mismatched records in the storage unit and with date checks against the
			// latest record.
			message = "Технологическая метка в накопителе присутствует";
			break;
		case 41:
			message = "Технологическая метка в накопителе отсутствует, возможно накопитель пуст";
			break;
		case 42:
			message = "Фактическая емкость микросхемы накопителя не соответствует текущей версии ПО";
			break;
		case 43:
			message = "Невозможно отменить предыдущую команду";
			break;
		case 44:
			message = "Обнулённая касса (повторное гашение невозможно)";
			break;
		case 45:
			message = "Сумма чека по секции меньше суммы сторно";
			break;
		case 46:
			message = "В ККТ нет денег для выплаты";
			break;
		case 47:
			message = "Не совпадает заводской номер ККТ в оперативной памяти ФП с номером в накопителе";
			break;
		case 48:
			message = "ККТ заблокирован, ждет ввода пароля налогового инспектора";
			// The number 10 inside this text belongs to the message itself and plays no part in
			// the lookup. Only shtrihErrorCode selects the case.
			break;
		case 49:
			message = "Сигнатура емкости накопителя не соответствует текущей версии ПО";
			break;
		case 50:
			message = "Требуется выполнение общего гашения";
			break;
		case 51:
			// Codes 210, 211 and 212 are not listed. Neither is the range 214 to 223, so all of
			// them return the fallback.
			message = "Некорректные параметры в команде";
			break;
		case 52:
			message = "Нет данных";
			break;
		case 53:
			message = "Некорректный параметр при данных настройках";
			break;
		case 54:
			message = "Некорректные параметры в команде для данной реализации ФР";
			break;
		// Codes 224 to 228 form the last group, all about the banknote acceptor.
		case 55:
			message = "Команда не поддерживается в данной реализации ФР";
			break;
		case 56:
			message = "Ошибка в ПЗУ";
			break;
		case 57:
			message = "Внутренняя ошибка ПО ФР";
			break;
		case 58:
			message = "Переполнение накопления по надбавкам в смене";
			break;
		case 59:
			message = "Переполнение накопления в смене";
			break;
		case 60:
			message = "ЭКЛЗ: неверный регистрационный номер";
			break;
		case 61:
			message = "Смена не открыта – операция невозможна";
			break;
		case 62:
			message = "Переполнение накопления по секциям в смене";
			break;
		case 63:
			message = "Переполнение накопления по скидкам в смене";
			break;
		case 64:
			message = "Переполнение диапазона скидок";
			break;
		case 65:
			message = "Переполнение диапазона оплаты наличными";
			break;
		case 66:
			message = "Переполнение диапазона оплаты типом 2";
			break;
		case 67:
			message = "Переполнение диапазона оплаты типом 3";
			break;
		case 68:
			message = "Переполнение диапазона оплаты типом 4";
			break;
		case 69:
			message = "Cумма всех типов оплаты меньше итога чека";
			break;
		case 70:
			message = "Не хватает наличности в кассе";
			break;
		case 71:
			message = "Переполнение накопления по налогам в смене";
			break;
		case 72:
			message = "Переполнение итога чека";
			break;
		case 73:
			message = "Операция невозможна в открытом чеке данного типа";
			break;
		case 74:
			message = "Открыт чек - операция невозможна";
			break;
		case 75:
			message = "Буфер чека переполнен";
			break;
		case 76:
			message = "Переполнение накопления по обороту налогов в смене";
			break;
		case 77:
			message = "Вносимая безналичной оплатой сумма больше суммы чека";
			break;
		case 78:
			message = "Смена превысила 24 часа";
			break;
		case 79:
			message = "Неверный пароль";
			break;
		case 80:
			message = "Идет печать предыдущей команды";
			break;
		case 81:
			message = "Переполнение накоплений наличными в смене";
			break;
		case 82:
			message = "Переполнение накоплений по типу оплаты 2 в смене";
			break;
		case 83:
			message = "Переполнение накоплений по типу оплаты 3 в смене";
			break;
		case 84:
			message = "Переполнение накоплений по типу оплаты 4 в смене";
			break;
		case 85:
			message = "Чек закрыт – операция невозможна";
			break;
		case 86:
			message = "Нет документа для повтора";
			break;
		case 87:
			message = "ЭКЛЗ: количество закрытых смен не совпадает с ФП";
			break;
		case 88:
			message = "Ожидание команды продолжения печати";
			break;
		case 89:
			message = "Документ открыт другим оператором";
			break;
		case 90:
			message = "Скидка превышает накопления в чеке";
			break;
		case 91:
			message = "Переполнение диапазона надбавок";
			break;
		case 92:
			message = "Понижено напряжение 24В";
			break;
		case 93:
			message = "Таблица не определена";
			break;
		case 94:
			message = "Некорректная операция";
			break;
		case 95:
			message = "Отрицательный итог чека";
			break;
		case 96:
			message = "Переполнение при умножении";
			break;
		case 97:
			message = "Переполнение диапазона цены";
			break;
		case 98:
			message = "Переполнение диапазона количества";
			break;
		case 99:
			message = "Переполнение диапазона отдела";
			break;
		case 100:
			message = "ФП отсутствует";
			break;
		case 101:
			message = "Не хватает денег в секции";
			break;
		case 102:
			message = "Переполнение денег в секции";
			break;
		case 103:
			message = "Ошибка связи с ФП";
			break;
		case 104:
			message = "Не хватает денег по обороту налогов";
			break;
		case 105:
			message = "Переполнение денег по обороту налогов";
			break;
		case 106:
			message = "Ошибка питания в момент ответа по I2C";
			break;
		case 107:
			message = "Нет чековой ленты";
			break;
		case 108:
			message = "Нет контрольной ленты";
			break;
		case 109:
			message = "Не хватает денег по налогу";
			break;
		case 110:
			message = "Переполнение денег по налогу";
			break;
		case 111:
			message = "Переполнение по выплате в смене";
			break;
		case 112:
			message = "Переполнение ФП";
			break;
		case 113:
			message = "Ошибка отрезчика";
			break;
		case 114:
			message = "Команда не поддерживается в данном подрежиме";
			break;
		case 115:
			message = "Команда не поддерживается в данном режиме";
			break;
		case 116:
			message = "Ошибка ОЗУ";
			break;
		case 117:
			message = "Ошибка питания";
			break;
		case 118:
			message = "Ошибка принтера: нет импульсов с тахогенератора";
			break;
		case 119:
			message = "Ошибка лицензии";
			break;
		case 120:
			message = "Замена ПО";
			break;
		case 121:
			message = "Замена ФП";
			break;
		case 122:
			message = "Поле не редактируется";
			break;
		case 123:
			message = "Ошибка оборудования";
			break;
		case 124:
			message = "Не совпадает дата";
			break;
		case 125:
			message = "Неверный формат даты";
			break;
		case 126:
			message = "Неверное значение в поле длины";
			break;
		case 127:
			message = "Переполнение диапазона итога чека";
			break;
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
			message = "Переполнение наличности";
			break;
		case 133:
		case 134:
			message = "Переполнение по покупкам в смене";
			break;
		case 135:
			message = "Переполнение по возвратам продаж в смене";
			break;
		case 136:
			message = "Переполнение по возвратам покупок в смене";
			break;
		case 137:
			message = "Переполнение по внесению в смене";
			break;
		case 138:
			message = "Переполнение по надбавкам в чеке";
			break;
		case 139:
			message = "Переполнение по скидкам в чеке";
			break;
		case 140:
			message = "Отрицательный итог надбавки в чеке";
			break;
		case 141:
			message = "Отрицательный итог скидки в чеке";
			break;
		case 142:
			message = "Нулевой итог чека";
			break;
		case 143:
			message = "Касса не фискализирована";
			break;
		case 144:
			message = "Поле превышает размер, установленный в настройках";
			break;
		case 145:
			message = "Выход за границу поля печати при данных настройках шрифта";
			break;
		case 146:
			message = "Наложение полей";
			break;
		case 147:
			message = "Восстановление ОЗУ прошло успешно";
			break;
		case 148:
			message = "Исчерпан лимит операций в чеке";
			break;
		case 149:
			message = "Неизвестная ошибка ЭКЛЗ";
			break;
		case 150:
			message = "Выполните суточный отчет с гашением";
			break;
		case 155:
			message = "Некорректное действие";
			break;
		case 156:
			message = "Товар не найден по коду в базе товаров";
			break;
		case 157:
			message = "Неверные данные в записе о товаре в базе товаров";
			break;
		case 158:
			message = "Неверный размер файла базы или регистров товаров";
			break;
		case 160:
			message = "Ошибка связи с ЭКЛЗ";
			break;
		case 161:
			message = "ЭКЛЗ отсутствует";
			break;
		case 162:
			message = "ЭКЛЗ: Некорректный формат или параметр команды";
			break;
		case 163:
			message = "Некорректное состояние ЭКЛЗ";
			break;
		case 164:
			message = "Авария ЭКЛЗ";
			break;
		case 165:
			message = "Авария КС в составе ЭКЛЗ";
			break;
		case 166:
			message = "Исчерпан временной ресурс ЭКЛЗ";
			break;
		case 167:
			message = "ЭКЛЗ переполнена";
			break;
		case 168:
			message = "ЗКЛЗ: Неверные дата и время";
			break;
		case 169:
			message = "ЭКЛЗ: Нет запрошенных данных";
			break;
		case 170:
			message = "Переполнение ЭКЛЗ (отрицательный итог документа)";
			break;
		case 175:
			message = "Некорректные значения принятых данных от ЭКЛЗ";
			break;
		case 176:
			message = "ЭКЛЗ: Переполнение в параметре количество";
			break;
		case 177:
			message = "ЭКЛЗ: Переполнение в параметре сумма";
			break;
		case 178:
			message = "ЭКЛЗ: Уже активизирована";
			break;
		case 180:
			message = "Найденная запись фискализации (регистрации ККТ) повреждена";
			break;
		case 181:
			message = "Запись заводского номера ККТ повреждена";
			break;
		case 182:
			message = "Найденная запись активизации ЭКЛЗ повреждена";
			break;
		case 183:
			message = "Записи сменных итогов в накопителе не найдены";
			break;
		case 184:
			message = "Последняя запись сменных итогов не записана";
			break;
		case 185:
			message = "Сигнатура версии структуры данных в накопителе не совпадает с текущей версией ПО";
			break;
		case 186:
			message = "Структура накопителя повреждена";
			break;
		case 187:
			message = "Текущая дата+время меньше даты+времени последней записи активизации ЭКЛЗ";
			break;
		case 188:
			message = "Текущая дата+время меньше даты+времени последней записи фискализации (перерегистрации ККТ)";
			break;
		case 189:
			message = "Текущая дата меньше даты последней записи сменного итога";
			break;
		case 190:
			message = "Команда не поддерживается в текущем состоянии";
			break;
		case 191:
			message = "Инициализация накопителя невозможна";
			break;
		case 192:
			message = "Контроль даты и времени (подтвердите дату и время)";
			break;
		case 193:
			message = "ЭКЛЗ: суточный отчёт с гашением прервать нельзя";
			break;
		case 194:
			message = "Превышение напряжения в блоке питания";
			break;
		case 195:
			message = "Несовпадение итогов чека и ЭКЛЗ";
			break;
		case 196:
			message = "Несовпадение номеров смен";
			break;
		case 197:
			message = "Буфер подкладного документа пуст";
			break;
		case 198:
			message = "Подкладной документ отсутствует";
			break;
		case 199:
			message = "Поле не редактируется в данном режиме";
			break;
		case 200:
			message = "Отсутствуют импульсы от таходатчика";
			break;
		case 201:
			message = "Перегрев печатающей головки";
			break;
		case 202:
			message = "Температура вне условий эксплуатации";
			break;
		case 203:
			message = "Неверный подытог чека";
			break;
		case 204:
			message = "Смена в ЭКЛЗ уже закрыта";
			break;
		case 205:
			message = "Обратитесь в ЦТО: тест целостности архива ЭКЛЗ не прошел, код ошибки ЭКЛЗ можно запросить командой 10";
			break;
		case 206:
			message = "Лимит минимального свободного объема ОЗУ или ПЗУ на ККТ исчерпан";
			break;
		case 207:
			message = "Неверная дата (Часы сброшены? Установите дату!)";
			break;
		case 208:
			message = "Отчет по контрольной ленте не распечатан!";
			break;
		case 209:
			message = "Нет данных в буфере";
			break;
		case 213:
			message = "Критическая ошибка при загрузке ERRxx";
			break;
		case 224:
			message = "Ошибка связи с купюроприемником";
			break;
		case 225:
			message = "Купюроприемник занят";
			break;
		case 226:
			message = "Итог чека не соответствует итогу купюроприемника";
			break;
		case 227:
			message = "Ошибка купюроприемника";
			break;
		// Code 228 is the highest one handled. Any larger value, such as 229 or 255, returns the
		// fallback, and so does any negative value below -19.
		case 228:
			message = "Итог купюроприемника не нулевой";
			break;
		}
		// This is the only return point. Every path, listed or not, reaches it with message set
		// either to a case text or to the unchanged fallback.
		return message;
	}

}
