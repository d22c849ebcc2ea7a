/*
 * Pairs the status from UpdateBaseResponse with a text message and the offered UTM distributive;
 * getters only.
 */
package ru.cynelin.start.server.update.domain.utm;

import ru.cynelin.start.server.update.domain.UpdateBaseResponse;

public class UtmUpdateResponse extends UpdateBaseResponse {
	private String message;
	private UtmUpdateResponseData data;

	public String getMessage() {
		return message;
	}

	public UtmUpdateResponseData getData() {
		return data;
	}
}
