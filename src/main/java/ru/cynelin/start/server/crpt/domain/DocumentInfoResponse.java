package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.start.server.crpt.objects.DocumentStatus;

/**
 * Status of a created document. The service answers a list of one document; fill takes its first
 * entry.
 */
public class DocumentInfoResponse extends BaseResponse implements NativeResponse {
    @JsonProperty("status")
    private DocumentStatus status;
    @JsonProperty("type")
    private String type;
    @JsonProperty("errorDescription")
    private String errorDescription;
    @JsonProperty("errors")
    private List<String> errors;

    @Override
    public <T> T fill(ObjectMapper objectMapper, String jsonResponse) throws IOException {
        JsonNode node = objectMapper.readTree(jsonResponse);
        if (node != null && node.isArray()) {
            node = node.size() > 0 ? node.get(0) : null;
        }
        if (node != null) {
            objectMapper.readerForUpdating(this).readValue(node);
        }
        return (T) this;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public DocumentInfoResponse setStatus(DocumentStatus status) {
        this.status = status;
        return this;
    }

    public String getType() {
        return type;
    }

    public DocumentInfoResponse setType(String type) {
        this.type = type;
        return this;
    }

    public DocumentInfoResponse setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
        return this;
    }

    /**
     * The listed errors, one a line, else the single description.
     */
    @JsonIgnore
    public String getErrorsDescription() {
        return errors != null && !errors.isEmpty() ? String.join("\n", errors)
                : StringUtils.defaultIfBlank(errorDescription, status != null ? status.name() : null);
    }

    /**
     * A processing error of the service lets the sale go on; a rejected document does not.
     */
    public boolean canSkip() {
        return status == DocumentStatus.PROCESSING_ERROR;
    }
}
