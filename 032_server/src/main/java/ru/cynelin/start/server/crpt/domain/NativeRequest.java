package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.RequestBodyEntity;

/**
 * Implemented by requests that build their body themselves from the given HTTP request and mapper.
 */
public interface NativeRequest {

    /**
     * Specifies the object to form the body of the Request being created
     *
     * @param objectMapper JSON mapper to use. Note that it should be provided by some common infrastructure
     * @return body request entity
     */
    RequestBodyEntity getBody(ObjectMapper objectMapper, HttpRequestWithBody request);
}
