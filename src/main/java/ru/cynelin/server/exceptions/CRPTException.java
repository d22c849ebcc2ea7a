package ru.cynelin.server.exceptions;

/**
 * An error of marking code checking (CRPT, local module, ESM). canSkip tells whether the sale
 * may go on without the check.
 */
public class CRPTException extends BaseServerException {
	private boolean canSkip;

	public CRPTException(String message) {
		super(message);
	}

	public CRPTException(String message, int httpStatus) {
		super(message, httpStatus);
	}

	public CRPTException(String message, boolean canSkip) {
		this(message, 200, canSkip);
	}

	public CRPTException(String message, int httpStatus, boolean canSkip) {
		super(message, httpStatus);
		this.canSkip = canSkip;
	}

	public boolean isCanSkip() {
		return canSkip;
	}

	public CRPTException setCanSkip(boolean canSkip) {
		this.canSkip = canSkip;
		return this;
	}
}
