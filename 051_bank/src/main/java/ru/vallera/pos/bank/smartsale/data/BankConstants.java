package ru.vallera.pos.bank.smartsale.data;

import java.time.Duration;

public class BankConstants {
	/**
	 * Java charset name; Java resolves "cp1251" to the windows-1251 Cyrillic encoding.
	 */
	public static final String TERMINAL_CHARSET = "cp1251";
	
	/**
	 * Operation codes are not consecutive (1, 4, 20-22, 26, 29-32, 59, 63, 76), so a new code must
	 * not reuse one of these values.
	 */
	public static final long SALE = 1;									// -- Оплата
	public static final long REFUND = 29;								// -- Возврат
	public static final long REVERSAL = 4;								// -- Отмена операции Оплаты\Возврата (беззвучная)
	public static final long DAILY_LOG = 59;							// -- Свод взаиморасчетов (закрытие смены)
	public static final long CHECK_STATE = 26;						// -- Проверка связи с банком, get host time
	
	public static final long SHORT_REPORT = 20;						// -- Контрольная лента (слип-чек)
	public static final long FULL_REPORT = 21;						// -- Контрольная лента
	public static final long SLIP_COPY = 22;						// -- Копия слипа с указанным номером операции
	
	public static final long PRINT_PROPERTIES = 30;					// -- Печать конфигурации
	public static final long PRINT_EMV_DATA = 31;						// -- Печать конфигурации смарт-карт клиента
	public static final long LOAD_PROPERTIES = 32;					// -- Загрузка конфигурации
	public static final long EXECUTE_USER_COMMAND = 63;
	public static final long EXECUTE_CHANGE_KEYS = 76;

	public static final long EXECUTION_STATUS_SUCCESS = 0;
	public static final long EXECUTION_STATUS_NO_DATA = 1;
	public static final long EXECUTION_STATUS_FAIL = 2;

	/**
	 * Требование ввести пароль для pkcs12 сертификата для организации SSL соединения
	 */
	public static final long EXECUTION_STATUS_NEED_PASSWORD_FOR_PKCS12=2;
	
	/**
	 * The direction flags use the same byte values 1 and 0 as the open/close flags below, so a raw
	 * byte alone cannot tell which pair it belongs to.
	 */
	public static final byte COMMAND_MODE_TO_TERMINAL = 1;
	public static final byte COMMAND_MODE_TO_HOST = 0;
	
	public static final byte COMMAND_MODE_OPEN_CONNECTION = 1;
	public static final byte COMMAND_MODE_CLOSE_CONNECTION = 0;
	
	public static final long COMMAND_MODE_2_SERVER_CONNECTION = 16;
	public static final long COMMAND_MODE_2_SEND_DATA = 17;
	public static final long COMMAND_MODE_2_SERVER_CONNECTION_SSL = 18;
	
	public static final long COMMAND_SSL_MODE_2 = 2;
	
	/**
	 * Таймаут для чтения данных из серверного сокета
	 */
	public static final int SSL_READ_TIMEOUT = 500;
	
	public static final int SSL_DEFAULT_TIMEOUT = 10000;

	/**
	 * Таймер на установку соединения и передачу данных
	 */
	public static final Duration SSL_TIMER_TIMEOUT = Duration.ofSeconds(5);
}
