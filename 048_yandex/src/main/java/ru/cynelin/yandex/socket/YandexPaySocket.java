/*
 * Waits for the payment result over a socket.io connection. The constructor sets websocket-only
 * transport over an OkHttp client that checks TLS against the default trust store. start opens the
 * connection with the access token as a query parameter. On every connect it subscribes to the
 * "payment" event and emits a request carrying the sale token. A payment event is parsed and
 * passed to notifyPayment, which stops the socket. A failed reconnection series ends in
 * notifyConnectionError.
 */
package ru.cynelin.yandex.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.yandex.YandexPayServerHelper;

/**
 * Слушаем сокет оплаты через socket.io-client
 *
 */
public class YandexPaySocket implements PaymentStatusWaiter
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final IO.Options options = new IO.Options();

    /**
     * Default X509 trust manager from the platform trust store, shared by the SSL context and the
     * OkHttp client.
     */
    X509TrustManager trustManager;

    private PaymentListener listener;
    private Socket socket;
    /**
     * Starts as the shared default mapper; setHelper replaces it with the helper's mapper.
     */
    private ObjectMapper mapper = DefaultServerMapper.getInstance().getMapper();

    public YandexPaySocket()
    {
        // если не указать transports, то будет запускаться long-polling и только после переключится http-сокет.
        options.transports = new String[]{"websocket"};

        try
        {
            // системное хранилище доверенных сертификатов
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            // The first manager it returns is taken as the X509 one.
            trustManagerFactory.init((KeyStore) null);
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            var trustManagers = new TrustManager[]{trustManager};
            sslContext.init(null, trustManagers, null);

            // The same client serves both HTTP calls and websocket connections, with a one-minute
            // read timeout.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .build();

            options.callFactory = okHttpClient;
            options.webSocketFactory = okHttpClient;
        }
        catch (Exception e)
        {
            // On failure, the options are left without the custom factories and only the stack
            // trace is printed.
            e.printStackTrace();
        }
    }

    @Override
    public void start(String socketUrl, String accessToken, String saleToken) throws URISyntaxException
    {
        logger.info("Call start({}, {})", socketUrl, saleToken);

        // Overwrites any query set by an earlier start on this shared options object.
        options.query = "access_token=" + accessToken;

        socket = IO.socket(socketUrl, options);
        socket.on("connecting", args -> logger.info("Connecting..."))
                .on("disconnect", args ->
                {
                    // Dropping the payment handler on disconnect keeps reconnects from stacking
                    // duplicate handlers, because each connect adds a fresh one.
                    socket.off("payment");
                    logger.info("Disconnect {}", Arrays.toString(args));
                })
                .on("connect", args ->
                {
                    logger.info("Connect: {}", socket.connected());

                    socket.on("payment", events ->
                    {
                        if (events.length > 0)
                        {
                            logger.info("Event received: {}", Arrays.toString(events));
                            // Only the first argument is parsed. A parse failure still reaches the
                            // listener as an event that carries an error message.
                            notifyPayment(PaymentEvent.parseEvent(mapper, events[0].toString()));
                        }
                        else
                        {
                            logger.warn("Payment Event has empty array");
                        }
                    }).emit("payment", new JSONObject().put("sale_token", saleToken));
                })
                .on("message", args -> logger.info("Message: {}", Arrays.toString(args)))
                .on("reconnect", args -> logger.warn("Reconnect: {}", Arrays.toString(args)))
                .on("reconnect_attempt", args -> logger.warn("Reconnection attempt: {}", Arrays.stream(args).findFirst().orElse("X")))
                .on("reconnect_failed", args ->
                {
                    logger.warn("Reconnection failed: {}", Arrays.toString(args));
                    // Passes the first argument's text, or an empty message when there is none.
                    notifyConnectionError(new ConnectionErrorEvent(args.length > 0 ? args[0].toString() : ""));
                })
                .on("reconnect_error", args -> logger.warn("Reconnection error: {}", Arrays.toString(args)))
                .on("connect_error", args -> logger.error("Connection error: {}", Arrays.toString(args)));

        socket.connect();
    }

    @Override
    public void stop()
    {
        if (socket != null)
        {
            logger.info("Call stop()");
            // удаляем все слушатели и закрываем сокет
            socket.off();
            // off() runs first, so the disconnect handler does not fire for this deliberate close.
            socket.disconnect();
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
}
