package ru.vallera.pos.bank.smartsale.data;

/**
 * Типы операции с сокетом
 */
public enum OperationType{
	/**
	 * Подключение сокета
	 */
	CONNECT,

	/**
	 * Отключение сокета
	 */
	DISCONNECT,

	/**
	 * Открытие ssl соединения
	 */
	OPEN_SSL_SOCKET,

	/**
	 * Отправка данных на телспос через ssl соединение
	 */
	SEND_DATA,

	/**
	 * Чтение данных с телспоса по ssl соединению
	 */
	READ_DATA
}
