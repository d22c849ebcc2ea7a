/*
 * Passes stream writes to an open jssc serial port, one writeBytes call for each write.
 */
package ru.vallera.pos.utils.jssc;

import java.io.IOException;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Writes to an open jssc serial port as a stream.
 */
public class JSSCOutputStream extends OutputStream {

	private final SerialPort port;

	public JSSCOutputStream(SerialPort port) {
		this.port = port;
	}

	@Override
	public void write(int b) throws IOException {
		// A single byte goes through the range write below.
		write(new byte[] {(byte) b});
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			// The slice from off to off plus len is copied because writeBytes takes a whole array.
			port.writeBytes(java.util.Arrays.copyOfRange(b, off, off + len));
		} catch (SerialPortException e) {
			throw new IOException(e);
		}
	}
}
