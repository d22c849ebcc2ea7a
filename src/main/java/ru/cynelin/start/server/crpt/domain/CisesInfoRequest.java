/*
 * Asks for information on several codes at once, authorized with a Bearer token. getBody writes
 * the code list itself as the request body instead of the object's fields.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.RequestBodyEntity;

import java.util.List;

import ru.cynelin.domain.BaseRequest;

/**
 * Information on a list of codes; the body is the bare JSON array of the codes.
 */
public class CisesInfoRequest extends BaseRequest<CisesInfoResponse> implements NativeRequest {
    private final List<String> cises;

    public CisesInfoRequest(String token, List<String> cises) {
        super(CisesInfoResponse.class, String.format("%s/true-api/cises/info", "v3"));
        // The token goes into the Authorization header as "Bearer " followed by the token.
        getHeaderParameters().put("Authorization", "Bearer " + token);
        this.cises = cises;
    }

    @Override
    public RequestBodyEntity getBody(ObjectMapper objectMapper, HttpRequestWithBody request) {
        try {
            // The list is written as a plain JSON array, so ["a","b"] is the whole body.
            return request.body(objectMapper.writeValueAsString(cises));
        } catch (JsonProcessingException e) {
            // The checked JSON error is rethrown unchecked, with its message kept.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
