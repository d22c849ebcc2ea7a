package prisma;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the Prisma video-surveillance server (its POS event input) on 127.0.0.1: a UDP
 * listener that takes each datagram as one fixed-width cash event record ("KKM" + cash number + event
 * code + ...), in cp866, prints it and keeps it for take(). Point config/prisma.properties at it
 * (usePrisma=true, serverAddress=127.0.0.1, serverPort=&lt;port&gt;, protocol=udp).
 * Start: java -cp ... prisma.PrismaStandIn [port] (default 21845, the bridge's default).
 */
public class PrismaStandIn {

	private static final Charset CP866 = Charset.forName("cp866");

	private final DatagramSocket socket;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	public PrismaStandIn(int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		Thread reader = new Thread(this::read, "prisma-stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** The next event record received, or null after the timeout. */
	public String take(long millis) throws InterruptedException {
		return events.poll(millis, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		socket.close();
	}

	private void read() {
		byte[] buffer = new byte[4096];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String event = new String(packet.getData(), 0, packet.getLength(), CP866);
				System.out.println("PRISMA event: " + event);
				events.add(event);
			} catch (IOException e) {
				// closed
			}
		}
	}

	public static void main(String[] args) throws Exception {
		PrismaStandIn standIn = new PrismaStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 21845);
		System.out.println("Prisma stand-in udp://127.0.0.1:" + standIn.getPort());
		Thread.currentThread().join();
	}
}
