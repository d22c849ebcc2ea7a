/*
 * Sends PRISMA packet text as bytes in the sender's encoding over one TCP socket. connect replaces
 * any open socket and waits at most five seconds for the connection. isConnected reports whether a
 * usable socket is held. sendToNetwork reads the socket field directly, so connect must have
 * succeeded first.
 */
package ru.vallera.pos.prismabridge;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Sends PRISMA packets over one TCP connection, opened on the first send.
 */
public class TCPNetworkSender extends NetworkSender {

	private static final int CONNECT_TIMEOUT = 5000;

	private Socket socket;

	public TCPNetworkSender(String address, int port, PrismaOnlineListener listener) throws UnknownHostException {
		super(address, port, listener);
	}

	@Override
	protected void sendToNetwork(String message) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(message.getBytes(encoding));
		out.flush();
	}

	@Override
	protected void connect() throws IOException {
		// Closing first means a reconnect never leaves the old socket open.
		close();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		socket = s;
	}

	@Override
	protected boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.warn("Error closing PRISMA connection", e);
			}
			socket = null;
		}
	}
}
