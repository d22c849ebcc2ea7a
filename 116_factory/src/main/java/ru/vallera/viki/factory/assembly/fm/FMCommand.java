package ru.vallera.viki.factory.assembly.fm;

/**
 * Команды ФР: код команды, таймаут чтения ответа и таймаут пинга (мс)
 */
public enum FMCommand {
	/** Получение статуса ФР */
	GET_STATUS(0x00,60_000),
	/** Получение суммовых (сменных и денежных) счетчиков ФР */
	GET_COUNTERS(0x01),
	/** Получение информации об ФР и версии фирмвари */
	GET_INFO(0x02),
	/** Получение статуса пакета и состояния по фискальнику */
	GET_RECEIPT_DATA(0x03,5000,1000),
	/** Определение состояния печатающего устройства */
	GET_PRINTER_STATE(0x04,500),
	/** Получение доп информации */
	GET_SERVICE_INFO(0x05),
	
	/** Начало работы */
	START_WORK(0x10),
	GET_CONFIGURATION_TABLE(0x11),
	SET_CONFIGURATION_TABLE(0x12),
	GET_DATE(0x13),
	SET_DATE(0x14),
	SET_LOGO(0x15),
	/** Удаление логотипа ВП */
	REMOVE_LOGO(0x16),
	/** Печать Х-отчета */
	PRINT_X_REPORT(0x20),
	/** Печать Z-отчета */
	PRINT_Z_REPORT(0x21,10_000), 
	PRINT_CONTROL_TAPE(0x22),
	
	OPEN_DOCUMENT(0x30),
	CLOSE_DOCUMENT(0x31,8_000),
	/** Отмена документа */
	CANCEL_DOCUMENT(0x32),
	DEFFER_DOCUMENT(0x33), //Отложить документ
	
	PRINT_STRING(0x40),
	PRINT_BARCODE(0x41),
	ADD_ITEM(0x42),
	SUBTOTAL(0x44),
	ADD_DISCOUNT(0x45),
	ADD_MARGIN(0x46),
	ADD_PAYMENT(0x47),
	ADD_MONEY_IN_OUT(0x48),
	PRINT_REQUISIT(0x49),
	OPEN_CHECK_COPY(0x53),
	
	PRINT_FISCAL_REPORT_BY_SHIFT(0x61),
	PRINT_FISCAL_REPORT_BY_DATE(0x62),
	
	GET_DOCUMENT_FROM_CONTROL_TAPE(0x71,20_000), //Чтение документа из контрольной ленты
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, that is, 30 minutes.
	 */
	PRINT_CONTROL_TAPE_FROM_EKLZ(0x72,30*60*1000),
	/** Печать фискального документа из ЦМЭ по КПК */
	PRINT_FISCAL_DOCUMENT_FROM_EKLZ_BY_KPK(0x73),
	/** Печать отчета из ЦМЭ по сменам */
	PRINT_REPORT_FROM_EKLZ_BY_SHIFT(0x74),
	/** Печать отчета из ЦМЭ по дате */
	PRINT_REPORT_FROM_EKLZ_BY_DATE(0x75),
	/** Печать отчета активизации ЦМЭ */
	PRINT_ACTIVIZATION_REPORT_FROM_EKLZ(0x76),
	/** Получение информации о состоянии ЦМЭ */
	GET_EKLZ_INFO(0x78),
	
	/** Открыть денежный ящик */
	OPEN_MONEY_DRAWER(0x80),
	/** Запрос состояния денежного ящика */
	STATUS_MONEY_DRAWER(0x81,500),
	/** Запрос состояния денежного ящика */
	STATUS_MONEY_DRAWER_FOR_NORMALIZE(0x81,20_000,10_000),
	/** Звуковой сигнал */
	BEEP(0x82),
	
	WIFI_SET_PARAMETERS(0x85),
	WIFI_GET_PARAMETERS(0x86),
	
	/** (0x90) Авторизация */
	AUTHORIZATION(0x90,60*1000),
	/** Получение расширенной информации об ошибки */
	GET_DETAILED_ERROR_INFO(0x06), 
	/** (0x91) Чтение таблицы данных ЭКЛЗ */
	READ_EKLZ_DATA(0x91),
	/** (0x9c) FM Restart */
	RESTART(0x9c,10_000),
	SWITCH_TO_FLASH_PRINTER_FIRMWARE(0x9d),
	/** (0x56) Печать графики */
	PRINT_GRAPHICS(0x56),
	
	/** (0xaa) Активизация ключа аппаратной защиты */
	KEY_ACTIVATION(0xaa,15_000);

	/**
	 * Codes are not unique. STATUS_MONEY_DRAWER and STATUS_MONEY_DRAWER_FOR_NORMALIZE both use
	 * 0x81 and differ only in timeouts, so a code does not identify one constant.
	 */
	private final int code;
	/**
	 * Default read timeout is 5000 ms and ping timeout is 3000 ms. A constructor overrides them
	 * only when it takes those arguments.
	 */
	private long readTimeOut = 5_000;
	private long pingTimeOut = 3_000;

	FMCommand(int code) {
		this.code = code;
	}

	/**
	 * Sets both timeouts. For example, GET_RECEIPT_DATA reads for 5000 ms and pings every 1000 ms.
	 */
	FMCommand(int code, long readTimeOut, long pingTimeOut) {
		this.code = code;
		this.readTimeOut = readTimeOut;
		this.pingTimeOut = pingTimeOut;
	}

	/**
	 * Overrides only the read timeout; ping stays at 3000 ms. For example, GET_PRINTER_STATE has
	 * read 500 ms and ping 3000 ms, so ping is longer than read.
	 */
	FMCommand(int code, long readTimeOut) {
		this.code = code;
		this.readTimeOut = readTimeOut;
	}

	public int getCode() {
		return code;
	}

	public long getReadTimeOut() {
		return readTimeOut;
	}

	public long getPingTimeOut() {
		return pingTimeOut;
	}
}
