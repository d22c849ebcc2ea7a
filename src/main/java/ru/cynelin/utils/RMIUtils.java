package ru.cynelin.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Publishing objects for remote control over RMI.
 */
public class RMIUtils {

	/** Exports the object on the port and binds it under the name in the RMI registry of that port (made if absent). */
	public static void publishRMI(Remote object, String name, int port) throws RemoteException {
		Registry registry;
		try {
			registry = LocateRegistry.createRegistry(port);
		} catch (ExportException e) {
			registry = LocateRegistry.getRegistry(port);
		}
		registry.rebind(name, UnicastRemoteObject.exportObject(object, port));
	}

	/** This machine's address as others see it, for log lines. */
	public static String getLocalHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
