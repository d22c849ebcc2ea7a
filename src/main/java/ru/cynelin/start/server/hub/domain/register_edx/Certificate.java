/*
 * Holds a certificate's thumbprint and Base64 body as strings, with chained setters returning
 * this; nothing checks that the thumbprint matches the body.
 */
package ru.cynelin.start.server.hub.domain.register_edx;

/**
 * The signing certificate: its thumbprint and its body in Base64.
 */
public class Certificate {
    private String thumbprint;
    private String body;

    public String getThumbprint() {
        return thumbprint;
    }

    public Certificate setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Certificate setBody(String body) {
        this.body = body;
        return this;
    }
}
