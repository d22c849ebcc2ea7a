/*
 * Waits for the payment result over a plain WebSocket. start connects and blocks until the
 * handshake finishes, then sends one JSON request built from the sale token. A received message is
 * parsed and passed to notifyPayment, and an error goes to notifyConnectionError. The canReconnect
 * flag decides whether a closed connection is retried. It is set when a connection attempt begins,
 * and cleared by a message, an error, a failed connect or stop.
 */
package ru.cynelin.yandex.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.yandex.YandexPayServerHelper;
import ru.cynelin.yandex.domain.WebSocketRequest;

/**
 * Слушаем сокет оплаты через Java-WebSocket
 *
 */
public class YandexPayWebSocket implements PaymentStatusWaiter
{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Single thread that runs delayed reconnect attempts.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * True only while the connection should be restored after an unexpected close.
     */
    private final AtomicBoolean canReconnect = new AtomicBoolean(false);
    private WebSocketClient client;
    private PaymentListener listener;
    private ObjectMapper mapper = DefaultServerMapper.getInstance().getMapper();

    @Override
    public void start(String socketUrl, String accessToken, String saleToken) throws URISyntaxException
    {
        try
        {
            // connect blocks until the socket is open or fails, so the client is ready for send.
            // The access token is not used by this transport.
            connect(new URI(socketUrl));

            String request = new WebSocketRequest(saleToken).asString(mapper);
            client.send(request);
            logger.debug("Sent a request: {}", request);
        }
        catch (Exception e)
        {
            // Every failure, including a bad URI, is wrapped in an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop()
    {
        try
        {
            // Cleared before closing, so the resulting onClose does not schedule a reconnect.
            canReconnect.set(false);
            if (client != null && client.isOpen())
            {
                client.closeBlocking();
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    public PaymentListener getListener()
    {
        return listener;
    }

    public void setListener(PaymentListener listener)
    {
        this.listener = listener;
    }

    public void setHelper(YandexPayServerHelper helper)
    {
        mapper = helper.getServerMapper().getMapper();
    }


    private void connect(URI uri) throws Exception
    {
        try
        {
            canReconnect.set(true);
            connecting(uri);
        }
        catch (Exception e)
        {
            logger.warn("Connection error: {}", e.getMessage());
            canReconnect.set(false);
            throw e;
        }
    }

    private void reconnect(URI uri)
    {
        // Runs 3 seconds later on the scheduler thread. A failure there is swallowed after connect
        // has cleared canReconnect.
        scheduledExecutor.schedule(() ->
        {
            try
            {
                logger.debug("Reconnecting...");
                connect(uri);
            }
            catch (Exception ignored)
            {
            }
        }, 3, TimeUnit.SECONDS);
    }

    private void connecting(URI uri) throws Exception
    {
        // Each attempt builds a new client and replaces the field that stop and start use.
        client = createClient(uri);
        // В отличие от client.connect() ждет подключения.
        if (!client.connectBlocking())
        {
            throw new Exception("Не удалось подключиться к " + uri.toString());
        }
    }

    private WebSocketClient createClient(URI uri)
    {
        WebSocketClient client = new WebSocketClient(uri)
        {
            @Override
            public void onOpen(ServerHandshake handshakeData)
            {
                logger.debug("Connection established on {}", uri.toString());
            }

            @Override
            public void onMessage(String message)
            {
                // Cleared first, so the close caused by stopping does not trigger a reconnect.
                canReconnect.set(false);

                logger.info("Event received: {}", message);
                notifyPayment(PaymentEvent.parseEvent(mapper, message));
            }

            @Override
            public void onError(Exception ex)
            {
                logger.warn("Connection error: {}", ex.getMessage());
                // No reconnect follows an error; the wait ends with a connection error instead.
                canReconnect.set(false);
                notifyConnectionError(new ConnectionErrorEvent(ex.getMessage()));
            }

            @Override
            public void onClose(int code, String reason, boolean remote)
            {
                logger.warn("Connection was closed");
                if (canReconnect.get())
                {
                    YandexPayWebSocket.this.reconnect(uri);
                }
            }
        };
        // Lost-connection check interval of 10 seconds; a missed pong closes the connection and
        // leads to onClose.
        client.setConnectionLostTimeout(10);
        return client;
    }
}
