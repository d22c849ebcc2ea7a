package ru.vallera.pos.serial;

import ru.vallera.pos.CashException;

/**
 * Failure of an exchange through the shared serial port.
 */
public class SerialPortAdapterException extends CashException {

	private static final long serialVersionUID = 1L;

	public SerialPortAdapterException(Throwable cause) {
		super(cause);
	}
}
