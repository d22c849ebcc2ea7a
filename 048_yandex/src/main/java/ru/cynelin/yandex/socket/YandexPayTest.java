/*
 * Manual runner that connects a YandexPaySocket with sample values, logs the outcome and stops the
 * socket on exit.
 */
package ru.cynelin.yandex.socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class YandexPayTest
{
    private static final Logger logger = LoggerFactory.getLogger(YandexPayTest.class);
    static
    {
        // Routes java.util.logging output into SLF4J, so library logs appear alongside this
        // class's logs.
        SLF4JBridgeHandler.install();
    }

    public static void main(String[] args) throws Exception
    {
        final YandexPaySocket socket = new YandexPaySocket();
        // Stops the socket on any JVM shutdown, including the System.exit below.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            socket.stop();
            logger.info("Close Application");
        }));

        // A payment stops the socket but leaves the JVM running. A connection error stops it and
        // exits with status 0.
        socket.setListener(new PaymentListener()
        {
            @Override
            public void onPaymentComplete(PaymentEvent paymentEvent)
            {
                logger.info("PaymentEvent: " + paymentEvent);
                socket.stop();
            }

            @Override
            public void onConnectionError(ConnectionErrorEvent errorEvent)
            {
                logger.error("ConnectionError: " + errorEvent.getMessage());
                socket.stop();
                System.exit(0);
            }
        });
        socket.start("https://sock.payserver.example", "1234567", "260319143738.2:54961:55021.CDGIR");
    }
}
