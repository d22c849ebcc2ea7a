/*
 * Configures the mapper inherited from DefaultServerMapper for this service's JSON. Java time
 * types are registered and written as text rather than timestamps, and deserialized dates are not
 * shifted to the context time zone. Property names follow CRPTPropertyNameStrategy, and empty
 * values are left out. Fields are used whatever their access modifier, and unknown JSON properties
 * are ignored instead of failing.
 */
package ru.cynelin.start.server.crpt;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.crpt.utils.CRPTPropertyNameStrategy;

public class CRPTServerMapper extends DefaultServerMapper {
    public CRPTServerMapper() {
        mapper.registerModules(new JavaTimeModule())
                .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .setDateFormat(StdDateFormat.getInstance())
                .setPropertyNamingStrategy(new CRPTPropertyNameStrategy())
                .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                    private static final long serialVersionUID = 9_165_306_542_056_697_387L;

                    // Treats every member declared directly on BaseRequest as ignored, so its own
                    // fields and accessors never reach JSON; members declared by subclasses still
                    // follow the usual annotation rules.
                    @Override
                    public boolean hasIgnoreMarker(AnnotatedMember m) {
                        return m.getDeclaringClass() == BaseRequest.class
                                || super.hasIgnoreMarker(m);
                    }
                });
    }
}
