package ru.vallera.pos.fiscalprinter.exception;

/**
 * The fiscal storage or the marking system (OISM) did not confirm a marking code. canSkip tells
 * whether the code may still be sold (the OISM gave no answer) or not (the check was negative).
 */
public class MarkCodeValidationException extends FiscalPrinterException {

	private final boolean canSkip;

	public MarkCodeValidationException(String message, boolean canSkip) {
		super(message);
		this.canSkip = canSkip;
	}

	public boolean canSkip() {
		return canSkip;
	}
}
