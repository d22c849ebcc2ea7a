/*
 * Carries a message with a header, a plain text body and an optional HTML body. Whether an HTML
 * body is present decides isHTML.
 */
package ru.vallera.viki.gwt.core.client.dto;

public class MessageInfo extends Info {
    private String header;
    private String message;
    private String html;

    public MessageInfo(String header, String message, String html) {
        this.header = header;
        this.message = message;
        this.html = html;
    }

    // GWT
    public MessageInfo() {
    }

    public String getHeader() {
        return header;
    }

    public MessageInfo setHeader(String header) {
        this.header = header;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public MessageInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getHtml() {
        return html;
    }

    public MessageInfo setHtml(final String html) {
        this.html = html;
        return this;
    }

    public boolean isHTML() {
        // An empty HTML string still counts as HTML; only null makes this false.
        return html != null;
    }

}
