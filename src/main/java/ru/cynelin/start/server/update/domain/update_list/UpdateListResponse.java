package ru.cynelin.start.server.update.domain.update_list;

import com.fasterxml.jackson.databind.JsonNode;

import ru.cynelin.start.server.update.domain.UpdateBaseResponse;

/**
 * The list of patches, kept as received: it is both parsed and stored.
 */
public class UpdateListResponse extends UpdateBaseResponse {
	private JsonNode data;

	public JsonNode getData() {
		return data;
	}
}
