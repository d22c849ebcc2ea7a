package ru.vallera.viki.factory;

/**
 * Список возможных состояний
 */
public enum DeviceState {
	/** Диагностика */
	DIAGNOSTIC("Диагностика"),
	/** Прошивка */
	FIRMWARE("Прошивка"),
	/** Рабочий */
	WORKING("Рабочий"),
	/** TCP клиент */
	TCP_CLIENT("TCP-клиент"),
	/** Не найдено */
	NOT_FOUND("Не найдено");

	/** Наименование состояния */
	private final String name;

	DeviceState(String name) {
		this.name = name;
	}

	/**
	 * Returns the display text given to the constructor, not the constant identifier that name()
	 * returns.
	 */
	public String getName() {
		return name;
	}
}
