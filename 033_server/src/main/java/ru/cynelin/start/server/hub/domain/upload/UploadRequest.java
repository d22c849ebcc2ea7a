/*
 * Builds an upload request whose identity travels as query parameters rather than as a payload;
 * the expected response type is UploadResponseData itself.
 */
package ru.cynelin.start.server.hub.domain.upload;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.semver.Version;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class UploadRequest extends BaseRequest<UploadResponseData> {
    public UploadRequest(UUID requestId, String model, Version version) {
        super(UploadResponseData.class, HubMethodMapping.UPLOAD.getUrl());
        // The request id is not handed to the BaseRequest constructor here, so it reaches the hub
        // only as the "uuid" query value, next to model and version.
        getQueryParameters().put("uuid", requestId.toString());
        getQueryParameters().put("model", model);
        getQueryParameters().put("version", version.toComparableString());
    }
}
