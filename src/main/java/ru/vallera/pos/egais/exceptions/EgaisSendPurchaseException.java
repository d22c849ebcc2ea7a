package ru.vallera.pos.egais.exceptions;

/**
 * A cheque could not be sent to the UTM.
 */
public class EgaisSendPurchaseException extends EgaisException {

	private static final long serialVersionUID = 1L;

	public EgaisSendPurchaseException(String message) {
		super(message);
	}
}
