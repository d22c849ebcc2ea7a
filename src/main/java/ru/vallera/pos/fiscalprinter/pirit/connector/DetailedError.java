package ru.vallera.pos.fiscalprinter.pirit.connector;

/**
 * The detailed error a Pirit reports for a failed command (request GET_DETAILED_ERROR_INFO).
 */
class DetailedError {

	/** unsent documents in the OFD queue: a warning, the operation may go on */
	private static final int UNSENT_OFD_DOCUMENTS = 0x22;

	private final int errorCode;
	private final String errorMessage;

	DetailedError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	String getErrorMessage() {
		return errorMessage;
	}

	boolean isNotCritical() {
		return errorCode == UNSENT_OFD_DOCUMENTS;
	}
}
