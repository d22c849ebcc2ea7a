/*
 * Abstract transport that sends text messages to one host and port, with subclasses supplying
 * connect, isConnected, sendToNetwork and close. send connects when needed, tells the optional
 * listener after each new connection, then sends any non-empty message. An IOException during
 * sending closes the sender and is rethrown. The encoding starts as cp866 and is kept here for
 * subclasses to use.
 */
package ru.vallera.pos.prismabridge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetworkSender {
	
	protected static final Logger log = LoggerFactory.getLogger(NetworkSender.class);
	
	public static final String DEFAULT_ENCODING = "cp866"; 
	
	protected String encoding = "";
	
	protected InetAddress address;
	protected int port;
	
	protected PrismaOnlineListener listener;
	
	public NetworkSender(String address, int port) throws UnknownHostException {
		this(address, port, null);
	}
	
	public NetworkSender(String address, int port, PrismaOnlineListener listener) throws UnknownHostException {
		// The host is resolved here, so an unknown name fails in the constructor with
		// UnknownHostException rather than on the first send.
		this.address = InetAddress.getByName(address);
		this.port = port;
		this.encoding = DEFAULT_ENCODING;
		this.listener = listener;
	}
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		if (encoding != null && !encoding.isEmpty()) {
			this.encoding = encoding;
		}
	}
	
	public void send(String message) throws IOException{
		if (!isConnected()) {
			connect();
			// The listener runs only after connect returns; if connect throws, the listener is not
			// called and the exception leaves send.
			if (listener != null) {
				listener.connectedOnline();
			}
		}
		
		// A null or empty message still goes through the connect step above, so send(null) works
		// as a connection probe.
		if (message != null && !message.isEmpty()) {
			try {
				sendToNetwork(message);
				log.info("Send new PRISMA event:\n {}", message);
			} catch (IOException e) {
				close();
				throw e;
			}
		}
	}
	
	protected abstract void sendToNetwork(String message) throws IOException;
	protected abstract void connect() throws IOException;
	protected abstract boolean isConnected();
	public abstract void close();

}
