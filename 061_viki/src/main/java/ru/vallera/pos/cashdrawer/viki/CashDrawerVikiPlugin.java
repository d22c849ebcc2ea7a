/*
 * Drives a serial-port cash drawer by sending raw command strings through the shared
 * SerialPortAdapter instance. start() opens the port only if it is closed, then validate() probes
 * the drawer with two status commands and keeps whichever one answers; isOpenDrawer() later reuses
 * that command. Both command helpers check the port state before sending. openDrawer() and
 * isOpenDrawer() log failures instead of throwing, while start() throws CashException.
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
import ru.vallera.pos.serial.StartModuleConfig;
import ru.cynelin.start.configuration.Constants;

/**
 * Драйвер ДЯ Viki Print, подключаемого по последовательному порту
 */
public class CashDrawerVikiPlugin implements CashDrawer {

	private static final Logger log = LoggerFactory.getLogger(CashDrawerVikiPlugin.class);
	private static final byte ESC = (byte)0x1B;
	private static final int baudRate = 9600;
	private SerialPortAdapter serialPort;
	private static final String DRAWER_STATUS_OLD = new String(new byte[] { 0x1D, 'r', 0x02 });
	private static final String DRAWER_STATUS = new String(new byte[] { 0x1D, 'r', 0x02, 'P' });
	/**
	 * Starts as the older status command and is replaced by whichever command first gets a valid
	 * reply in isConnected().
	 */
	private String drawerStatusCommand = DRAWER_STATUS_OLD;
	public static final String OPEN_COMMAND = new String(new byte[] { ESC, 'p', 0x00, 'd', 0x00 });

	@Override
	public void start() throws CashException {
		serialPort = SerialPortAdapter.INSTANCE;
		// The adapter is a shared instance that may already be open elsewhere, so it is opened
		// only if it is closed.
		if (serialPort.getState() == PluginState.CLOSED) {
			try {
				log.debug("Try to open " + getPort() + " on " + getBaudRate());
				serialPort.open(getPort(), getBaudRate());
			} catch (Exception e) {
				throw new CashException(e);
			}
		}

		// Проверка на то, подключен ли денежный ящик
		validate();
		log.debug("serialPort = " + serialPort.toString());
	}

	private void validate() throws CashException {
		// проверим обе команды получения статуса ящика, рассчитывая, что одна из них должна пройти
		boolean connected = isConnected(DRAWER_STATUS) || isConnected(DRAWER_STATUS_OLD);
		if (!connected) {
			throw new CashException("cashDrawer is disconnected or not compatible");
		}
	}

	private boolean isConnected(String drawerStatus) {
		log.info("Trying use cash drawer with command {}", drawerStatus);
		// Each command gets two attempts, and a reply counts only if its first two bytes match the
		// first two bytes of the status command.
		for (int i = 0; i < 2; i++) {
			try {
				byte[] result = executeCommandWithAnswer(drawerStatus, 3);
				if (result[0] == 0x1D && result[1] == 'r') {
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
		if (serialPort != null && serialPort.getState() == PluginState.OPEN) {
			serialPort.close();
		}
	}

	@Override
	public void openDrawer() {
		try {
			executeCommand(OPEN_COMMAND);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	@Override
	public boolean isOpenDrawer() {
		try {
			byte[] result = executeCommandWithAnswer(drawerStatusCommand, 3);
			if (result[0] == 0x1D && result[1] == 'r') {
				// Only a third byte equal to 1 reports the drawer as open; any other value counts
				// as closed.
				return result[2] == 1;
			} else {
				log.warn("wrong reply from cashDrawer");
				return false;
			}
		} catch (CashException e) {
			log.error("", e);
			return false;
		}
	}

	public PluginState getState() {
		return serialPort != null ? serialPort.getState() : PluginState.CLOSED;
	}

	public byte[] executeCommandWithAnswer(String command, int answerLenght) throws CashException {
		// Unlike executeCommand, a closed port raises an exception here, which isConnected() and
		// isOpenDrawer() log and treat as failure.
		if (getState() != PluginState.OPEN) {
			throw new CashException("Port not opened");
		}

		log.debug("{}: {} {}", "-->", command, Arrays.toString(command.getBytes()));
		byte[] result = serialPort.executeCommandWithAnswer(command, answerLenght);
		log.debug("{}: {}", "<--", result);
		return result;
	}

	public void executeCommand(String command) throws CashException {
		log.debug("{}: {} {}", "-->", command, Arrays.toString(command.getBytes()));
		// A closed port only produces a warning, so openDrawer() gives its caller no sign that
		// nothing was sent.
		if (getState() == PluginState.OPEN) {
			serialPort.executeCommand(command);
		} else {
			log.warn("Port not opened");
		}
	}

	public String getPort() {
		// Uses the configured port for the viki cash drawer, or else the first port listed by
		// SerialPortBridge for the customer display key.
		return StartModuleConfig.getPluginKeyValue(Constants.CASH_DRAWER, "viki", "port", (String) SerialPortBridge.getAvailablePorts(Constants.CUSTOMER_DISPLAY).get(0));
	}

	int getBaudRate() {
		return baudRate;
	}

}
