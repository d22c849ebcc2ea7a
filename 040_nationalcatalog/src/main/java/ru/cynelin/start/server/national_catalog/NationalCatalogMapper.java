/*
 * Sets up the inherited Jackson mapper for catalog JSON. Property names use snake_case and are
 * taken from fields of any visibility. Empty values are left out when writing, unknown incoming
 * properties are ignored, and dates are written as text rather than numeric timestamps.
 */
package ru.cynelin.start.server.national_catalog;

import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.DefaultServerMapper;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.fasterxml.jackson.annotation.PropertyAccessor.FIELD;
import static com.fasterxml.jackson.databind.DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE;
import static com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES;
import static com.fasterxml.jackson.databind.PropertyNamingStrategies.SNAKE_CASE;
import static com.fasterxml.jackson.databind.SerializationFeature.WRITE_DATES_AS_TIMESTAMPS;

public class NationalCatalogMapper extends DefaultServerMapper {

    public NationalCatalogMapper() {
        mapper
            .registerModules(new JavaTimeModule())
            .disable(ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .disable(WRITE_DATES_AS_TIMESTAMPS)
            .setDateFormat(StdDateFormat.getInstance())
            .setSerializationInclusion(NON_EMPTY)
            .setPropertyNamingStrategy(SNAKE_CASE)
            .setVisibility(FIELD, ANY)
            .configure(FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                private static final long serialVersionUID = 9165306542056697387L;

                @Override
                public boolean hasIgnoreMarker(AnnotatedMember m) {
                    // Treats every member declared on ru.cynelin.domain.BaseRequest as ignored, so
                    // that class's fields are neither written nor read in any subclass. Members
                    // declared on subclasses are still mapped unless their own annotations say
                    // otherwise.
                    return m.getDeclaringClass() == BaseRequest.class || super.hasIgnoreMarker(m);
                }
            });
    }
}
