/*
 * Drives a customer display over a serial port through RXTX and leaves what appears on screen to
 * subclasses. open() resolves the configured port name, opens the port, applies the line settings
 * from config and lets a subclass adjust the port. It then wraps the port streams in buffered byte
 * and character layers using the configured encoding, marks the state OPEN, and calls the
 * subclass's verifyDevice() and configureDisplay(). The three write methods share these streams
 * and each ends with flush(). Setters only change config, which open() reads.
 */
package ru.vallera.pos.customerdisplay.plugin;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.customerdisplay.CustomerDisplayPlugin;
import ru.vallera.pos.customerdisplay.JuristicPerson;
import ru.vallera.pos.customerdisplay.LineDisplayConfig;
import ru.vallera.pos.customerdisplay.PluginState;
import ru.vallera.pos.customerdisplay.ResBundleCustomerDisplay;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayException;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayPluginException;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.scales.WeightInfo;

/**
 * Subclasses supply verifyDevice and the display event handlers; configureSerialPort,
 * configureDisplay and setPrimaryPlugin are empty hooks they may override.
 */
public abstract class CustomerDisplayPluginAbstract implements CustomerDisplayPlugin {
	private final Logger log = LoggerFactory.getLogger(CustomerDisplayPluginAbstract.class);
	/**
	 * Settings read by open(); the setters write into this object and setConfig can replace it, so
	 * a change made after open() is applied only on the next open().
	 */
	protected LineDisplayConfig config = new LineDisplayConfig();
	/**
	 * Null until open() has built all streams; close() sets CLOSED only when every stream closed
	 * without an IOException.
	 */
	private PluginState connectionState;
	private String physicalDeviceDescription;
	private String physicalDeviceName;
	/**
	 * Two chains over the port streams: raw stream, buffer, then encoding reader or writer. Raw
	 * byte commands go to bos, text commands go to out, and answers are read through bis.
	 */
	private InputStream is;
	private BufferedInputStream bis;
	private InputStreamReader in;
	private OutputStream os;
	private BufferedOutputStream bos;
	private OutputStreamWriter out;
	private SerialPort serialPort;

	/**
	 * Дополнительная настройка дисплея после открытия порта и проверки устройства.
	 */
	public void configureDisplay() throws CustomerDisplayPluginException {}

	/**
	 * Дополнительная настройка порта перед открытием потоков.
	 */
	public void configureSerialPort(SerialPort serialPort) throws CustomerDisplayPluginException {}

	/**
	 * В Linux для портов /dev/usb* возвращает канонический путь (с разрешёнными символьными ссылками).
	 * @param port - порт из настроек
	 * @return порт, который будет открыт
	 */
	private String resolveLinuxSpecificPort(String port) {
		// Returns the setting unchanged on Windows, for names not starting with /dev/usb, or when
		// the path cannot be resolved; e.g. a link /dev/usbDisplay pointing at /dev/ttyUSB0 yields
		// /dev/ttyUSB0.
		String result = port;
		if (!System.getProperty("os.name").toLowerCase().startsWith("win")) {
			if (port.startsWith("/dev/usb")) {
				try {
					// getCanonicalPath follows symbolic links, so the port library receives the
					// real device name; an IOException leaves result as the configured name.
					result = new File(port).getCanonicalPath();
				} catch (IOException e) {
				};  
			}
		}
		return result;
	}

