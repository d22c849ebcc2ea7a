package ru.cynelin.start.server.update.domain.changelog;

import com.fasterxml.jackson.databind.JsonNode;

import ru.cynelin.start.server.update.domain.UpdateBaseResponse;

/**
 * The changelog, kept as received: it is both parsed and stored.
 */
public class ChangelogResponse extends UpdateBaseResponse {
	private JsonNode data;

	public JsonNode getData() {
		return data;
	}
}
