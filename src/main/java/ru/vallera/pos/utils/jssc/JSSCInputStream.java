package ru.vallera.pos.utils.jssc;

import java.io.IOException;
import java.io.InputStream;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * Reads an open jssc serial port as a stream; a read waits up to the timeout for a byte.
 */
public class JSSCInputStream extends InputStream {

	private static final int READ_TIMEOUT_MS = 5000;

	private final SerialPort port;

	public JSSCInputStream(SerialPort port) {
		this.port = port;
	}

	@Override
	public int read() throws IOException {
		try {
			return port.readBytes(1, READ_TIMEOUT_MS)[0] & 0xFF;
		} catch (SerialPortTimeoutException e) {
			throw new IOException("Serial port read timeout", e);
		} catch (SerialPortException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int available() throws IOException {
		try {
			return port.getInputBufferBytesCount();
		} catch (SerialPortException e) {
			throw new IOException(e);
		}
	}
}
