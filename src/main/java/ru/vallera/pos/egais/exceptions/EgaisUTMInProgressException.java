package ru.vallera.pos.egais.exceptions;

/**
 * Another exchange with the UTM is running now.
 */
public class EgaisUTMInProgressException extends EgaisException {

	private static final long serialVersionUID = 1L;

	public EgaisUTMInProgressException() {
		super("Обмен с УТМ уже выполняется");
	}
}
