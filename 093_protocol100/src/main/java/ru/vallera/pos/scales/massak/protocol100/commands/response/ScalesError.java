/*
 * Lists the error codes the scales send after a 0x28 reply, each with its message text. Response
 * looks a code up through fromErrorCode and uses the description as the exception message.
 */
package ru.vallera.pos.scales.massak.protocol100.commands.response;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Коды ошибок, возвращаемые весами
 */
public enum ScalesError {
	COMMAND_UNSUPPORTED((byte) 7, "Команда не поддерживается"),
	OVERFLOW_WEIGHT((byte) 8, "Нагрузка\u00a0на\u00a0весах превышает\u00a0допустимую"),
	NON_WEIGHTING_MODE((byte) 9, "Весовое устройство не в режиме взвешивания"),
	INPUT_DATA_ERROR((byte) 10, "Ошибка входных данных"),
	SAVE_DATA_ERROR((byte) 11, "Ошибка сохранения данных"),
	WIFI_UNSUPPORTED((byte) 16, "Интерфейс WiFi не поддерживается"),
	/**
	 * Code 17 carries the same text as code 16, so either code gives the same message.
	 */
	WIFI_UNSUPPORTED_((byte) 17, "Интерфейс WiFi не поддерживается"),
	OVERFLOW_TARE((byte) 19, "Масса тары больше допустимой"),
	WRONG_TARE((byte) 20, "Тарирование меньшей тарой"),
	ZERO_FORBIDDEN((byte) 21, "Установка <0> невозможна из-за наличия нагрузки на платформе"),
	WEIGHT_UNSTABLE((byte) 22, "Показания веса не стабильны"),
	CONNECTION_LOST((byte) 23, "Нет связи с модулем взвешивающим"),
	WEIGHT_WHEN_TURN_ON((byte) 24, "Установлена нагрузка на платформу при включении весов"),
	/**
	 * The cast stores 0xf0 as a negative byte, and since lookups compare bytes, a received 0xf0
	 * byte still matches this constant.
	 */
	UNKNOWN_ERROR((byte) 0xf0, "Неизвестная ошибка");

	private final byte errorCode;
	private final String description;

	ScalesError(byte errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}

	/**
	 * Возвращает Optional содержащее ошибку соответствующие коду код(или Optional.empty()).
	 * @param errorCode код ошибки
	 * @return Optional содержащий константу перечисления
	 */
	public static Optional<ScalesError> fromErrorCode(byte errorCode) {
		// Searches the constants in declaration order and returns the first match; an unlisted
		// code gives an empty Optional, which Response turns into its own hex-coded message.
		return Stream.of(values())
				.filter(e -> e.getErrorCode() == errorCode)
				.findFirst();
	}

	public byte getErrorCode() {
		return errorCode;
	}

	public String getDescription() {
		return description;
	}
}
