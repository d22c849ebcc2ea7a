/*
 * Waits for one payment result over a plain web socket. start closes any earlier client, connects
 * with the access token as a handshake header, and sends the sale token as JSON. The waiting flag
 * is shared by the caller's thread and the socket's thread and gates both outcomes. A message
 * while waiting is parsed and passed to notifyPayment, and a close while waiting becomes a
 * ConnectionErrorEvent. Both notify methods call stop first, which clears the flag, so later
 * messages and the close that follows are ignored.
 */
package ru.cynelin.newpay.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.server.DefaultServerMapper;

/**
 * Waits for the payment result on the web socket server the operation names (Java-WebSocket):
 * subscribes with the sale token, the first message is the result.
 */
public class NewPayWebSocket implements PaymentStatusWaiter {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private PaymentListener listener;
    private ObjectMapper mapper = DefaultServerMapper.getInstance().getMapper();
    private volatile WebSocketClient client;
    /**
     * Volatile because the caller writes it and the socket's thread reads it.
     */
    private volatile boolean waiting;

    @Override
    public void start(String socketUrl, String accessToken, String saleToken) throws URISyntaxException {
        // Closes a client left over from an earlier start before a new one is made.
        stop();
        URI uri = new URI(socketUrl);
        // String.valueOf turns a null token into the text "null", not a null header value.
        WebSocketClient socket = new WebSocketClient(uri, Collections.singletonMap("access_token", String.valueOf(accessToken))) {
            @Override
            public void onOpen(ServerHandshake handshakeData) {
                logger.debug("Connection established on {}", uri);
            }

            @Override
            public void onMessage(String message) {
                logger.info("Event received: {}", message);
                if (waiting) {
                    notifyPayment(PaymentEvent.parseEvent(mapper, message));
                }
            }

            @Override
            public void onError(Exception ex) {
                logger.warn("Connection error: {}", ex.getMessage());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A connection lost while the result is awaited is reported; the plugin then asks for
                // the status by HTTP.
                if (waiting) {
                    notifyConnectionError(new ConnectionErrorEvent(reason));
                }
            }
        };
        client = socket;
        waiting = true;
        try {
            if (!socket.connectBlocking()) {
                throw new IllegalStateException("Не удалось подключиться к " + uri);
            }
            socket.send(mapper.writeValueAsString(Collections.singletonMap("saleToken", saleToken)));
        } catch (Exception e) {
            // A failed connect or send clears waiting so later socket events are ignored. The
            // cause is rethrown unchecked to the caller.
            waiting = false;
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void stop() {
        waiting = false;
        WebSocketClient socket = client;
        if (socket != null) {
            // not closeBlocking: stop runs on the socket's own thread when a result arrives
            socket.close();
        }
    }

    @Override
    public PaymentListener getListener() {
        return listener;
    }

    @Override
    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }
}