	/**
	 * Оболочка открытия порта
	 */
	@Override
	public void open() throws CustomerDisplayPluginException {
		try {
			// getPortIdentifier throws NoSuchPortException for an unknown name; the error message
			// shows the configured name, not the resolved one.
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(resolveLinuxSpecificPort(config.getPort()));
			// The concrete class name is recorded as the port owner, and the call waits up to 2000
			// ms before PortInUseException.
			serialPort = (SerialPort) portIdentifier.open(this.getClass().getName(), 2000);
			// Values the driver rejects raise UnsupportedCommOperationException, which is reported
			// below without the port name.
			serialPort.setSerialPortParams(config.getBaudRate(), config.getDataBits(), config.getStopBits(), config.getParity());
			// The hook runs after the standard parameters, so a subclass can override them, and
			// before any stream is taken from the port.
			configureSerialPort(serialPort);
			is = serialPort.getInputStream();
			bis = new BufferedInputStream(is);
			in = new InputStreamReader(bis, config.getEncoding());
			os = serialPort.getOutputStream();
			bos = new BufferedOutputStream(os);
			// An encoding name the JVM does not support makes the reader or writer constructor
			// throw UnsupportedEncodingException, an IOException that is reported as ERROR_IO.
			out = new OutputStreamWriter(bos, config.getEncoding());
			// State becomes OPEN before the device is checked, so getState() already reports OPEN
			// while verifyDevice() and configureDisplay() run, and also if either of them throws.
			connectionState = PluginState.OPEN;
			
			verifyDevice();
			configureDisplay();

		} catch (NoSuchPortException e) {
			// Each library exception becomes a localized message from ResBundleCustomerDisplay;
			// only the port-related ones append the configured port name.
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_NO_SUCH_PORT") + ": " + config.getPort());
		} catch (PortInUseException e) {
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_PORT_IN_USE") + ": " + config.getPort());
		} catch (UnsupportedCommOperationException e) {
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_UNSUPPORTED_COMM_OPERATION"));
		} catch (IOException e) {
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO"));
		}
	}

	@Override
	public PluginState getState() {
		return connectionState;
	}

	@Override
	public void executeCommand(byte[] command, byte[] param) throws CustomerDisplayPluginException {
		try {
			// Command and parameter bytes go straight into the byte buffer, bypassing the writer;
			// text written through out and not yet flushed reaches the port after these bytes,
			// because flush() empties the writer into bos only after they are written.
			bos.write(command);
			bos.write(param);
			flush();
		} catch (IOException e) {
			log.error("Error on execute command", e);
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO"));
		}
	}
	@Override
	public void executeCommand(String command) throws CustomerDisplayPluginException {
		try {
			out.write(command);
			flush();
		} catch (IOException e) {
			log.error("Error on execute command", e);
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO"));
		}
	}
	/**
	 * Отправляет команду и читает ответ, только если он уже доступен целиком;
	 * иначе возвращается массив из нулей.
	 */
	public byte[] executeCommandWithAnswer(String command, int answerLenght) throws CustomerDisplayPluginException {
		byte[] answer = new byte[answerLenght];
		try {
			out.write(command);
			flush();
			// Availability is checked right after flush() with no wait, so whether the answer is
			// read depends on how quickly the device replies; an answerLenght of zero gives an
			// empty array.
			if (bis.available() >= answerLenght) { 
				bis.read(answer);
			}
		} catch (IOException e) {
			log.error("Error on execute command", e);
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO"));
		}
		return answer;
	}
	@Override
	public void flush() throws CustomerDisplayPluginException {
		try {
			// Flushed from the writer inward: pending encoded chars go into bos, bos pushes its
			// buffer into the port stream, and the port stream is flushed last.
			out.flush();
			bos.flush();
			os.flush();
		} catch (IOException e) {
			log.error("Error on flush", e);
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO"));
		}
	}

	@Override
	public void close() throws CustomerDisplayPluginException {
		try {
			// Requires a prior open(), since the port and all streams are set there; the port is
			// closed first, then each stream, and an IOException skips the remaining closes and
			// leaves the state unchanged.
			serialPort.close();
			is.close();
			bis.close();
			in.close();
			os.close();
			bos.close();
			out.close();
			connectionState = PluginState.CLOSED;
		} catch (IOException e) {
			throw new CustomerDisplayPluginException(ResBundleCustomerDisplay.getString("ERROR_IO"));
		}
	}

	@Deprecated
	@Override
	public int getColumnsCount() throws CustomerDisplayPluginException {
		// Returns the configured size, not a value read from the device.
		return config.getColumnsCount();
	}

	@Deprecated
	@Override
	public int getRowsCount() throws CustomerDisplayPluginException {
		return config.getRowsCount();
	}

	@Override
	public String getPhysicalDeviceDescription() {
		return physicalDeviceDescription;
	}

	@Override
	public String getPhysicalDeviceName() {
		return physicalDeviceName;
	}

	@Override
	public void setPhysicalDeviceDescription(String descr) {
		physicalDeviceDescription = descr;
	}

