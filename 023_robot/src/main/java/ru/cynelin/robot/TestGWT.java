/*
 * RMI contract that the client drives: click a screen point, have the server check the colour at a
 * point, and set a window header offset. Every call can fail with RemoteException.
 */
package ru.cynelin.robot;

import java.awt.Color;
import java.awt.Point;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TestGWT extends Remote {

	public void click(Point point) throws RemoteException;
	
	public void checkColor(Point point, Color color) throws RemoteException;
	
	public void setWindowHeaderHeight(int height) throws RemoteException;
}
