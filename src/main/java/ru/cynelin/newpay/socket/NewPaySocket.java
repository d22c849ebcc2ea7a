/*
 * Waits for one payment result over socket.io. start sets up a websocket-only connection with the
 * access token in the query. On each connect it registers a handler for "payment" events and emits
 * the sale token to subscribe. The first event with a payload is parsed and passed to
 * notifyPayment, which stops the socket before calling the listener. A disconnect removes the
 * payment handler so that a reconnect registers it again. A failed series of reconnections is
 * reported as a ConnectionErrorEvent.
 */
package ru.cynelin.newpay.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.server.DefaultServerMapper;

/**
 * Waits for the payment result on the socket.io server the operation names: subscribes to
 * "payment" with the sale token once connected; a failed series of reconnections is reported.
 */
public class NewPaySocket implements PaymentStatusWaiter {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private PaymentListener listener;
    private ObjectMapper mapper = DefaultServerMapper.getInstance().getMapper();
    private Socket socket;

    @Override
    public void start(String socketUrl, String accessToken, String saleToken) throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.query = "access_token=" + accessToken;
        socket = IO.socket(socketUrl, options);
        socket.on(Socket.EVENT_CONNECT, args -> socket.on("payment", events -> {
                    if (events.length > 0) {
                        logger.info("Event received: {}", Arrays.toString(events));
                        notifyPayment(PaymentEvent.parseEvent(mapper, events[0].toString()));
                    }
                }).emit("payment", new JSONObject().put("sale_token", saleToken)))
                .on(Socket.EVENT_DISCONNECT, args -> socket.off("payment"))
                .on("reconnect_failed", args -> notifyConnectionError(new ConnectionErrorEvent(args.length > 0 ? args[0].toString() : "")));
        socket.connect();
    }

    @Override
    public void stop() {
        if (socket != null) {
            // off() removes every handler before disconnecting, so no later event reaches the
            // listener.
            socket.off();
            socket.disconnect();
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
