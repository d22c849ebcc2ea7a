package ru.cynelin.start.server.hub.taskprocessor.fn_documents;

import ru.vallera.pos.fiscalprinter.FnDocument;
import ru.vallera.pos.fiscalprinter.FnDocumentType;

/**
 * Turns a document read from the FN into the hub's form. Only receipts can be parsed.
 */
public interface FnDocumentParser {

    FnDocumentWithType<?> parse();

    static FnDocumentParser getByDocument(FnDocument document, boolean optionInfoActivated) {
        if (document != null && document.getType() == FnDocumentType.RECEIPT) {
            return new FnPurchaseParser(document, optionInfoActivated);
        }
        throw new IllegalArgumentException("Unsupported FN document type: " + (document == null ? null : document.getType()));
    }
}
