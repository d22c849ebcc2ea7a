/*
 * Connects a socket to the stored address and port and takes its streams as the adapter's input
 * and output. One timeout bounds both the connect and each later read. A failed open closes
 * whatever was made before rethrowing.
 */
package ru.vallera.pos.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a device at an address and port.
 */
public class TCPPortAdapter extends AbstractPortAdapter {

	/**
	 * Ten seconds, both for connecting and as the read timeout, after which a read throws a
	 * SocketTimeoutException.
	 */
	private static final int TIMEOUT_MS = 10000;

	private String tcpAddress;
	private int tcpPort;
	private Socket socket;

	public String getTcpAddress() {
		return tcpAddress;
	}

	public void setTcpAddress(String tcpAddress) {
		this.tcpAddress = tcpAddress;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	/** The host the socket connects to (the address set). */
	public String getSocketHost() {
		return tcpAddress;
	}

	public int getSocketPort() {
		return tcpPort;
	}

	@Override
	public String getPort() {
		// Gives "address:port", as used in the open error message.
		return tcpAddress + ":" + tcpPort;
	}

	@Override
	public void openPort() throws PortAdapterException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(tcpAddress, tcpPort), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			// Releases the partly made socket and any streams, so a failed open leaves the adapter
			// closed.
			close();
			throw new PortAdapterException("Can't connect to " + getPort(), e);
		}
	}

	@Override
	public void close() {
		closeStreams();
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already gone
			}
			socket = null;
		}
	}
}
