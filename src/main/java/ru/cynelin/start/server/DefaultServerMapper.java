package ru.cynelin.start.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON mapping of server requests and responses. Subclasses configure {@link #mapper} for their server.
 */
public class DefaultServerMapper {
	private static final DefaultServerMapper INSTANCE = new DefaultServerMapper();

	protected final ObjectMapper mapper = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static DefaultServerMapper getInstance() {
		return INSTANCE;
	}

	public ObjectMapper getMapper() {
		return mapper;
	}

	public <T> T createAnyData(String data, Class<T> type) throws IOException {
		return mapper.readValue(data, type);
	}
}
