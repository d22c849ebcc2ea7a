/*
 * Drives a text customer display over a serial port by writing raw command bytes: open() opens the
 * port, then sends INIT and clears the screen, and every later call goes through executeCommand,
 * which joins command and parameter into one write. Text is encoded with the configured charset
 * and placed by a cursor command built from a zero-based row and column. Presence is never read
 * from the device; the flag set by update() and the port's connection together decide getState().
 */
package ru.vallera.pos.customerdisplay.kraftway.cdk3100;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.customerdisplay.PluginState;
import ru.vallera.pos.customerdisplay.ResBundleCustomerDisplay;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayPluginException;
import ru.vallera.pos.customerdisplay.plugin.TextCustomerDisplayPluginAbstract;
import ru.vallera.pos.utils.SerialPortAdapter;

/**
 * Kraftway CDK3100 text display on a serial port (ESC/POS display commands). The display does not
 * answer; whether it is there is told through update(observable, Boolean).
 */
public class CustomerDisplayKraftwayCDK3100PluginImpl extends TextCustomerDisplayPluginAbstract implements Observer {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private static final byte[] INIT = {0x1B, 0x40};
	private static final byte[] CLEAR = {0x0C};
	/**
	 * Moves the cursor: followed by the column and the row, both from 1.
	 */
	private static final byte[] CURSOR = {0x1F, 0x24};

	protected SerialPortAdapter serialPortAdapter = new SerialPortAdapter();

	/**
	 * False until update() receives Boolean.TRUE, so getState() reports CLOSED even with a
	 * connected port until presence is reported.
	 */
	private boolean available;

	@Override
	public void open() throws CustomerDisplayPluginException {
		try {
			serialPortAdapter.openPort();
		} catch (Exception e) {
			// The port error text is kept in the message; INIT and the clear are not sent when
			// opening fails.
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO") + ": " + e.getMessage());
		}
		// INIT goes first once the port is open, then the screen is cleared, so the display starts
		// empty.
		executeCommand(INIT, new byte[0]);
		clearText();
	}

	@Override
	public void close() throws CustomerDisplayPluginException {
		serialPortAdapter.close();
	}

	@Override
	public PluginState getState() {
		return available && serialPortAdapter.isConnected() ? PluginState.OPEN : PluginState.CLOSED;
	}

	@Override
	public void verifyDevice() throws CustomerDisplayPluginException {
	}

	@Override
	public void executeCommand(byte[] command, byte[] param) throws CustomerDisplayPluginException {
		try {
			serialPortAdapter.write(ArrayUtils.addAll(command, param));
		} catch (Exception e) {
			// The cause is only logged; callers get the localized I/O text without it.
			log.error("Error on execute command", e);
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO"));
		}
	}

	@Override
	public void executeCommand(String command) throws CustomerDisplayPluginException {
		executeCommand(encode(command), new byte[0]);
	}

	@Override
	public void flush() throws CustomerDisplayPluginException {
	}

	@Override
	public void clearText() throws CustomerDisplayPluginException {
		executeCommand(CLEAR, new byte[0]);
	}

	@Override
	protected void displayTextAt(int row, int column, String text) throws CustomerDisplayPluginException {
		// Rows and columns come in from 0 while the display counts from 1, so both are raised by
		// one: row 1, column 0 sends column byte 1, row byte 2, then the text.
		executeCommand(ArrayUtils.addAll(CURSOR, (byte) (column + 1), (byte) (row + 1)), encode(text));
	}

	@Override
	protected int getMaxCharPerLine() {
		return config.getColumnsCount();
	}

	private byte[] encode(String text) throws CustomerDisplayPluginException {
		try {
			// Uses the configured charset name; an unknown name becomes a plugin exception instead
			// of UnsupportedEncodingException.
			return text.getBytes(config.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO") + ": " + e.getMessage());
		}
	}

	/**
	 * @param arg Boolean: whether the display is connected
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Any argument but Boolean.TRUE, null and non-Boolean values included, marks the display
		// absent.
		available = Boolean.TRUE.equals(arg);
	}
}
