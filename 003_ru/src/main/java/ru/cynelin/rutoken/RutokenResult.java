package ru.cynelin.rutoken;

import java.util.stream.Stream;

/**
 * 0 - успешно
 * 1 - Ошибка. Рутокен не найден
 * 2 - Ошибка. Неверный ПИН-код, операция не выполнена
 * 3 - Ошибка. Расшифровка не выполнена
 * 4 - Ошибка. Подпись не выполнена
 * 5 - Ошибка. Проверка подписи не выполнена
 * 6 - Ошибка. Неверные аргументы функции
 * 7 - Неизвестная ошибка
 * 8 - Неподдерживаемый алгоритм
 * 9 - При загрузке модуля PKCS#11 произошла ошибка
 * 10 - Не найдена соответствующая ключевая пара
 */
public enum RutokenResult {

	OK(0, "Успешно"),
	RUTOKEN_NOT_FOUND(1, "Рутокен не найден"),
	WRONG_PIN(2, "Неверный ПИН"),
	DECRYPT_ERROR(3, "Ошибка расшифрования"),
	SIGN_ERROR(4, "Ошибка подписания"),
	SIGN_CHECK_ERROR(5, "Ошибка при проверки подписи"),
	WRONG_ARGUMENTS(6, "Неверные аргументы функции"),
	UNKNOWN_ERROR(7, "Неизвестная ошибка"),
	UNSUPPORTED_ALGORITHM(8, "Неподдерживаемый алгоритм"),
	PKCS_LOADING_ERROR(9, "ошибка при загрузке PKCS#11"),
	CANT_FIND_KEY_PAIR(10, "Не нашлась подходящая ключевая пара сертификату");

	private final int resultCode;
	private final String message;

	RutokenResult(int resultCode, String message) {
		this.resultCode = resultCode;
		this.message = message;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Linear search over the constants. Codes must stay unique, because the first match wins. Any
	 * unlisted code, for example 42, maps to UNKNOWN_ERROR, though RutokenException still shows
	 * the real hex code.
	 */
	public static RutokenResult ofResultCode(int resultCode) {
		return Stream.of(values()).filter(res -> res.getResultCode() == resultCode).findFirst().orElse(UNKNOWN_ERROR);
	}
}
