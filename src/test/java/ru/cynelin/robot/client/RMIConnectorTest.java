package ru.cynelin.robot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.rmi.RemoteException;

import org.junit.jupiter.api.Test;

import ru.cynelin.robot.CheckColorException;
import ru.cynelin.standin.RobotStandIn;

/**
 * The robot client drives a register peer on 127.0.0.1: types on the device's keyboard, clicks
 * through a colour-checked button (one retry click on a wrong colour) and fails a colour check.
 */
class RMIConnectorTest {

	@Test
	void drivesLocalPeer() throws Exception {
		RobotStandIn peer = new RobotStandIn();
		try {
			Device device = Device.VIKI_MICRO;
			RMIConnector connector = new RMIConnector();
			connector.reconnect("127.0.0.1");
			assertTrue(connector.isConnected());
			connector.setWindowHeaderHeight(device.getWindowHeaderHeight());

			connector.click(device.getKeyboard().getPoint('м'));
			peer.paint(device.getSubtotalColorPoint().getPoint(), device.getSubtotalColorPoint().getColor());
			connector.clickAndCheckColor(device.getSearchFirstPos(), device.getSubtotalColorPoint());
			connector.clickAndCheckColor(device.getSubtotal(), device.getPaymentDialogColorPoint());
			assertEquals(4, peer.getClicks().size());
			assertEquals(device.getSubtotal(), peer.getClicks().get(3));

			RemoteException e = assertThrows(RemoteException.class, () -> connector.checkColor(device.getStartPayColorPoint()));
			assertTrue(e.detail instanceof CheckColorException);
		} finally {
			peer.stop();
		}
	}
}
