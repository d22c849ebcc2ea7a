/*
 * Drives a cash drawer over a serial port: start takes the shared SerialPortAdapter instance,
 * opens it if it is closed, then probes the drawer with two status request variants. The variant
 * that first gets a valid reply is stored in drawerStatusCommand and reused by isOpenDrawer, so
 * start must run before status queries. Commands go out as strings through the adapter, and each
 * exchange is logged with its bytes in decimal form.
 */
package ru.vallera.pos.cashdrawer.viki;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.cashdrawer.CashDrawer;
import ru.vallera.pos.customerdisplay.PluginState;
import ru.vallera.pos.serial.SerialPortAdapter;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.cynelin.start.services.mission_control.Constants;

public class CashDrawerVikiPlugin implements CashDrawer {

	private static final Logger log = LoggerFactory.getLogger(CashDrawerVikiPlugin.class);
	private SerialPortAdapter serialPort;

	private int baudRate = 9600;
	private static final byte ESC = 27;

	// Drawer status requests; the reply starts with 0x1D 0x72 followed by the state byte
	private static final String DRAWER_STATUS_OLD = new String(new byte[] { 0x1D, 0x72, 0x2 });
	private static final String DRAWER_STATUS = new String(new byte[] { 0x1D, 0x72, 0x2, 0x50 });
	/**
	 * Defaults to the older request; isConnected overwrites it with whichever variant first
	 * answered correctly.
	 */
	private String drawerStatusCommand = DRAWER_STATUS_OLD;

	public static final String OPEN_COMMAND = new String(new byte[] { ESC, 'p', 0, 100, 0 });

	@Override
	public void start() throws CashException {
		serialPort = SerialPortAdapter.INSTANCE;

		// Opens only a closed port, so a port already opened through the shared adapter is reused
		// as it is.
		if (serialPort.getState() == PluginState.CLOSED) {
			try {
				log.debug("Try to open " + getPort() + " on " + getBaudRate());
				serialPort.open(getPort(), getBaudRate());
			} catch (Exception e) {
				throw new CashException(e);
			}
		}
		validate();
		log.debug("serialPort = " + serialPort.toString());
	}

	private void validate() throws CashException {
		// The older request is tried first, and short-circuiting means the newer one is sent only
		// after the old one fails both attempts, giving at most four exchanges.
		boolean connected = isConnected(DRAWER_STATUS_OLD) || isConnected(DRAWER_STATUS);
		if (!connected) {
			throw new CashException("cashDrawer is disconnected or not compatible");
		}
	}

	private boolean isConnected(String drawerStatus) {
		log.info("Trying use cash drawer with command {}", drawerStatus);
		byte[] result;

		// Each request gets two attempts; a failed exchange or a bad header is logged and retried
		// rather than thrown.
		for (int i = 0; i < 2; i++) {
			try {
				result = executeCommandWithAnswer(drawerStatus, 3);
				if (result[0] == 0x1D && result[1] == 0x72) {
					log.info("cashDrawer is completely connected");
					drawerStatusCommand = drawerStatus;
					return true;
				} else {
					log.warn("wrong reply from cashDrawer");
				}
			} catch (CashException e) {
				log.error("", e);
			}
		}
		return false;
	}

	@Override
	public void stop() throws CashException {
		// The null check covers stop being called before start.
		if (serialPort != null && serialPort.getState() == PluginState.OPEN) {
			serialPort.close();
		}
	}

	@Override
	public void openDrawer() {
		try {
			executeCommand(OPEN_COMMAND);
		} catch (Exception ignore) {
			log.error("", ignore);
		}
	}

	@Override
	public boolean isOpenDrawer() {
		byte[] result;
		try {
			result = executeCommandWithAnswer(drawerStatusCommand, 3);
			if (result[0] == 0x1D && result[1] == 0x72) {
				// For example, reply {0x1D, 0x72, 0x01} gives true, while {0x1D, 0x72, 0x00} gives
				// false.
				return result[2] == 0x1;
			} else {
				log.warn("wrong reply from cashDrawer");
			}
		} catch (CashException e) {
			log.error("", e);
		}
		// Port errors and malformed replies both report the drawer as closed.
		return false;
	}

	@Override
	public PluginState getState() {
		// Reports CLOSED until start has assigned the adapter.
		return serialPort != null ? serialPort.getState() : PluginState.CLOSED;
	}

	public byte[] executeCommandWithAnswer(String command, int answerLenght) throws CashException {
		// Unlike executeCommand, which only warns, this throws when the port is not open, and
		// isConnected and isOpenDrawer catch that exception.
		if (getState() != PluginState.OPEN)
			throw new CashException("Port not opened");

		log("-->", command);
		byte[] reply = serialPort.executeCommandWithAnswer(command, answerLenght);
		log("<--", reply);
		return reply;
	}

	private void log(String s, byte[] reply) {
		log.debug("{}: {}", s, Arrays.toString(reply));
	}

	private void log(String s, String cmd) {
		log.debug("{}: {} {}", s, cmd, Arrays.toString(cmd.getBytes()));
	}

	@Override
	public void executeCommand(String command) throws CashException {
		log("-->", command);
		if (getState() == PluginState.OPEN) {
			serialPort.executeCommand(command);
		} else
			log.warn("Port not opened");
	}

	@Override
	public String getPort() {
		// The port is looked up under the CUSTOMER_DISPLAY key and the first listed entry is used.
		return SerialPortBridge.getAvailablePorts(Constants.CUSTOMER_DISPLAY).get(0);
	}

	int getBaudRate() {
		return baudRate;
	}
}
