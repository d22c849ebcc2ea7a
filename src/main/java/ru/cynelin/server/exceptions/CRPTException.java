package ru.cynelin.server.exceptions;

import ru.cynelin.server.crpt.CRPTReportData;

/**
 * An error of marking code checking (CRPT, local module, ESM). canSkip tells whether the sale
 * may go on without the check.
 */
public class CRPTException extends BaseServerException {
	private boolean canSkip;
	private CRPTReportData reportData;
	private String docId;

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

	/**
	 * A document that was created but whose status is not known (docId kept for a later check).
	 */
	public CRPTException(String message, int httpStatus, boolean canSkip, String docId) {
		this(message, httpStatus, canSkip);
		this.docId = docId;
	}

	public boolean isCanSkip() {
		return canSkip;
	}

	public boolean canSkip() {
		return canSkip;
	}

	public String getDocId() {
		return docId;
	}

	/**
	 * The host did not answer (408), is overloaded (429) or failed (5xx): another host may be asked.
	 */
	public boolean isCanRepeat() {
		return getHttpStatus() == 408 || getHttpStatus() == 429 || getHttpStatus() >= 500;
	}

	/**
	 * A host that did not answer or failed is left out for 15 minutes.
	 */
	public boolean needSkipFifteenMinutes() {
		return getHttpStatus() == 408 || getHttpStatus() >= 500;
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
