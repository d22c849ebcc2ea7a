/*
 * Maps HTTP status codes to Russian reason phrases in a two-dimensional table indexed by hundreds
 * digit and remainder. A static block fills the table once when the class loads. getStatusText
 * reads the table back, and isSuccess tests the 2xx range.
 */
package ru.cynelin.start.server.exception;

public class HttpStatus {

    /**
     * Row index is the family (code / 100), and column is the remainder. Row sizes 0, 3, 8, 8, 25
     * and 8 fit the largest code registered per family: 102, 207, 307, 424 and 507. Row 0 is
     * empty, so codes below 100 never map.
     */
    private static final String[][] REASON_PHRASES = new String[][]{new String[0], new String[3],
            new String[8], new String[8], new String[25], new String[8]};

    static {
        addStatusCodeMap(200, "OK");
        addStatusCodeMap(201, "Создано");
        addStatusCodeMap(202, "Принято");
        addStatusCodeMap(204, "Пустой контент");
        addStatusCodeMap(301, "Перемещено постоянно");
        addStatusCodeMap(302, "Перемещено временно");
        addStatusCodeMap(304, "Нет изменений");
        addStatusCodeMap(400, "Неверный запрос");
        addStatusCodeMap(401, "Не авторизован");
        addStatusCodeMap(403, "Отсутствует доступ к ресурсу");
        addStatusCodeMap(404, "Страница не найдена");
        addStatusCodeMap(500, "Внутренняя ошибка сервера");
        addStatusCodeMap(501, "Метод не реализован");
        addStatusCodeMap(502, "Неверный адрес");
        addStatusCodeMap(503, "Сервер недоступен");
        addStatusCodeMap(100, "Продолжить");
        addStatusCodeMap(307, "Временное перенаправление запроса");
        addStatusCodeMap(405, "Метод недоступен");
        addStatusCodeMap(409, "Конфликт");
        addStatusCodeMap(412, "Предварительное условие не выполнено");
        addStatusCodeMap(413, "Запрос слишком длинный");
        addStatusCodeMap(414, "Запрос слишком длинный");
        addStatusCodeMap(415, "Неподдерживаемый тип данных в запросе");
        addStatusCodeMap(300, "Неоднозначный выбор");
        addStatusCodeMap(303, "Другое");
        addStatusCodeMap(305, "Используйте прокси");
        addStatusCodeMap(402, "Требуется оплата");
        addStatusCodeMap(406, "Недопустимо");
        addStatusCodeMap(407, "Требуется авторизация прокси");
        addStatusCodeMap(408, "Превышен интервал ожидания");
        addStatusCodeMap(101, "Переключение протоколов");
        addStatusCodeMap(203, "Неавторитетная информация");
        addStatusCodeMap(205, "Переподключитесь");
        addStatusCodeMap(206, "Частичное содержимое");
        addStatusCodeMap(504, "Превышен интервал ожидания");
        addStatusCodeMap(505, "Версия HTTP не поддерживается");
        addStatusCodeMap(410, "Gone");
        addStatusCodeMap(411, "Необходимо указать длину запроса");
        addStatusCodeMap(416, "Запрошенный диапазон не соответствует требованиям");
        addStatusCodeMap(417, "Ошибка ожидания ответа");
        addStatusCodeMap(102, "Выполняется");
        addStatusCodeMap(207, "Multi-Status");
        addStatusCodeMap(422, "Необработанная сущность");
        addStatusCodeMap(419, "Недостаточно места на ресурсе");
        addStatusCodeMap(420, "Ошибка метода");
        addStatusCodeMap(423, "Закрыто");
        addStatusCodeMap(507, "Недостаточно места для хранения");
        addStatusCodeMap(424, "Неверная зависимость");
    }

    /**
     * For example, 404 gives family 4 and subCode 4, which returns "Страница не найдена". 418 is
     * in range but unregistered, so it returns null. 600 has family 6, past the last row, so it
     * also returns null. Only negative codes get the "unknown" text.
     */
    public static String getStatusText(int statusCode) {
        if (statusCode < 0) {
            return "Неизвестный HTTP статус " + statusCode;
        } else {
            int family = statusCode / 100;
            int subCode = statusCode - family * 100;
            return family >= 1 && family <= REASON_PHRASES.length - 1 && subCode >= 0 && subCode <= REASON_PHRASES[family].length - 1 ? REASON_PHRASES[family][subCode] : null;
        }
    }

    private static void addStatusCodeMap(int statusCode, String reasonPhrase) {
        // Same split as getStatusText: 424 gives row 4, column 24.
        int family = statusCode / 100;
        int subCode = statusCode - family * 100;
        REASON_PHRASES[family][subCode] = reasonPhrase;
    }

    /**
     * Any 2xx status.
     */
    public static boolean isSuccess(int status) {
        // 200 to 299 inclusive. 300 is not a success.
        return status >= 200 && status < 300;
    }
}
