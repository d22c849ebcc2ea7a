/*
 * Storage operations for raw document packages, keyed by doc flow id, document id, reglament code
 * and transaction code, and for parsed DocumentEntity records, keyed by doc flow id and document
 * id. deleteDocument takes only a document id.
 */
package ru.cynelin.edo.db;

import java.time.LocalDateTime;
import java.util.Map;

import ru.cynelin.edo.RawEdoDoc;

public interface EdoDAO
{
    Map<String, Map<String, RawEdoDoc>> getAllInvoices();

    boolean rawDocumentExists(String docFlowId, String docId, String reglamentCode, String transactionCode);

    RawEdoDoc getRawEdoDoc(String docFlowId, String docId);

    byte[] getBody(String docFlowId, String docId, String reglamentCode, String transactionCode);

    byte[] getBody(String docFlowId, String docId);

    void saveRawDocument(RawEdoDoc rawEdoDoc, LocalDateTime now);

    DocumentEntity getDocument(String docFlowId, String docId);

    void saveDocument(DocumentEntity document);

    void deleteDocument(String docId);
}
