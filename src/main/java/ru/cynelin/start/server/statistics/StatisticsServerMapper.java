package ru.cynelin.start.server.statistics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;

import ru.cynelin.start.server.DefaultServerMapper;

/**
 * The statistics report is written from its fields (most have setters only).
 */
public class StatisticsServerMapper extends DefaultServerMapper {

    public StatisticsServerMapper() {
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }
}
