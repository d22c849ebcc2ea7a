package ru.vallera.pos.fiscalprinter.mercury.exceptions;

/**
 * The service lost the session (or the port): a new session must be opened, after a restart of the
 * service when needServiceRestart is set.
 */
public class NeedOpenSessionException extends MercuryPrinterException {

	private static final long serialVersionUID = 1L;

	private final boolean needServiceRestart;

	public NeedOpenSessionException(String message, boolean needServiceRestart) {
		super(message);
		this.needServiceRestart = needServiceRestart;
	}

	public boolean isNeedServiceRestart() {
		return needServiceRestart;
	}
}
