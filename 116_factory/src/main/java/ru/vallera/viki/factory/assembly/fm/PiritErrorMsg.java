/*
 * Turns a numeric status code into text through two separate lookup tables: one gives a short code
 * name or message, the other a more specific reason text. The two methods are static, share no
 * state and can be called in any order. Neither throws on unknown input; each falls back to a
 * fixed default string.
 */
package ru.vallera.viki.factory.assembly.fm;

public class PiritErrorMsg {
			
	/**
	 * Several codes share one text through stacked case labels. Any code not listed, including
	 * negative values, gives UNKNOWN_ERROR. The results mix upper-case constant-style names with
	 * Russian text.
	 */
	public static String getErrorMessage(int errorCode){
		switch(errorCode){
		case 0x00: return "SUCCESSFULLY_EXECUTED"; 
		case 0x01: return "ERROR_STATE_FP";
		case 0x02: return "ERROR_NUMBER_OF_FUNCTION";
		case 0x03: return "ERROR_FORMAT"; 
		case 0x04: return "ERROR_BUFFER_OVERFLOW"; 
		case 0x05: return "ERROR_TIME_OUT_SEND_DATA";
		case 0x06: return "ERROR_PASSWORD"; 
		case 0x07: return "ERROR_CRC";
		case 0x08: return "WARN_END_OF_PAPER";
		case 0x09: return "WARN_PRINTER_NOT_READY";
		case 0x0A: return "WARN_CURRENT_SHIFT_MORE_24_H";
		case 0x0B: return "WARN_DIFFERENCE_TIME_MORE_8_MIN";
		case 0x0C: return "WARN_ERROR_NEW_DATA";
		case 0x0D: return "ERROR_PASSWORD_FOR_ACCESS_TO_FISCAL_MEMORY";
		case 0x0E: return "ERROR_NEGATIVE_RESULT";
		case 0x0F: return "WARN_YOU_MAST_CLOSE_SHIFT";
		case 0x10: return "NO_REQUESTED_DATA";  
		case 0x11: return "CONTROL_TAPE_ERROR";
		case 0x12: return "Ошибка отправки данных в ОФД";
		case 0x20: return "FATAL_ERROR";
		case 0x21: return "ERROR_FREE_FISCAL_MEMORY";
		case 0x41: return "ERROR_FORMAT_EKLZ_COMMAND";
		case 0x42: return "Некорректное состояние ФН";
		case 0x43: return "Ошибка ФН";
		case 0x44: return "Ошибка криптопроцессора в составе ФН";
		case 0x45: return "Исчерпан временной ресурс использования ФН";
		case 0x46: return "ФН переполнен";
		case 0x47: return "ERROR_DATE_TIME";
		case 0x48: return "Нет запрошенных данных";
		case 0x49: return "Некорректные параметры команды";
		// Three codes, 0x4A, 0x61 and 0x62, fall through to the same message.
		case 0x4A: case 0x61: case 0x62: return "Нет ответа от ФН";
		case 0x4B: return "ERROR_EKLZ_COMMUNICATION";
		case 0x50: case 0x63: return "Превышен размер данных TLV";
		case 0x51: return "Нет транспортного соединения";
		case 0x52: return "Исчерпан ресурс криптопроцессора ФН";
		case 0x54: return "Исчерпана память хранения документов для ОФД";
		case 0x60: return "Неверное сообщение от ОФД";
		default: return "UNKNOWN_ERROR"; 
		}
	}
	
	/**
	 * The same number means something different here than in getErrorMessage. For example, 0x03
	 * gives the closed-archive text here but ERROR_FORMAT there, so the two tables are not
	 * interchangeable.
	 */
	public static String getDetailedErrorMessage(int errorCode){
		
		switch(errorCode){
		
		// Code zero has no detail and returns null, so code that prints the result has to handle
		// null.
		case 0x00: return null; 
		case 0x01: return "Не была вызвана функция \"Начало работы\""; 
		case 0x02: return "Нефискальный режим"; 
		case 0x03: return "Архив ФН закрыт"; 
		case 0x04: return "ФН не зарегистрирован"; 
		case 0x05: return "ФН уже зарегистрирован"; 
		case 0x07: return "Нет изменений для перерегистрации ФН"; 
		case 0x08: return "Документ не был открыт";
		case 0x09: return "Предыдущий документ не закрыт";
		case 0x0B: case 0x0C: case 0x0D: case 0x0E: 
			return "Некорректное состояние документа";
		case 0x0F: return "Документ закрыт в ФН";
		case 0x10: return "Документ не является продажей (приходом) или возвратом (возвратом прихода)";
		case 0x11: return "Документ не является внесением или изъятием";
		case 0x12: return "Документ не является сервисным";
		case 0x13: return "Документ является сервисным";
		case 0x14: return "Смена не открыта";
		case 0x15: return "Фатальная ошибка ФН";
		case 0x16: return "ФН не в режиме получения документа для ОФД";
		case 0x17: return "Не задан адрес сайта ФНС";
		case 0x18: return "Не задано наименование ОФД";
		case 0x19: return "Не задан ИНН ОФД";
		case 0x1A: return "Нулевой итог документа";
		case 0x1B: return "Не задано место расчетов";
		case 0x1C: return "Не задан номер автомата";
		case 0x1D: return "Запрещено добавлять несколько предметов расчета с оплатой кредита";
		case 0x1E: return "Не задан email отправителя чека";
		case 0x21: return "Не задано имя кассира";
		case 0x22: return "Есть неотправленные в ОФД документы";
		// Unlisted codes, such as 0x06, 0x0A, 0x1F or 0x20, return ERROR_STATE_FP. That is the
		// same text getErrorMessage gives for 0x01.
		default: return "ERROR_STATE_FP"; 
		}
	}
}
