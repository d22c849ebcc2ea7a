/*
 * Maps the integer error codes of a Pirit fiscal printer to a message string, a CashErrorType
 * severity and, for a second numbering, a more specific explanation. The three static methods
 * share no state and can be called in any order; each is a single switch with a fallback for codes
 * it does not list. getErrorMessage and getErrorType both cover codes 1–15, 32, 33 and 65–75.
 * getDetailedErrorMessage reads the same number differently: code 3 gives the ERROR_FORMAT key in
 * getErrorMessage but an archive-closed text here. Some messages come from the
 * ResBundleFiscalPrinterPirit resource bundle and others are literal Russian strings.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import ru.vallera.pos.CashErrorType;

/**
 * Holds only static lookups and no fields, so no instance is needed to call them.
 */
public class PiritErrorMsg {

    /**
     * Returns the message for a main error code. Codes 0–17, 32, 33 and 65 are looked up by key in
     * the resource bundle, so their wording depends on that bundle, while the other listed codes
     * return fixed Russian text. Unlisted values, including gaps such as 79, 83, 90–95 and
     * anything negative, fall through to the UNKNOWN_ERROR key.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            // Code 0 is the success status and still returns a message rather than null, unlike
            // getDetailedErrorMessage.
            case 0:
                return ResBundleFiscalPrinterPirit.getString("SUCCESSFULLY_EXECUTED");
            case 1:
                return ResBundleFiscalPrinterPirit.getString("ERROR_STATE_FP");
            case 2:
                return ResBundleFiscalPrinterPirit.getString("ERROR_NUMBER_OF_FUNCTION");
            case 3:
                return ResBundleFiscalPrinterPirit.getString("ERROR_FORMAT");
            case 4:
                return ResBundleFiscalPrinterPirit.getString("ERROR_BUFFER_OVERFLOW");
            case 5:
                return ResBundleFiscalPrinterPirit.getString("ERROR_TIME_OUT_SEND_DATA");
            case 6:
                return ResBundleFiscalPrinterPirit.getString("ERROR_PASSWORD");
            case 7:
                return ResBundleFiscalPrinterPirit.getString("ERROR_CRC");
            case 8:
                return ResBundleFiscalPrinterPirit.getString("WARN_END_OF_PAPER");
            case 9:
                return ResBundleFiscalPrinterPirit.getString("WARN_PRINTER_NOT_READY");
            case 10:
                return ResBundleFiscalPrinterPirit.getString("WARN_CURRENT_SHIFT_MORE_24_H");
            case 11:
                return ResBundleFiscalPrinterPirit.getString("WARN_DIFFERENCE_TIME_MORE_8_MIN");
            case 12:
                return ResBundleFiscalPrinterPirit.getString("WARN_ERROR_NEW_DATA");
            case 13:
                return ResBundleFiscalPrinterPirit.getString("ERROR_PASSWORD_FOR_ACCESS_TO_FISCAL_MEMORY");
            case 14:
                return ResBundleFiscalPrinterPirit.getString("ERROR_NEGATIVE_RESULT");
            case 15:
                return ResBundleFiscalPrinterPirit.getString("WARN_YOU_MAST_CLOSE_SHIFT");
            case 16:
                return ResBundleFiscalPrinterPirit.getString("NO_REQUESTED_DATA");
            case 17:
                return ResBundleFiscalPrinterPirit.getString("CONTROL_TAPE_ERROR");
            // Codes 18 and 19 skip the resource bundle, so their text stays Russian whatever the
            // bundle's locale.
            case 18:
                return "Ошибка отправки данных в ОФД";
            case 19:
                return "Критическая ошибка обновления";
            case 32:
                return ResBundleFiscalPrinterPirit.getString("FATAL_ERROR");
            case 33:
                return ResBundleFiscalPrinterPirit.getString("ERROR_FREE_FISCAL_MEMORY");
            case 65:
                return ResBundleFiscalPrinterPirit.getString("ERROR_FORMAT_EKLZ_COMMAND");
            // Several literal messages embed \n to split the text over lines, so a caller showing
            // them must handle multi-line strings.
            case 66:
                return "Некорректное состояние ФН\nПопробуйте перезагрузить ККТ";
            case 67:
                return "Ошибка ФН\nФН подлежит замене\nПопробуйте перезагрузить ККТ";
            case 68:
                return "Ошибка криптопроцессора в составе ФН\nФН подлежит замене";
            case 69:
                return "Исчерпан временной ресурс использования ФН\nФН подлежит замене";
            case 70:
                return "ФН переполнен\nФН подлежит замене";
            case 71:
                return "Неверные дата или время в ФН";
            case 72:
                return "Нет запрошенных данных";
            case 73:
                return "Некорректные параметры команды";
            case 74:
                return "Некорректная команда ФН";
            case 75:
                return "ККТ передает в ФН данные, которые должен формировать ФН";
            case 76:
                return "ККТ передает в ФН данные, которые уже были переданы в составе данного документа";
            case 77:
                return "Отсутствуют данные, необходимые для корректного учета в ФН";
            case 78:
                return "Количество позиций в документе ФН превысило допустимый предел";
            case 80:
                return "Превышен размер данных TLV";
            case 81:
                return "Нет транспортного соединения";
            case 82:
                return "Исчерпан ресурс криптопроцессора ФН\nФН подлежит замене";
            case 84:
                return "Исчерпана память хранения документов для ОФД";
            case 85:
                return "Время нахождения в очереди самого старого сообщения на выдачу более 30 календарных дней";
            case 86:
                return "Продолжительность смены ФН более 24 часов";
            case 87:
                return "Разница более чем на 5 минут отличается от разницы, определенной по внутреннему таймеру ФН";
            case 88:
                return "Некорректный реквизит, переданный ККТ в ФН";
            case 89:
                return "Переданный в ФН реквизит не соответствует установкам при регистрации";
            case 96:
                return "Неверное сообщение от ОФД";
            case 97:
                return "Нет связи с ФН";
            case 98:
                return "Ошибка обмена с ФН";
            case 99:
                return "Слишком длинная команда для посылки в ФН";
            case 100:
                return "Неизвестный ответ сервиса обновления ключей проверки";
            case 114:
                return "Запрещена работа с маркированным товарами. При активации ФН 1.2 не был установлен признак работы с маркированными товарами";
            case 115:
                return "Нарушена правильная последовательность подачи команд для обработки товаров, имеющих КМ";
            case 116:
                return "Работа с маркированными товарами временно заблокирована. Необходимо отослать или выгрузить сформированные уведомления";
            case 117:
                return "Переполнена таблица хранения КМ";
            case 124:
                return "В переданном блоке данных, который должен содержать реквизиты в TLV формате отсутствуют необходимые реквизиты";
            case 126:
                return "В реквизите 2007 содержится КМ, который ранее не проверялся в ФН";
        }
        // Reached by every code without a case above; for example 200 returns the UNKNOWN_ERROR
        // text.
        return ResBundleFiscalPrinterPirit.getString("UNKNOWN_ERROR");
    }

    /**
     * Classifies a main error code by how the caller should react. Codes 4, 5 and 7 return
     * NEED_RESTART. Codes 6, 12, 13, 32, 33, 65–71 and 73–75 return FATAL_ERROR. Every other
     * value, listed or not, returns NOT_CRITICAL_ERROR.
     */
    public static CashErrorType getErrorType(int code) {
        switch (code) {
            // The explicit NOT_CRITICAL_ERROR cases give the same result as the default, so
            // removing one changes nothing, but changing its constant does.
            case        1: return CashErrorType.NOT_CRITICAL_ERROR;
            case        2: return CashErrorType.NOT_CRITICAL_ERROR;
            case        3: return CashErrorType.NOT_CRITICAL_ERROR;
            // Buffer overflow, send timeout (5) and CRC mismatch (7) are the only codes that
            // return NEED_RESTART.
            case        4: return CashErrorType.NEED_RESTART;
            case        5: return CashErrorType.NEED_RESTART;
            // Code 6 maps to the ERROR_PASSWORD key in getErrorMessage and is classed fatal here.
            case        6: return CashErrorType.FATAL_ERROR;
            case        7: return CashErrorType.NEED_RESTART;
            case        8: return CashErrorType.NOT_CRITICAL_ERROR;
            case        9: return CashErrorType.NOT_CRITICAL_ERROR;
            case       10: return CashErrorType.NOT_CRITICAL_ERROR;
            case       11: return CashErrorType.NOT_CRITICAL_ERROR;
            case       12: return CashErrorType.FATAL_ERROR;
            case       13: return CashErrorType.FATAL_ERROR;
            case       14: return CashErrorType.NOT_CRITICAL_ERROR;
            case       15: return CashErrorType.NOT_CRITICAL_ERROR;
            case       32: return CashErrorType.FATAL_ERROR;
            case       33: return CashErrorType.FATAL_ERROR;
            case       65: return CashErrorType.FATAL_ERROR;
            case       66: return CashErrorType.FATAL_ERROR;
            case       67: return CashErrorType.FATAL_ERROR;
            case       68: return CashErrorType.FATAL_ERROR;
            case       69: return CashErrorType.FATAL_ERROR;
            case       70: return CashErrorType.FATAL_ERROR;
            case       71: return CashErrorType.FATAL_ERROR;
            // Code 72 is the only code in the 65–75 block classed as not critical.
            case       72: return CashErrorType.NOT_CRITICAL_ERROR;
            case       73: return CashErrorType.FATAL_ERROR;
            case       74: return CashErrorType.FATAL_ERROR;
            case       75: return CashErrorType.FATAL_ERROR;

        }

        // Default for codes not listed above: 0, 16–19, 76 and up, and any negative value. For
        // example, 115, the marked-goods command-order message, is classed NOT_CRITICAL_ERROR.
        return CashErrorType.NOT_CRITICAL_ERROR;
    }

