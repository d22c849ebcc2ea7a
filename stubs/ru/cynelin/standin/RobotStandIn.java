package ru.cynelin.standin;

import java.awt.Color;
import java.awt.Point;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.cynelin.robot.CheckColorException;
import ru.cynelin.robot.TestGWT;

/**
 * Stands in for the register side of the remote test robot: the RMI object "TestGWT" in a
 * registry on 127.0.0.1:7070 that clicks the touch screen and checks pixel colours. It keeps the
 * clicks and answers colour checks from the colours painted with {@link #paint} (an unpainted
 * point is white); a mismatch throws CheckColorException. The robot client (RemoteGWTTest) is
 * pointed at it by its IP field (lastIp=127.0.0.1).
 */
public class RobotStandIn implements TestGWT {

	public static final int PORT = 7070;

	private final List<Point> clicks = Collections.synchronizedList(new ArrayList<>());
	private final Map<Point, Color> screen = new ConcurrentHashMap<>();
	private final Registry registry;
	private volatile int windowHeaderHeight;

	public RobotStandIn() throws RemoteException {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		registry = LocateRegistry.createRegistry(PORT);
		registry.rebind("TestGWT", UnicastRemoteObject.exportObject(this, 0));
	}

	@Override
	public void click(Point point) {
		clicks.add(point);
	}

	@Override
	public void checkColor(Point point, Color color) throws RemoteException {
		if (!screen.getOrDefault(point, Color.WHITE).equals(color)) {
			throw new CheckColorException();
		}
	}

	@Override
	public void setWindowHeaderHeight(int height) {
		windowHeaderHeight = height;
	}

	public void paint(Point point, Color color) {
		screen.put(point, color);
	}

	public List<Point> getClicks() {
		return clicks;
	}

	public int getWindowHeaderHeight() {
		return windowHeaderHeight;
	}

	public void stop() throws RemoteException {
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}
}
