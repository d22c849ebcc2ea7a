package ru.vallera.pos.scales.massak.protocol100.commands.exceptions;

import ru.vallera.pos.scales.exception.ScalesException;

/**
 * Общее исключение для ошибок возвращаемых или возникающих при общении с весами
 */
public class MassaKException extends ScalesException {

	private static final long serialVersionUID = -7344769710909089787L;
	/**
	 * Признак необходимости переподключения к весам
	 */
	private final boolean needToReconnect;

    /**
     * Without the flag the exception does not ask for a reconnect. The replies from the scale use
     * this form when the packet itself was read correctly.
     */
    public MassaKException(String message) {
        this(message, false);
    }

    public MassaKException(String message, boolean needToReconnect) {
        super(message);
        this.needToReconnect = needToReconnect;
    }

    /**
     * Возвращает признак необходимости переподключения к весам
     * @return {@code true} если исключение требует переподключения к весам
     */
    public boolean isNeedToReconnect() {
        return needToReconnect;
    }
}
