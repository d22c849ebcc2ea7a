/*
 * Content type for JSON in UTF-8; toString gives the full header value.
 */
package ru.cynelin.start.server;

public enum MediaType {
    JSON_UTF_8("application/json", "charset=utf-8");

    private final String header;

    MediaType(String type, String charset) {
        // For JSON_UTF_8 this produces "application/json; charset=utf-8".
        header = String.format("%s; %s", type, charset);
    }

    @Override public String toString() {
        return header;
    }
}
