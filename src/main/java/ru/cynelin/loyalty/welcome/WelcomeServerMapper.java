package ru.cynelin.loyalty.welcome;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.SerializationFeature;

import ru.cynelin.start.server.DefaultServerMapper;

/**
 * JSON mapping of the Welcome loyalty API: times as ISO text with offset, absent fields left out.
 */
public class WelcomeServerMapper extends DefaultServerMapper {

    public WelcomeServerMapper() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
