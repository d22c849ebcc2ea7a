/*
 * Holds the error code and description deserialised from an ESM response.
 */
package ru.cynelin.start.server.esm.domain;

public class ErrorResponse {

	private Integer errorCode;
	private String errorDescription;

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

}
