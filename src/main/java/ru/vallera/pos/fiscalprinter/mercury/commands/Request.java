package ru.vallera.pos.fiscalprinter.mercury.commands;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * A command to the Mercury driver service: the JSON of the object's fields with "command" and, in a
 * session, "sessionKey", sent after its length as a 4-byte big-endian number. Two requests are equal
 * when they send the same JSON apart from the session key.
 */
public class Request<T extends Response> {
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    @JsonIgnore
    private final Class<T> responseType;
    private final String command;
    private String sessionKey;

    public Request(Class<T> responseType, String command) {
        this.responseType = responseType;
        this.command = command;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Commands of the "sessions" package run in a session of the service.
     */
    public boolean isSessional() {
        return true;
    }

    /**
     * Whether an answer may be reused for an equal request.
     */
    public boolean isCached() {
        return false;
    }

    public Request<T> setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        return this;
    }

    public Duration getWaitTimeout() {
        return TIMEOUT;
    }

    public byte[] getBytes() throws JsonProcessingException {
        byte[] json = MAPPER.writeValueAsBytes(this);
        return ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
    }

    private ObjectNode withoutSession() {
        ObjectNode node = MAPPER.valueToTree(this);
        node.remove("sessionKey");
        return node;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && withoutSession().equals(((Request<?>) o).withoutSession());
    }

    @Override
    public int hashCode() {
        return withoutSession().hashCode();
    }

    @Override
    public String toString() {
        try {
            return getClass().getSimpleName() + MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return getClass().getSimpleName() + "[" + command + "]";
        }
    }
}
