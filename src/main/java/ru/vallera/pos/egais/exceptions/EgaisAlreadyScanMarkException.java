package ru.vallera.pos.egais.exceptions;

/**
 * The excise mark is already entered in the act position.
 */
public class EgaisAlreadyScanMarkException extends EgaisException {

	private static final long serialVersionUID = 1L;

	public EgaisAlreadyScanMarkException() {
		super("Акцизная марка уже отсканирована");
	}
}