	@Override
	public void setPhysicalDeviceName(String name) {
		physicalDeviceName = name;
	}

	/** 
	 * Не изменяет конфигурацию.
	 */
	protected void setPort(String port) {
	}

	@Override
	public void setBaudRate(int baudRate) {
		// This and the following setters change only config; an open port keeps its settings until
		// it is closed and opened again.
		config.setBaudRate(baudRate);
	}

	@Override
	public void setDataBits(int databits) {
		config.setDataBits(databits);
	}

	@Override
	public void setStopBits(int stopbits) {
		config.setStopBits(stopbits);
	}

	@Override
	public void setParity(int parity) {
		config.setParity(parity);
	}

	@Override
	public void setRowsCount(int rowsCount) {
		config.setRowsCount(rowsCount);
	}

	@Override
	public void setColumnsCount(int columnsCount) {
		config.setColumnsCount(columnsCount);
	}

	@Override
	public void setEncoding(String encoding) {
		// A reader and writer that already exist keep the encoding they were created with.
		config.setEncoding(encoding);
	}

	public void setPrimaryPlugin(CustomerDisplayPluginAbstract primaryPlugin) {}

	/**
	 * Replaces the whole object, so values set earlier through the setters are lost unless the new
	 * object carries them.
	 */
	protected void setConfig(LineDisplayConfig config) {
		this.config = config;
	}

	protected LineDisplayConfig getConfig() {
		return config;
	}
	
	/**
	 * Text written through this writer stays buffered until flush() or one of the execute methods
	 * is called.
	 */
	protected OutputStreamWriter getOut() {
		return out;
	}

	

	/**
	 * The display event handlers from CustomerDisplayPlugin are redeclared abstract here, leaving
	 * each one to subclasses.
	 */
	@Override
	 abstract public void addPositionStart(PositionEntity position,
			PurchaseEntity purchase, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	@Override
	abstract public void addPositionEnd(PositionEntity position,
			PurchaseEntity purchase, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	@Override
	abstract public void weightPosition(String productName, Long cost,
			WeightInfo weight) throws CustomerDisplayException;

	@Override
	abstract public void addPositionReturnStart(PositionEntity position,
			Integer numberPos, String numberCheck, PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void addPositionReturnEnd(PositionEntity position,
			Integer numberPos, String numberCheck, PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void addPositionReturnByPos(PositionEntity position,
			Integer numberPos, String numberCheck, PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void deletePosition(PositionEntity position,
			PurchaseEntity purchase, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	@Override
	abstract public void deletePositionReturn(PositionEntity position,
			Integer numberPos, String numberCheck, PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void addPaymentStart(PaymentEntity payment,
			PurchaseEntity purchase, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	@Override
	abstract public void addPaymentEnd(PaymentEntity payment,
			PurchaseEntity purchase, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	@Override
	abstract public void addPaymentReturnStart(PaymentEntity payment,
			Integer numberPos, String numberCheck, PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	/**
	 * Parameter order differs from addPaymentReturnStart: a purchase comes before the position
	 * number, and a second purchase follows it.
	 */
	@Override
	abstract public void addPaymentReturnEnd(PaymentEntity payment,
			PurchaseEntity purchase, Integer numberPos, PurchaseEntity purchase2,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void productInformation(ProductEntity product,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void addProductNotification(ProductEntity product,
			Integer type, String message, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	@Override
	abstract public void addPaymentNotification(PaymentEntity payment,
			Boolean isPrint, String message, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	@Override
	abstract public void discountNotification(PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void checkTotalNotification(Long sumFissalCheck,
			PurchaseEntity purchase, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	@Override
	abstract public void checkTotalReturnNotification(PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void checkCanceledNotification(PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void checkDeferredNotification(PurchaseEntity purchase,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void welcomeNotification(JuristicPerson juristicPerson,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void serviceNotification(JuristicPerson juristicPerson,
			HashMap<String, Object> eventProperties) throws CustomerDisplayException;

	@Override
	abstract public void textNotification(HashMap<String, Object> eventProperties)
			throws CustomerDisplayException;

	/**
	 * Проверяет подключенное устройство. Если устройство не удалось проверить, кидается исключение
	 */
	public abstract void verifyDevice() throws CustomerDisplayPluginException;
}
