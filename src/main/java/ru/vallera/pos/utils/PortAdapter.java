package ru.vallera.pos.utils;

import java.io.IOException;

/**
 * A byte channel to a device: a serial port or a TCP connection.
 */
public interface PortAdapter {

	void openPort() throws IOException, PortAdapterException;

	void close();

	String getPort();

	void write(int b) throws IOException;

	void write(byte[] bytes) throws IOException;

	/**
	 * Reads exactly count bytes, each as 0..255.
	 */
	int[] read(int count) throws IOException;

	/**
	 * What has arrived so far, each byte as 0..255.
	 */
	int[] readAll() throws IOException;
}
