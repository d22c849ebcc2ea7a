/*
 * Keeps one outgoing WebSocket connection to a fixed URI, identifying itself with a uuid header
 * and optional Basic authorization. connect stores the authorization, enables reconnection and
 * blocks until the handshake ends. Each connect then schedules a 30-second ping that, on a closed
 * link, queues a reconnect 3 seconds later on a separate executor. Incoming text goes to the
 * message listener through CoreExecutor, and every open or close refreshes the status listener.
 * Close codes 4000 and 1002, or disconnect on an open link, switch reconnection off.
 */
package ru.cynelin.start.server.erp.client;

import java.net.URI;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.server.erp.SocketManager;
import ru.cynelin.start.server.erp.StatusListener;

public class WebSocketClient implements SocketManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Runs only the delayed reconnect attempts, so they never wait behind the ping task.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs the periodic ping; disconnect shuts it down.
     */
    private final ScheduledExecutorService pingExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ERPSettings settings = SettingsManager.getSettings(ERPSettings.class);
    private final UUID uuid;
    private final URI uri;
    private final Consumer<String> messageListener;
    /**
     * Set by connect and cleared by disconnect, by a failed connect and by close codes 4000 or
     * 1002; onClose reconnects only while it is true.
     */
    private final AtomicBoolean canReconnect = new AtomicBoolean(false);
    /**
     * True from the start of a scheduled reconnect until onOpen or onClose, so reconnect skips
     * queuing a second attempt meanwhile.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Holds the ping schedule of the current client so it can be cancelled before that client is
     * replaced.
     */
    private final AtomicReference<ScheduledFuture<?>> pingTask = new AtomicReference<>();
    private StatusListener statusListener;
    private org.java_websocket.client.WebSocketClient client;
    /**
     * Last header value passed to connect, reused when a ping finds the link down.
     */
    private String authorization;

    /**
     * uuid is not checked here, but createClient calls uuid.toString(), so a null uuid fails
     * inside connect and is logged there.
     */
    public WebSocketClient(UUID uuid, URI uri, Consumer<String> messageListener) {
        if (uri == null) {
            throw new IllegalArgumentException("Не указан URL сервера");
        }
        this.uuid = uuid;
        this.uri = uri;
        this.messageListener = messageListener;
    }

    // метод отправления сообщений через сокет
    @Override
    public void sendMessage(String message) {
        // With no open client the message is dropped without a log entry or error.
        if (client != null && client.isOpen()) {
            // вызываем метод отправления
            client.send(message);
            logger.debug("Sent a message:\n{}", message);
        }
    }

    //метод закрытия сокета
    public void disconnect() {
        if (isConnected()) {
            try {
                // Reconnection is switched off before the blocking close, so the onClose that this
                // close triggers does not schedule a new attempt.
                canReconnect.set(false);
                client.closeBlocking();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        pingExecutor.shutdownNow();
    }

    public void connect() {
        connect(null);
    }

    public void connect(String username, String password) {
        // Builds an HTTP Basic value from "username:password" in the platform charset; for example
        // "a" and "b" give "Basic YTpi". If either part is blank, no Authorization header is sent.
        connect(StringUtils.isAnyBlank(username, password)
            ? null
            : "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
    }

    // метод открытия сокета
    public void connect(String authorization) {
        // Any exception from connecting is logged and stops automatic reconnection until connect
        // is called again.
        try {
            this.authorization = authorization;
            canReconnect.set(true);
            connecting(authorization);
        } catch (Exception e) {
            logger.warn("Connection error: {}", e.getMessage());
            canReconnect.set(false);
        }
    }

    private void reconnect(String authorization) {
        if (connecting.get()) {
            logger.warn("Connecting in progress");
            return;
        }
        // After 3 seconds the task marks the attempt as running and calls connect with the same
        // authorization, which re-enables reconnection.
        scheduledExecutor.schedule(() -> {
            connecting.set(true);
            logger.debug("Reconnecting...");
            connect(authorization);
        }, 3, TimeUnit.SECONDS);
    }

    private void connecting(String authorization) throws Exception {
        if (client != null) {
            // The old ping task is cancelled first so it cannot ping or reconnect the client being
            // replaced. Closing with 4000 makes that client's onClose clear canReconnect instead
            // of scheduling a reconnect.
            Optional.ofNullable(pingTask.getAndSet(null))
                .ifPresent(t -> t.cancel(true));
            // если уже есть клиент, принудительно закрываем его соединение
            client.close(4000);
        }

        // создаем клиент вебсокета
        client = createClient(uuid, authorization);

        // The boolean result is not checked. The ping task is scheduled anyway, and if the link is
        // down its first run after 30 seconds schedules a reconnect.
        client.connectBlocking();

        pingTask.set(pingExecutor.scheduleAtFixedRate(this::sendPing, 30, 30, TimeUnit.SECONDS));
    }

    /**
     * Every exception is caught because a fixed-rate task that throws gets no further runs from
     * its executor.
     */
    private void sendPing() {
        try {
            if (!isConnected()) {
                logger.warn("Can't sendPing. Try to reconnect");
                reconnect(authorization);
            } else {
                logger.trace("sendPing");
                client.sendPing();
            }
        } catch (Exception e) {
            logger.warn("Can't send ping. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * The ERP UUID comes from settings, so updateStatus reports onConnect or onOpen depending on
     * whether the settings hold one.
     */
    @Override
    public UUID getErpUUID() {
        return settings.getErpUUID();
    }

    /**
     * Builds a library client whose callbacks share this object's flags and listeners; the uuid
     * header is always sent, and Authorization only when given.
     */
    private org.java_websocket.client.WebSocketClient createClient(UUID uuid, String authorization) {
        logger.debug("Create web socket client to {} with UUID {}", uri, uuid);
        Map<String, String> header = new HashMap<>();
        header.put("uuid", uuid.toString());
        if (authorization != null) {
            header.put("Authorization", authorization);
        }
        //клиент вебсокета
        org.java_websocket.client.WebSocketClient client = new org.java_websocket.client.WebSocketClient(uri, header) {
            @Override
            public boolean connectBlocking() throws InterruptedException {
                logger.debug("Try to connectBlocking()");
                boolean result = super.connectBlocking();
                logger.debug("Call connectBlocking() has {}", result ? "completed" : "uncompleted");
                return result;
            }

            //при подключении в лог пишется сообщение что подключение прошло удачно
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Clears the in-progress flag, then logs the headers. Unless the debug flag is on,
                // the Authorization value is masked as stars of the same length, for example
                // "Basic YTpi" becomes ten stars.
                connecting.set(false);
                logger.debug("Connection established on {}\nheader params:\n\t{}\n",
                    uri.toString(),
                    header.entrySet().stream()
                        .map(e -> String.format("%s = [%s]", e.getKey(), DebugUtils.hasDebugFlag() || !"Authorization".equalsIgnoreCase(e.getKey()) ? e.getValue() : StringUtils.repeat('*', StringUtils.length(e.getValue()))))
                        .collect(Collectors.joining("\n\t")
                        )
                );
                updateStatus();
            }

            //при получении сообщения оно передается обработчику
            @Override
            public void onMessage(String s) {
                //запускаем обработчик сообщения
                CoreExecutor.runAsync(() -> Optional.ofNullable(messageListener).ifPresent(listener -> listener.accept(s)), WebSocketClient.class);
            }

            //при ошибке подключения в лог выдается сообщение об ошибке
            @Override
            public void onError(Exception e) {
                logger.warn("Connection error: {}", e.getMessage());
            }

            //при закрытии сокета бросается сообщение что соединение закрыто
            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Order matters: the flag is cleared and status reported before deciding whether
                // to retry, so a retry scheduled here is not skipped as in progress.
                connecting.set(false);
                updateStatus();
                logger.warn("Connection was closed with code: {}, reason: {}, remote:{}", code, reason, remote);
                // 4000 is the code this class uses when replacing its own client, and 1002 is the
                // WebSocket protocol-error code. Neither one triggers a retry.
                if (code == 4000 || code == 1002) {
                    canReconnect.set(false);
                }
                if (canReconnect.get()) {
                    WebSocketClient.this.reconnect(authorization);
                }
            }
        };
        // Enables the library's own lost-connection check with a 60-second interval.
        client.setConnectionLostTimeout(60);
        return client;
    }

    /**
     * Setting a listener reports the current state to it at once.
     */
    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
        updateStatus();
    }

    @Override
    public StatusListener getStatusListener() {
        return statusListener;
    }

}
