/*
 * Reconfigures the inherited Jackson mapper for the module's JSON. Java time values are written as
 * ISO strings, names use lowerCamelCase, and fields of any visibility are serialized. Empty values
 * are left out and unknown incoming properties are ignored. Members declared on BaseRequest are
 * skipped, so only a subclass's own fields reach the JSON.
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
    super();
    // With timestamps disabled, dates are written as text. With context time-zone adjustment
    // disabled, parsed dates keep the offset from the payload.
    mapper.registerModules(new JavaTimeModule())
        .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .setDateFormat(StdDateFormat.getInstance())
        .setPropertyNamingStrategy(PropertyNamingStrategies.LOWER_CAMEL_CASE)
        .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
          private static final long serialVersionUID = 9165306542056697387L;
          @Override
          public boolean hasIgnoreMarker(AnnotatedMember m) {
            // Any member whose declaring class is exactly BaseRequest is treated as ignored, while
            // members declared in subclasses follow the normal annotation rules.
            return m.getDeclaringClass() == BaseRequest.class || super.hasIgnoreMarker(m);
          }
        });
  }
}
