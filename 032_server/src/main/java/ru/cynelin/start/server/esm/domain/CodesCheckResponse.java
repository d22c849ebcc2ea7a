/*
 * Holds the ESM code-check answer, which is either an error or a set of code answers. The
 * JsonIgnore helpers flatten both for callers without null checks.
 */
package ru.cynelin.start.server.esm.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

public class CodesCheckResponse {

	private ErrorResponse error;
	private BaseCodeResponse codesResponse;

	public ErrorResponse getError() {
		return error;
	}

	public BaseCodeResponse getCodesResponse() {
		return codesResponse;
	}

	@JsonIgnore
	public int getErrorCode() {
		// Returns 0 both when there is no error object and when its code is null, so 0 also means
		// "no error code".
		return Optional.ofNullable(error)
				.map(e -> (int) ObjectUtils.defaultIfNull(e.getErrorCode(), 0))
				.orElse(0);
	}

	/**
	 * The first code answer, or null when there is none.
	 */
	@JsonIgnore
	public CodeResponse getFirst() {
		// Returns null when codesResponse is absent or its list is empty.
		return codesResponse == null ? null : codesResponse.getCodesResponse().stream().findFirst().orElse(null);
	}

	@JsonIgnore
	public String getErrorDescription() {
		return Optional.ofNullable(error).map(ErrorResponse::getErrorDescription).orElse(null);
	}

}
