package ru.cynelin.start.server.kontur_market.domain;

/**
 * The error body of Kontur Market: a status code, a message and an error text.
 */
public class BaseResponse {
	private Integer status;
	private String message;
	private String error;

	public Integer getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getError() {
		return error;
	}
}
