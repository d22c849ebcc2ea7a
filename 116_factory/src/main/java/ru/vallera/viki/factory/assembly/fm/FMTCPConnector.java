/*
 * Supplies the TCP transport for the base exchange logic: open() connects a socket to the host in
 * portName on a fixed port and places its streams in the inherited is and os fields, which the
 * inherited send and read methods use, so open() must succeed first. The base close() closes those
 * streams and then calls closePort() to close the socket.
 */
package ru.vallera.viki.factory.assembly.fm;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс реализует подключение к принтеру через TCP
 */

public class FMTCPConnector extends FMConnector {
    private static final Logger log = LoggerFactory.getLogger(FMTCPConnector.class);

    public static final int PORT = 50003;
    private static final int SOCKET_TIMEOUT = 1000;
    private static final int CONNECTION_TIMEOUT = 5000;

    private Socket socket;

    public FMTCPConnector(String portName) {
        this.portName = portName;
    }

    /**
     * Открытие порта
     *
     */
    @Override
    public void open() throws FiscalPrinterException {
        try {
            log.debug("Open connection to {}:{}", portName, PORT);
            socket = new Socket();
            // A blocked read gives up after one second with a SocketTimeoutException, an
            // IOException that the base readData turns into -1.
            socket.setSoTimeout(SOCKET_TIMEOUT);
            socket.connect(new InetSocketAddress(portName, PORT), CONNECTION_TIMEOUT);
            is = socket.getInputStream();
            os = socket.getOutputStream();
        } catch (Exception e) {
            log.error("Can't open connection to {}:{}. Exception is «{}»", portName, PORT, e.getMessage());
            // The cause is only logged; the thrown exception carries just the host and port.
            throw new FiscalPrinterException("Ошибка открытия порта " + portName + ":" + PORT);
        }
    }

    /**
     * Закрытие порта
     *
     */
    @Override
    public void closePort() {
        try {
            if (socket != null && socket.isConnected()) {
                log.debug("Close connection to {}:{}", portName, PORT);
                socket.close();
            }
        } catch (Exception e) {
            log.warn("Can't close connection to {}:{}. Exception is «{}»", portName, PORT, e.getMessage());
        }
    }


    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public Integer getBaudrate() {
        return null;
    }
}
