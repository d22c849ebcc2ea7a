package ru.cynelin.start.server.hub.taskprocessor.fn_documents;

/**
 * A fiscal document read for the hub, with its type named as the hub method that carries it.
 */
public class FnDocumentWithType<T> {
    private String type;
    private T document;

    public String getType() {
        return type;
    }

    public FnDocumentWithType<T> setType(String type) {
        this.type = type;
        return this;
    }

    public T getDocument() {
        return document;
    }

    public FnDocumentWithType<T> setDocument(T document) {
        this.document = document;
        return this;
    }
}
