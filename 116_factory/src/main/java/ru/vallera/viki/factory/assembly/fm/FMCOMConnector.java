/*
 * Connects to the fiscal printer over a serial port, by default at 57600 baud. open must run
 * before the streams are used. It opens the port, sets the speed with 8 data bits, 1 stop bit and
 * no parity, and stores input and output streams over the port in the inherited fields. closePort
 * closes the port and logs any error.
 */
package ru.vallera.viki.factory.assembly.fm;

import jssc.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.utils.jssc.JSSCInputStream;
import ru.vallera.pos.utils.jssc.JSSCOutputStream;

public class FMCOMConnector extends FMConnector {

	private static final Logger log = LoggerFactory.getLogger(FMCOMConnector.class);

	private static final int DEFAULT_BAUD_RATE = 57600;

	private final int baudRate;
	private SerialPort serialPort;

	/**
	 * Класс для работы с ФР через СОМ-порт, используется скорость по умолчанию.
	 * 
	 * @param portName название порта
	 */
	public FMCOMConnector(String portName) {
		this(portName, DEFAULT_BAUD_RATE);
	}

	/**
	 * Класс для работы с ФР через СОМ-порт.
	 * 
	 * @param portName название порта
	 * @param baudRate скорость порта
	 */
	public FMCOMConnector(String portName, int baudRate) {
		this.portName = portName;
		this.baudRate = baudRate;
	}

	@Override
	public void open() throws FiscalPrinterException {
		try {
			log.debug("Open connection to {}", portName);
			serialPort = new SerialPort(portName);
			serialPort.openPort();
			serialPort.setParams(baudRate, 8, 1, 0);
			is = new JSSCInputStream(serialPort);
			os = new JSSCOutputStream(serialPort);
			// Both buffers are purged after opening, so leftover bytes are not read as part of a
			// reply.
			serialPort.purgePort(SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR);
		} catch (Exception e) {
			// The original exception is logged here because the rethrown exception carries only
			// the port name.
			log.error("", e);
			throw new FiscalPrinterException("Ошибка открытия порта " + portName);
		}

	}

	@Override
	public void closePort() {
		// Errors are logged and not rethrown, including when open was never called and serialPort
		// is still null.
		try {
			log.debug("Close connection to {}", portName);
			if (serialPort.isOpened()) {
				serialPort.closePort();
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public Integer getBaudrate() {
		return baudRate;
	}

}
