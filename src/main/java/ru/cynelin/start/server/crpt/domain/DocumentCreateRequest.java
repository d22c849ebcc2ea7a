/*
 * Builds the create-document call: the token goes in the Authorization header, the product group
 * in the "pg" query parameter, and the raw document bytes, type and signature in the JSON body.
 * The reply is read as plain String text.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Base64;

import ru.cynelin.start.server.crpt.objects.UniversalDocumentType;
import ru.vallera.pos.start.CRPTProductGroup;

/**
 * Creates a signed document of the product group; the answer is the document id as plain text.
 */
public class DocumentCreateRequest extends ru.cynelin.domain.BaseRequest<String> {
    /**
     * Always sent as "MANUAL", whatever the caller passes.
     */
    @JsonProperty("document_format")
    private final String documentFormat = "MANUAL";
    @JsonProperty("product_document")
    private final String productDocument;
    @JsonProperty("type")
    private final UniversalDocumentType type;
    @JsonProperty("signature")
    private final String signature;

    public DocumentCreateRequest(String token, CRPTProductGroup group, byte[] data, UniversalDocumentType type,
            String signature) {
        super(String.class, String.format("%s/true-api/lk/documents/create", "v3"));
        getHeaderParameters().put("Authorization", "Bearer " + token);
        // The enum constant's name is sent as the group value.
        getQueryParameters().put("pg", group.name());
        // The bytes are Base64-encoded, so {1, 2, 3} becomes "AQID".
        this.productDocument = Base64.getEncoder().encodeToString(data);
        this.type = type;
        this.signature = signature;
    }

    @JsonIgnore
    public UniversalDocumentType getType() {
        return type;
    }
}
