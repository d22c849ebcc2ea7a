package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * The error body of the CRPT services: a result code, an error message and a description.
 */
public class BaseResponse {
	private Integer code;
	@JsonAlias("error_message")
	private String errorMessage;
	private String description;

	public Integer getCode() {
		return code;
	}

	public BaseResponse setCode(Integer code) {
		this.code = code;
		return this;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public BaseResponse setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public BaseResponse setDescription(String description) {
		this.description = description;
		return this;
	}
}
