/*
 * Unencrypted TCP implementation of TCPConnector: host and port come from HostParams at
 * construction. Each executeCommand call performs the single step named by the command's operation
 * type on one TCPPortAdapter. Results go back in the same FieldCollection: received bytes in its
 * TCP params bytes, and an execution status of 0 for success, 1 when no data arrived in time, or 2
 * when an exception was thrown.
 */
package ru.vallera.pos.bank.smartsale.connectors;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.smartsale.data.FieldCollection;
import ru.vallera.pos.utils.TCPPortAdapter;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

class OpenTCPConnector implements TCPConnector {

    private static final Logger log = LoggerFactory.getLogger(OpenTCPConnector.class);
    /**
     * Upper bound on how long READ_DATA waits for the first bytes.
     */
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(1);
    private final TCPPortAdapter port = new TCPPortAdapter();

    OpenTCPConnector(HostParams hostParams) {
        port.setTcpAddress(hostParams.getHost());
        port.setTcpPort(hostParams.getPort());
    }

    @Override
    public void forceClose() {
        port.close();
    }

    @Override
    public FieldCollection executeCommand(final FieldCollection command) {
        try {
            log.debug("Execute {}", command.getOperationType());
            switch (command.getOperationType()) {
                case CONNECT:
                    log.debug("Try to open connection to {}:{}", port.getTcpAddress(), port.getTcpPort());
                    // A repeated CONNECT leaves an already open connection as it is.
                    if (!port.isOpen()) {
                        port.openPort();
                    }
                    break;
                case DISCONNECT:
                    log.debug("Try to close connection to {}:{}", port.getTcpAddress(), port.getTcpPort());
                    port.close();
                    break;
                case SEND_DATA:
                    log.debug("--> {}", BytesUtils.toString(command.getTcpParamsbytes()));
                    port.write(command.getTcpParamsbytes());
                    break;
                case READ_DATA:
                    Timer t = Timer.of(READ_TIMEOUT);
                    int received;
                    // Polls every 100 ms; expiry is checked after each sleep, so the wait can run
                    // slightly past one second.
                    while ((received = port.getInputStreamBufferSize()) <= 0) {
                        ThreadUtils.sleep(100);
                        if (t.isExpired()) {
                            break;
                        }
                    }
                    log.debug("READ {} BYTES", received);
                    if (received > 0) {
                        // Only the bytes available now are taken; no framing is applied here.
                        byte[] bytes = port.readBytes();
                        log.debug("<-- {}", BytesUtils.toString(bytes));
                        command.setTcpParamsbytes(bytes);
                    } else {
                        command.setCommandExecutionStatus(1L); //timeout. No data read
                        log.debug("No data read");
                        return command;
                    }
                    break;
            }
            // Any other operation type also reaches this success status without touching the port.
            command.setCommandExecutionStatus(0L);
            log.debug("Executed {} successfully", command.getOperationType());
        } catch (Exception e) {
            // Exceptions are not propagated; the caller finds status 2 in the returned command.
            command.setCommandExecutionStatus(2L);
            log.error("Error on execute {}", command.getOperationType(), e);
        }
        return command;
    }
}
