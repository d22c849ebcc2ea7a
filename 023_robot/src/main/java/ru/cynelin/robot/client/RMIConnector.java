/*
 * Client-side wrapper around the remote TestGWT stub. reconnect must succeed before any other
 * call, since click, checkColor and setWindowHeaderHeight all go straight to the stub. The
 * connected flag records only the last lookup result and the caller's resets; it is never checked
 * against the server.
 */
package ru.cynelin.robot.client;

import java.awt.Point;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import ru.cynelin.robot.CheckColorException;
import ru.cynelin.robot.TestGWT;

public class RMIConnector {

	private TestGWT gwt;
	private boolean connected;
	
	/**
	 * Looks up "TestGWT" in the registry on port 7070 of the given host. A missing binding is
	 * swallowed and leaves connected false. Any other RemoteException propagates without changing
	 * the flag.
	 */
	void reconnect(String ip) throws RemoteException {
		try {
			Registry registry = LocateRegistry.getRegistry(ip, 7070);
			gwt = (TestGWT)registry.lookup("TestGWT");
			setConnected(true);
		}
		catch (NotBoundException e) {
			setConnected(false);
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Tolerates one failed colour check: on a CheckColorException detail it clicks the same point
	 * once more and returns without checking again. Any other remote failure, or a failure of that
	 * second click, propagates.
	 */
	void clickAndCheckColor(Point clickPoint, ColorPoint colorPoint) throws RemoteException {
		try {
			click(clickPoint);
			checkColor(colorPoint);
		}
		catch (RemoteException e) {
			if(e.detail instanceof CheckColorException)
				click(clickPoint);
			else
				throw e;
		}
	}
	
	void click(Point point) throws RemoteException {
		gwt.click(point);
	}
	
	void checkColor(ColorPoint colorPoint) throws RemoteException {
		gwt.checkColor(colorPoint.getPoint(), colorPoint.getColor());
	}
	
	public void setWindowHeaderHeight(int windowHeaderHeight) throws RemoteException {
		gwt.setWindowHeaderHeight(windowHeaderHeight);
	}
}
