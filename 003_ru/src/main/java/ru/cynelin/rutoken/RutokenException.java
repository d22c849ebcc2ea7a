/*
 * Exception for Rutoken failures that can carry the native result code and spells it out in
 * getMessage.
 */
package ru.cynelin.rutoken;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.CashException;

public class RutokenException extends CashException {

	private static final long serialVersionUID = 3476277378144359429L;
	/**
	 * Null when the exception was built without a code.
	 */
	private Integer errorCode;

	public RutokenException(String message) {
		super(message);
	}

	public RutokenException(String message, int errorCode) {
		this(message);
		this.errorCode = errorCode;
	}

	/**
	 * The native result code, or null when none was given.
	 */
	public Integer getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		// When a code is present, appends its RutokenResult text and an 8-digit hex form, so code
		// 2 adds "Неверный ПИН 0x00000002"; codes not in the table fall back to UNKNOWN_ERROR.
		return super.getMessage() + (errorCode != null ? String.format("\nОшибка: %s %s", getErrorDescription(errorCode), toHexErrorCode(errorCode)) : "");
	}

	private String getErrorDescription(int errorCode) {
		return RutokenResult.ofResultCode(errorCode).getMessage();
	}

	private String toHexErrorCode(int errorCode) {
		return "0x" + StringUtils.leftPad(Integer.toHexString(errorCode), 8, '0');
	}

	public RutokenException(String message, Throwable cause) {
		super(message, cause);
	}

	public RutokenException(Throwable cause) {
		super(cause);
	}
}
