/*
 * Opens a jssc serial port with the stored line settings and wraps it in JSSCInputStream and
 * JSSCOutputStream, so the inherited read and write methods work on it. The setters only store
 * values; they take effect at the next openPort. Control lines are read and set straight on the
 * jssc port, with its exceptions turned into PortAdapterException.
 */
package ru.vallera.pos.utils;

import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortException;
import ru.vallera.pos.utils.jssc.JSSCInputStream;
import ru.vallera.pos.utils.jssc.JSSCOutputStream;

/**
 * A serial port (jssc) with its line settings; the setters may be chained before {@link #openPort()}.
 */
public class SerialPortAdapter extends AbstractPortAdapter {

	private String port;
	/**
	 * Defaults give 9600 baud, 8 data bits, 1 stop bit and no parity.
	 */
	private int baudRate = SerialPort.BAUDRATE_9600;
	private int dataBits = SerialPort.DATABITS_8;
	private int stopBits = SerialPort.STOPBITS_1;
	private int parity = SerialPort.PARITY_NONE;
	private SerialPort serialPort;

	@Override
	public String getPort() {
		return port;
	}

	public SerialPortAdapter setPort(String port) {
		this.port = port;
		return this;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public SerialPortAdapter setBaudRate(int baudRate) {
		this.baudRate = baudRate;
		return this;
	}

	public SerialPortAdapter setDataBits(int dataBits) {
		this.dataBits = dataBits;
		return this;
	}

	public SerialPortAdapter setStopBits(int stopBits) {
		this.stopBits = stopBits;
		return this;
	}

	public SerialPortAdapter setParity(int parity) {
		this.parity = parity;
		return this;
	}

	/**
	 * NONE, ODD, EVEN, MARK or SPACE.
	 */
	public SerialPortAdapter setParity(String parity) {
		// The name's position in this list is the parity value passed to jssc, case ignored:
		// "even" gives 2; any other name gives -1.
		this.parity = java.util.Arrays.asList("NONE", "ODD", "EVEN", "MARK", "SPACE").indexOf(parity.toUpperCase());
		return this;
	}

	@Override
	public void openPort() throws PortAdapterException {
		try {
			serialPort = new SerialPort(port);
			serialPort.openPort();
			// The streams are built only after the port is opened and its parameters set.
			serialPort.setParams(baudRate, dataBits, stopBits, parity);
			in = new JSSCInputStream(serialPort);
			out = new JSSCOutputStream(serialPort);
		} catch (SerialPortException e) {
			// After a failure isConnected is false.
			serialPort = null;
			throw new PortAdapterException("Can't open port " + port, e);
		}
	}

	public boolean isConnected() {
		// Asks jssc whether the port is open, unlike isOpen, which only checks that the streams
		// are set.
		return serialPort != null && serialPort.isOpened();
	}

	@Override
	public void close() {
		// Streams are closed before the port they read from and write to.
		closeStreams();
		if (serialPort != null) {
			try {
				serialPort.closePort();
			} catch (SerialPortException e) {
				// already gone
			}
			serialPort = null;
		}
	}

	public void write(char c) throws IOException {
		// The char goes out as its low 8 bits, since the output stream writes one byte.
		write((int) c);
	}

	/**
	 * Uses the jssc port directly, so it is meant for use after openPort; the same holds for
	 * isDSR, setDTR and setRTS.
	 */
	public boolean isCTS() throws PortAdapterException {
		try {
			return serialPort.isCTS();
		} catch (SerialPortException e) {
			throw new PortAdapterException(e.getMessage(), e);
		}
	}

	public boolean isDSR() throws PortAdapterException {
		try {
			return serialPort.isDSR();
		} catch (SerialPortException e) {
			throw new PortAdapterException(e.getMessage(), e);
		}
	}

	public void setDTR(boolean value) throws PortAdapterException {
		try {
			serialPort.setDTR(value);
		} catch (SerialPortException e) {
			throw new PortAdapterException(e.getMessage(), e);
		}
	}

	public void setRTS(boolean value) throws PortAdapterException {
		try {
			serialPort.setRTS(value);
		} catch (SerialPortException e) {
			throw new PortAdapterException(e.getMessage(), e);
		}
	}
}