    /**
     * Returns the detailed text for a code in a separate numbering, written in hex with the
     * decimal value in the trailing comments. Code 0 yields null, so callers must check for null
     * before showing the text. Unlisted codes return the same ERROR_STATE_FP bundle text that
     * getErrorMessage gives for code 1.
     */
    public static String getDetailedErrorMessage(int code) {
        switch (code) {
            // Null rather than a string marks "no detailed error"; every other input returns
            // non-null text.
            case 0:
                return null;

            case 0x01:
                return "Не была вызвана функция \"Начало работы\""; //1

            case 0x02:
                return "Нефискальный режим"; //2

            case 0x03:
                return "Архив ФН закрыт"; //3

            case 0x04:
                return "ФН не зарегистрирован"; //4

            case 0x05:
                return "ФН уже зарегистрирован"; //5

            case 0x07:
                return "Нет изменений для перерегистрации ФН"; //7

            case 0x08:
                return "Документ не был открыт";
            //8

            case 0x09:
                return "Предыдущий документ не закрыт"; //9

            // Codes 11 to 14 share one document-state message.
            case 0x0B:
            case 0x0C:
            case 0x0D:
            case 0x0E:
                return "Некорректное состояние документа";

            case 0x0F:
                return "Документ закрыт в ФН"; //15

            case 0x10:
                return "Документ не является продажей (приходом) или возвратом (возвратом прихода)";//16

            case 0x11:
                return "Документ не является внесением или изъятием"; //17

            case 0x12:
                return "Документ не является сервисным"; //18

            case 0x13:
                return "Документ является сервисным"; //19

            case 0x14:
                return "Смена не открыта"; //20

            case 0x15:
                return "Фатальная ошибка ФН"; //21

            case 0x16:
                return "ФН не в режиме получения документа для ОФД";//22

            case 0x17:
                return "Не задан адрес сайта ФНС";//23

            case 0x18:
                return "Не задано наименование ОФД";//24

            case 0x19:
                return "Не задан ИНН ОФД";//25

            case 0x1A:
                return "Нулевой итог документа";//26

            case 0x1B:
                return "Не задано место расчетов";//27

            case 0x1C:
                return "Не задан номер автомата";//28
            case 0x1D:
                return "Запрещено добавлять несколько предметов расчета с оплатой кредита";//29
            case 0x1E:
                return "Не задан email отправителя чека";//30


            // Decimal values 31 and 32 (0x1F, 0x20) have no case and reach the default.
            case 0x21:
                return "Не задано имя кассира";//33
            case 0x22:
                return "Есть неотправленные в ОФД документы";//34

            default:
                // Also covers 0x06 and 0x0A, which have no case of their own, so for example code
                // 6 returns the ERROR_STATE_FP text.
                return ResBundleFiscalPrinterPirit.getString("ERROR_STATE_FP");
        }
    }
}
