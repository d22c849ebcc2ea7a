package ru.cynelin.start.server.hub.domain.upload;

import java.util.Map;

/**
 * Where to upload a log: its id, the upload address and the headers and query parameters the
 * upload must carry.
 */
public class UploadResponseData {
    private String id;
    private String url;
    private Map<String, String> headers;
    private Map<String, String> parameters;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
