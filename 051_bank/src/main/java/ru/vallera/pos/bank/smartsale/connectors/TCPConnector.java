/*
 * Contract for TCP transports: executeCommand runs one command and returns its result; forceClose
 * drops the connection.
 */
package ru.vallera.pos.bank.smartsale.connectors;

import java.io.IOException;

import ru.vallera.pos.bank.smartsale.data.FieldCollection;
import ru.vallera.pos.utils.PortAdapterException;

public interface TCPConnector {

    FieldCollection executeCommand(final FieldCollection command) throws IOException, PortAdapterException;

    void forceClose();

}
