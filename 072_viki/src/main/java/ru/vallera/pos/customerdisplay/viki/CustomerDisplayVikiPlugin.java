/*
 * Drives a text customer display on a serial line through the shared SerialPortAdapter instance.
 * open() searches the available ports only when that adapter is closed, then sends the setup
 * sequences and clears the screen. Every output goes through executeCommand, which writes only
 * while the adapter reports OPEN and logs failures instead of throwing. displayTextAt builds a
 * left-padded line cut to the configured width.
 */
package ru.vallera.pos.customerdisplay.viki;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.customerdisplay.LineDisplayConfig;
import ru.vallera.pos.customerdisplay.PluginState;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayException;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayPluginException;
import ru.vallera.pos.customerdisplay.plugin.TextCustomerDisplay;
import ru.vallera.pos.serial.SerialPortAdapter;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.start.configuration.Constants;

/**
 * Плагин дисплея покупателя. Дисплей подключается к последовательному порту.
 */
public class CustomerDisplayVikiPlugin extends TextCustomerDisplay {

	private final Logger log = LoggerFactory.getLogger(CustomerDisplayVikiPlugin.class);

	private static final byte ESC = 0x1B;

	private final LineDisplayConfig config = new LineDisplayConfig();
	private SerialPortAdapter serialPort;

	public CustomerDisplayVikiPlugin() {
		// The column width is read once here, and displayTextAt later truncates every line to it.
		config.setColumnsCount(DeviceInfo.getInfo().getCustomerDisplayLineLength());
	}

	@Override
	public void open() throws CustomerDisplayPluginException {
		// Because the adapter is shared, a port opened elsewhere is reused and no port search
		// happens.
		serialPort = SerialPortAdapter.INSTANCE;
		if (serialPort.getState() == PluginState.CLOSED) {
			tryConnectDisplay();
		} else {
			log.debug("serialPort = " + serialPort);
		}
		configureDisplay();
	}

	@Override
	public String getPluginName() {
		return "viki";
	}

	@Override
	public String getPluginTitle() {
		return "ВИКИ";
	}

	private void tryConnectDisplay() {
		List<String> availablePorts = SerialPortBridge.getAvailablePorts(Constants.CUSTOMER_DISPLAY);
		// The first port that opens without an exception wins and break ends the search. A failed
		// port is closed before the next is tried. If none opens, the adapter stays closed and
		// later commands only log "Port not opened".
		for (String port : availablePorts) {
            try {
                int baudRate = 9600;
                log.debug("Try to open {} on {}", port, baudRate);
                serialPort.open(port, baudRate);
                // Marking the port as used runs asynchronously, so open() does not wait for it.
                CoreExecutor.runAsync(() -> SerialPortBridge.markPortAsUsed(port, Constants.CUSTOMER_DISPLAY, "viki"), this.getClass());
                log.debug("serialPort = " + serialPort.toString());
                break;
            } catch (Exception e) {
                log.warn("Customer display on port {} is disconnected or not compatible", port, e);
                serialPort.close();
            }
		}
	}
	
	@Override
	public void close() throws CustomerDisplayPluginException {		
				
		if (serialPort != null) {
			if (serialPort.getState() == PluginState.OPEN) {
				serialPort.close();
			}			
		}
	}	

	
	@Override
	public PluginState getState() {
		// Before open() has run, serialPort is null and the plugin reports CLOSED.
		return serialPort != null?serialPort.getState():PluginState.CLOSED;
	}	
	
	@Override
	public void configureDisplay()	throws CustomerDisplayPluginException {
		// The three setup sequences are sent before clearing. On a closed port each one is only
		// logged.
		setDisplayMode();
		setCharSet();
		setCodeTable();

		clearText();
	}

	/**
	 * Включить режим 1 дисплея
	 */
	private void setDisplayMode() throws CustomerDisplayPluginException {
		byte[] hex = { 0x02, 0x05, 0x52, 0x31, 0x03 };
		executeCommand(new String(hex));
	}

	/**
	 * Выбор набора символов дисплея
	 */
	private void setCharSet() throws CustomerDisplayPluginException {
		byte[] hex = { ESC, 0x52, 0x0C };
		executeCommand(new String(hex));
	}

	/**
	 * Выбор кодовой страницы
	 */
	private void setCodeTable() throws CustomerDisplayPluginException {
		byte[] hex = { ESC, 0x74, 0x02 };
		executeCommand(new String(hex));
	}

	@Override
	public void displayTextAt(int row, int column, String text)
			throws CustomerDisplayPluginException {

		// For example, column 3 with "ABC" on 20 columns gives "   ABC". Column 18 with "ABCD"
		// gives 22 characters, cut to 18 spaces plus "AB".
		String s = StringUtils.repeat(' ', column) + text;
		// Взять нужные символы слева
		s = StringUtils.left(s, config.getColumnsCount());
		// номер строки не учитывается
		executeCommand(s);
	}

	@Override
	public LineDisplayConfig getConfig() {
		return config;
	}

	@Override
	public void executeCommand(String command)throws CustomerDisplayPluginException {

		if (getState() == PluginState.OPEN) {
			try {
				// The encoded bytes serve only the hex dump in the debug log. The adapter receives
				// the string itself.
				byte[] bytes= command.getBytes(config.getEncoding());
				log.debug("executeCommand: "+ command + " ["+Stream.of(ArrayUtils.toObject(bytes)).map(b -> "0x" + String.format("%02X", b)).collect(Collectors.joining(" "))+']');
				serialPort.executeCommand(command);
			} catch (Exception e) {
				// Write errors are logged and swallowed, so callers never see them.
				log.warn(e.getMessage());
			}
		} else {
			log.warn("Port not opened");
		}
	}
	
	@Override
	public void displayFactoryTestMessage(String firstLine, String secondLine)
			throws CustomerDisplayException {
		clearText();
		displayTextAt(0, 0, firstLine);
		// Both lines use row 0 and column 0. Since the row is ignored, where the second line
		// appears depends on the display.
		displayTextAt(0, 0, secondLine);
	}
}
