/*
 * Holds the current TCP transport and forwards commands to it, building a fresh transport on each
 * connect-operation command according to the security data that command carries.
 */
package ru.vallera.pos.bank.smartsale.connectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.smartsale.connectors.ssl.SSLGazpromTCPConnector;
import ru.vallera.pos.bank.smartsale.connectors.ssl.SSLTCPConnector;
import ru.vallera.pos.bank.smartsale.data.FieldCollection;

public class TCPConnectorDelegate {

    private static final Logger log = LoggerFactory.getLogger(TCPConnectorDelegate.class);

    private TCPConnector connector;

    public FieldCollection executeCommand(final FieldCollection command) throws Exception {
        // Each connect replaces the stored connector. A private key takes priority over a client
        // certificate; with neither, the plain OpenTCPConnector is used.
        if (command.isConnectOperation()) {
            HostParams newHostParams = HostParams.of(command.getTcpParams());
            log.info("Open connection command received ({})", newHostParams);
            if (command.getPrivateKey() != null) {
                log.info("Gazprom SSL connector");
                connector = new SSLGazpromTCPConnector(newHostParams);
            } else if (command.getCCCertificate() != null) {
                log.info("Using connector with OpenSSL encryption for SmartSale");
                connector = new SSLTCPConnector(newHostParams);
            } else {
                log.info("Using connector without encryption for SmartSale");
                connector = new OpenTCPConnector(newHostParams);
            }
        }
        // A disconnect before any connect is answered with success status 0 instead of reaching a
        // connector.
        if (connector == null && command.isDisconnectOperation()) {
            log.warn("Was called closing connection operation but was not called opening connection operation");
            return command.setCommandExecutionStatus(0L);
        }
        return connector.executeCommand(command);
    }

    public void forceClose() {
        // Does nothing when no connect has happened yet.
        if (connector != null) {
            connector.forceClose();
        }
    }
}
