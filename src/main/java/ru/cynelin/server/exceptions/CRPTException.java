package ru.cynelin.server.exceptions;

import ru.cynelin.server.crpt.CRPTReportData;

/**
 * An error of marking code checking (CRPT, local module, ESM). canSkip tells whether the sale
 * may go on without the check.
 */
public class CRPTException extends BaseServerException {
	private boolean canSkip;
	private CRPTReportData reportData;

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

	public CRPTReportData getReportData() {
		return reportData;
	}

	public CRPTException setReportData(CRPTReportData reportData) {
		this.reportData = reportData;
		return this;
	}
}
