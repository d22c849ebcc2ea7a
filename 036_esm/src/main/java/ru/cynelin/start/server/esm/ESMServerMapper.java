/*
 * Configures the Jackson mapper inherited from DefaultServerMapper for ESM JSON. Property names
 * use snake_case, so errorCode maps to error_code. java.time values are written as dates instead
 * of numeric timestamps, and parsed values keep their offsets instead of being adjusted to the
 * context time zone. Empty values are left out, fields are read directly whatever their
 * visibility, and unknown properties are ignored.
 */
package ru.cynelin.start.server.esm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.DefaultServerMapper;

public class ESMServerMapper extends DefaultServerMapper {
    public ESMServerMapper() {
        mapper.registerModules(new JavaTimeModule())
              .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
              .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
              .setDateFormat(StdDateFormat.getInstance())
              .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
              .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
              .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
              .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
              .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                  private static final long serialVersionUID = 9165306542056697387L;
                  @Override
                  public boolean hasIgnoreMarker(final AnnotatedMember m) {
                      // Ignores every member declared in BaseRequest itself, so only fields of
                      // request subclasses reach the JSON body.
                      return m.getDeclaringClass() == BaseRequest.class || super.hasIgnoreMarker(m);
                  }
              });
    }
}
