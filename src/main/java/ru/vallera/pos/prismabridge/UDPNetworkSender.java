/*
 * Sends each PRISMA packet text as one datagram, encoded with the sender's encoding. connect opens
 * a datagram socket tied to the target address and port. UDP has no handshake, so isConnected only
 * shows that connect ran, not that the peer is reachable.
 */
package ru.vallera.pos.prismabridge;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

/**
 * Sends each PRISMA packet as one UDP datagram.
 */
public class UDPNetworkSender extends NetworkSender {

	private DatagramSocket socket;

	public UDPNetworkSender(String address, int port, PrismaOnlineListener listener) throws UnknownHostException {
		super(address, port, listener);
	}

	@Override
	protected void sendToNetwork(String message) throws IOException {
		byte[] data = message.getBytes(encoding);
		socket.send(new DatagramPacket(data, data.length, address, port));
	}

	@Override
	protected void connect() throws IOException {
		socket = new DatagramSocket();
		socket.connect(address, port);
	}

	@Override
	protected boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	@Override
	public void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
