package ru.cynelin.start.license;

import com.fasterxml.jackson.databind.SerializationFeature;

import ru.cynelin.start.server.DefaultServerMapper;

/**
 * JSON mapping of the licence server: dates as ISO text.
 */
public class LicenseServerMapper extends DefaultServerMapper {
    public LicenseServerMapper() {
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
