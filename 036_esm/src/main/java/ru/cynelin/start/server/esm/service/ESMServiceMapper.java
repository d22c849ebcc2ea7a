/*
 * Configures the inherited Jackson mapper for ESM messages. It registers java.time support and
 * writes dates as text, not timestamps. Parsed dates keep their own offset instead of being
 * shifted to the context zone. Names use lower camel case, null and empty values are left out,
 * fields are read directly at any visibility, and unknown properties are skipped.
 */
package ru.cynelin.start.server.esm.service;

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

public class ESMServiceMapper extends DefaultServerMapper {

  public ESMServiceMapper() {
    super();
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
  
          // Every member declared on BaseRequest itself counts as ignored. Request JSON therefore
          // carries only fields declared in its subclasses.
          @Override
          public boolean hasIgnoreMarker(AnnotatedMember member) {
            return member.getDeclaringClass() == BaseRequest.class || super.hasIgnoreMarker(member);
          }
        }
    );
  }

}
