/*
 * Holds the web socket server, socket server and access token used to get an operation's payment
 * result. It is a mutable bean filled through setters. Equality and hash code cover all three
 * fields.
 */
package ru.cynelin.yandex.domain;

import java.util.Objects;

/**
 * Where the payment result of an operation is pushed: socket servers and the access token.
 */
public class DataSocket {
    private String webSocketServer;
    private String socketServer;
    private String accessToken;

    public String getWebSocketServer() {
        return webSocketServer;
    }

    public void setWebSocketServer(String webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

    public String getSocketServer() {
        return socketServer;
    }

    public void setSocketServer(String socketServer) {
        this.socketServer = socketServer;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null fields as equal, so two empty instances compare equal.
        if (this == o) return true;
        if (!(o instanceof DataSocket)) return false;
        DataSocket that = (DataSocket) o;
        return Objects.equals(webSocketServer, that.webSocketServer) && Objects.equals(socketServer, that.socketServer)
                && Objects.equals(accessToken, that.accessToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(webSocketServer, socketServer, accessToken);
    }
}
