/*
 * Holds one outgoing server request. Only uuid and data are serialized to JSON. Fields marked
 * @JsonIgnore carry the transport details: the class the response is read into, the URL, header
 * and query parameters, and form fields. The three maps start empty and their getters hand out the
 * live maps, so callers fill them in place before the request is sent.
 */
package ru.cynelin.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BaseRequest<T> {

    /**
     * Set by the two longer constructors or later through setUuid; it stays null otherwise.
     */
    private UUID uuid;
    private BaseRequestData data;

    @JsonIgnore
    private final Class<T> responseType;
    @JsonIgnore
    private final String url;
    @JsonIgnore
    private final Map<String, String> headerParameters = new HashMap<>();
    @JsonIgnore
    private final Map<String, String> queryParameters = new HashMap<>();
    @JsonIgnore
    private final Map<String, Object> fields = new HashMap<>();

    public BaseRequest( Class<T> type, String url ) {
        this.responseType = type;
        this.url = url;
    }

    public BaseRequest( Class<T> type, String url, UUID uuid ) {
        this.responseType = type;
        this.url = url;
        this.uuid = uuid;
    }

    public BaseRequest( Class<T> type, String url, UUID uuid, BaseRequestData data ) {
        this.responseType = type;
        this.url = url;
        this.uuid = uuid;
        this.data = data;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    /**
     * The method named by the URL: "register/v1" gives "register".
     */
    @JsonIgnore
    public MethodMapping getMethodMapping() {
        // The cut is at the last "/v", so "a/v1/b/v2" gives "a/v1/b", and a URL without "/v" is
        // returned whole; the URL is read again on each call of the returned mapping.
        return () -> url.contains("/v") ? url.substring(0, url.lastIndexOf("/v")) : url;
    }

    /**
     * Form fields of a request sent as a form instead of a JSON body.
     */
    @JsonIgnore
    public Map<String, Object> getFields() {
        return fields;
    }

    public Map<String, String> getHeaderParameters() {
        return headerParameters;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public String getUrl() {
        return url;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns this so the call can be chained, though typed as the raw BaseRequest.
     */
    public BaseRequest setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public void setData(BaseRequestData data) {
        this.data = data;
    }

    public BaseRequestData getData() {
        return data;
    }
}
