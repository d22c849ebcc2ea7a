package ru.vallera.utils;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Local network ports.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * The given port when it is free, else a free port the system picks.
	 */
	public static int findFreePort(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			try (ServerSocket socket = new ServerSocket(0)) {
				return socket.getLocalPort();
			} catch (IOException ex) {
				throw new IllegalStateException("No free port", ex);
			}
		}
	}
}
