package ru.cynelin.localcrpt;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static com.fasterxml.jackson.annotation.PropertyAccessor.FIELD;

import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.DefaultServerMapper;

/**
 * JSON mapping of the local CRPT module: the request fields themselves make the body (nulls left
 * out), never the members of BaseRequest.
 */
public class CRPTLocalServerMapper extends DefaultServerMapper {

    public CRPTLocalServerMapper() {
        mapper.setSerializationInclusion(NON_NULL)
            .setVisibility(FIELD, ANY)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean hasIgnoreMarker(AnnotatedMember m) {
                    return m.getDeclaringClass() == BaseRequest.class || super.hasIgnoreMarker(m);
                }
            });
    }
}
