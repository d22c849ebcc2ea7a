/*
 * Holds one Jackson ObjectMapper that ignores unknown JSON properties and reads java.time types.
 * Helpers turn a JSON string or tree into a class or a typed list.
 */
package ru.cynelin.start.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.List;

/**
 * JSON mapping of server requests and responses. Subclasses configure {@link #mapper} for their server.
 */
public class DefaultServerMapper {
	/**
	 * Shared instance for callers that need no server-specific settings.
	 */
	private static final DefaultServerMapper INSTANCE = new DefaultServerMapper();

	/**
	 * Protected so subclass constructors can adjust the same mapper before it is used.
	 */
	protected final ObjectMapper mapper = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		.registerModule(new JavaTimeModule());

	public static DefaultServerMapper getInstance() {
		return INSTANCE;
	}

	public ObjectMapper getMapper() {
		return mapper;
	}

	/**
	 * Malformed JSON or a type mismatch throws, as readValue does.
	 */
	public <T> T createAnyData(String data, Class<T> type) throws IOException {
		return mapper.readValue(data, type);
	}

	public <T> T createAnyData(JsonNode data, Class<T> type) throws JsonProcessingException {
		return mapper.treeToValue(data, type);
	}

	/**
	 * The TypeReference keeps the element type, so elements come back as T rather than as maps.
	 */
	public <T> List<T> createAnyList(String data, TypeReference<List<T>> type) throws IOException {
		return mapper.readValue(data, type);
	}
}
