/*
 * Listens on a port and keeps one ERP client at a time. The client is identified by a uuid header
 * or a UUID query parameter. A second client receives an error Request and is not stored. After a
 * client is accepted, status is refreshed and the optional onConnect callback runs. Every incoming
 * message goes to the listener through CoreExecutor, and sendMessage and processException target
 * the stored client.
 */
package ru.cynelin.start.server.erp.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.utils.PropertyUtil;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.start.server.erp.SocketManager;
import ru.cynelin.start.server.erp.StatusListener;
import ru.cynelin.start.server.erp.client.WebSocketClient;
import ru.cynelin.start.server.erp.domain.ExceptionHolder;
import ru.cynelin.start.server.erp.domain.Request;

public class WebSocketServer extends org.java_websocket.server.WebSocketServer implements SocketManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ObjectMapper mapper;
    /**
     * This installation's UUID from license settings, used as the sender of error requests.
     */
    private final UUID uuid = SettingsManager.getSettings(LicenseSettings.class).getUUID();
    private StatusListener statusListener;
    private final Consumer<String> messageListener;
    /**
     * The one accepted client connection, or null when none is stored.
     */
    private WebSocket webSocket;
    private UUID erpUUID;
    private Runnable onConnect;

    public WebSocketServer(ObjectMapper mapper, int port, Consumer<String> messageListener) {
        super(new InetSocketAddress(port));
        this.mapper = mapper;
        this.messageListener = messageListener;
    }

    /**
     * Status is reported right after starting; with no client yet the listener gets onDisconnect.
     */
    @Override
    public void start() {
        super.start();
        updateStatus();
    }

    /**
     * Nothing is sent when no open client is stored, but the message is still logged.
     */
    @Override
    public void sendMessage(String message) {
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.send(message);
        }
        logger.debug("Sent a message:\n{}", message);
    }

    @Override
    public void onOpen(WebSocket webSocket, ClientHandshake clientHandshake) {
        // The uuid header wins. If it is blank, the query part after "?" is split on "&" and its
        // case-sensitive UUID property is used, for example "/erp?UUID=<uuid>&x=1". If the value
        // is missing or malformed, UUID.fromString throws.
        erpUUID = UUID.fromString(StringUtils.defaultIfBlank(
                clientHandshake.getFieldValue("uuid"),
                PropertyUtil.parseProperties(StringUtils.substringAfter(clientHandshake.getResourceDescriptor(), "?")
                        .split("&"))
                        .getProperty("UUID")));
        logger.debug("Web client with UUID {} has connected", erpUUID);
        // A second connection gets an error Request with the exception message and is not stored.
        if (this.webSocket != null) {
            sendException(webSocket, erpUUID, new Exception(String.format("Client with UUID %s already connected", erpUUID)));
            return;
        }
        // The socket is stored before updateStatus so the listener sees a connected client with an
        // ERP UUID, which gives onConnect.
        this.webSocket = webSocket;
        updateStatus();
        Optional.ofNullable(onConnect).ifPresent(Runnable::run);
    }

    @Override
    public void onClose(WebSocket webSocket, int i, String s, boolean b) {
        // The socket is already closed here, so the listener gets onDisconnect. The log prefers
        // the UUID from the closing socket's query and falls back to the stored one.
        updateStatus();
        Properties props = PropertyUtil.parseProperties(StringUtils.substringAfter(webSocket.getResourceDescriptor(), "?").split("&"));
        logger.debug("Web client with UUID {} has disconnected", ObjectUtils.defaultIfNull(props.getProperty("UUID"), erpUUID));
        this.webSocket = null;
        erpUUID = null;
    }

    /**
     * Reports the exception to the stored client as an error Request.
     */
    @Override
    public void processException(Exception e) {
        sendException(webSocket, erpUUID, e);
    }

    /**
     * Passes every message to the listener, whichever socket sent it.
     */
    @Override
    public void onMessage(WebSocket webSocket, String s) {
        CoreExecutor.runAsync(() -> Optional.ofNullable(messageListener).ifPresent(listener -> listener.accept(s)), WebSocketClient.class);
    }

    @Override
    public UUID getErpUUID() {
        return erpUUID;
    }

    /**
     * Builds a Request with this installation as sender, the given destination and an
     * ExceptionHolder as data, pretty-printed with the injected mapper. If serialization fails,
     * the error is only logged.
     */
    private void sendException(WebSocket webSocket, UUID destUUID, Exception e) {
        try {
            logger.error("Send exception '{}' to web client with UUID {}", e.getMessage(), destUUID);
            webSocket.send(mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(new Request<ExceptionHolder>()
                            .setUuid(uuid)
                            .setDestination(destUUID)
                            .setData(new ExceptionHolder(e))));
        } catch (JsonProcessingException ex) {
            logger.error("Can't sent exception '{}' to web client with UUID {}. Exception message is {}", e.getMessage(), destUUID, ex.getMessage());
        }
    }

    @Override
    public void onError(WebSocket webSocket, Exception e) {
        logger.error("onError({}, {})", webSocket, e.getMessage());
    }

    @Override
    public void onStart() {
        // Sets the library's lost-connection check to 60 seconds once the server is running.
        setConnectionLostTimeout(60);
        logger.debug("WebSocket Server started on {}:{}", StartSystemInfo.getIpAddress(), getAddress().getPort());
    }

    @Override
    public boolean isConnected() {
        return webSocket != null && webSocket.isOpen();
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
        updateStatus();
    }

    @Override
    public StatusListener getStatusListener() {
        return statusListener;
    }

    /**
     * The callback runs after each client that is accepted as the stored connection.
     */
    public void setOnConnect(Runnable onConnect) {
        this.onConnect = onConnect;
    }
}
