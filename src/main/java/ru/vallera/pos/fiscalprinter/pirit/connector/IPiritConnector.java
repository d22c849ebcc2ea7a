package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.io.IOException;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.Command;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;

/**
 * A connection to a Pirit-protocol printer (serial port or TCP): commands go out as packets, the
 * reply comes back as an incoming packet.
 */
public interface IPiritConnector extends AutoCloseable {

	void open() throws FiscalPrinterException;

	@Override
	void close();

	boolean isPiritOnline();

	/**
	 * Closes the connection for good: it is not opened again.
	 */
	void forceStop();

	void sendRequestAsync(Command command) throws FiscalPrinterException;

	InDataPacket sendRequest(Command command) throws FiscalPrinterException;

	InDataPacket sendRequest(Command command, int subCommand) throws FiscalPrinterException;

	InDataPacket sendRequest(Command command, OutDataPacket dp) throws FiscalPrinterException;

	InDataPacket sendRequest(Command command, OutDataPacket dp, boolean isAsyncMode) throws FiscalPrinterException;

	InDataPacket sendBinaryRequest(Command command, OutDataPacket metaData, byte[] data) throws IOException;

	/**
	 * The device's state flags (command GET_STATUS).
	 */
	default InDataPacket sendStatusRequest() throws FiscalPrinterException {
		return sendRequest(Command.GET_STATUS);
	}
}
