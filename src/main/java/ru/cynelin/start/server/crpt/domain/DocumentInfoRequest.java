/*
 * Builds the document status call with a Bearer token and the product group as "pg".
 */
package ru.cynelin.start.server.crpt.domain;

import ru.cynelin.domain.BaseRequest;
import ru.vallera.pos.start.CRPTProductGroup;

public class DocumentInfoRequest extends BaseRequest<DocumentInfoResponse> {
    private final String docId;

    public DocumentInfoRequest(String token, String docId, CRPTProductGroup group) {
        // The id is placed in the path, so "abc" gives "v4/true-api/doc/abc/info".
        super(DocumentInfoResponse.class, String.format("%s/true-api/doc/%s/info", "v4", docId));
        getHeaderParameters().put("Authorization", "Bearer " + token);
        getQueryParameters().put("pg", group.name());
        // Kept so callers can match the reply to the document.
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }
}
