/*
 * Wraps the list of per-code answers in an ESM check response.
 */
package ru.cynelin.start.server.esm.domain;

import java.util.ArrayList;
import java.util.List;

public class BaseCodeResponse {

	private List<CodeResponse> codesResponse;

	public List<CodeResponse> getCodesResponse() {
		// Creates the list lazily, so callers get an empty list instead of null.
		if (codesResponse == null) {
			codesResponse = new ArrayList<>();
		}
		return codesResponse;
	}

}
