/*
 * Drives a CAS ER/AD scale over a serial port with jssc: ENQ is answered by ACK, then DC1 is
 * answered by a weight frame ending in EOT. The frame is parsed into WeightData and returned as
 * WeightInfo in grams. search probes candidate ports, and start opens and closes the configured
 * port to check it. getWeight opens the port on demand, retries up to errorTryCount times, and
 * closes the port after each attempt while the mode is IDLE. Port state lives in serialPort and is
 * shared by all methods, so calls must not overlap.
 */
package ru.vallera.pos.scales.cas.ad;

import java.nio.IntBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.scales.ScalesPlugin;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.WeightMode;
import ru.vallera.pos.scales.exception.ScalesConnectionException;
import ru.vallera.pos.scales.exception.ScalesErrorException;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.pos.settings.ScalesSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class CasErAd implements ScalesPlugin {

	private static final Logger LOG = LoggerFactory.getLogger(CasErAd.class);
	/**
	 * Waits up to 200 ms for the ACK that answers ENQ, and up to 1 s for the weight frame that
	 * answers DC1.
	 */
	private static final Duration ACK_TIMEOUT = Duration.ofMillis(200);
	private static final Duration WEIGHT_TIMEOUT = Duration.ofSeconds(1);

	private static final String WRITE = " --> ";
	private static final String READ = " <-- ";

	private static final byte ENQ = 0x05;
	private static final byte ACK = 0x06;
	private static final byte DC1 = 0x11;
	private static final byte NAK = 0x15;
	private static final byte EOT = 0x04;

	private SerialPort serialPort;

	private String port;
	private boolean testMode;
	/**
	 * Sets the number of attempts in both openPort and getWeight; with 0, no attempt is made and
	 * the exception is thrown at once.
	 */
	private int errorTryCount = 2;
	/**
	 * Returned again when a reply is empty or shorter than 12 bytes, so such a read repeats the
	 * previous weight.
	 */
	private WeightData lastWeightData = new WeightData();
	private WeightMode mode = WeightMode.IDLE;

	@Override
	public void start() throws CashException {
		try {
			LOG.info("Try start()");

			// Opening and then closing in finally only proves the port can be opened; readings
			// reopen it later.
			openPort();	// открываемся и закрываемся
			LOG.info("Provider has started");

		} catch (Exception e) {
			LOG.error("Error on open port for cas scales: {}", e.getMessage());
			throw new CashException(e);
		} finally {
			closePort();
		}
	}

	@Override
	public void stop() {
		LOG.info("Try to stop()");
		closePort();
		LOG.info("Provider has stopped");
	}

	@Override
	public boolean search(Consumer<String> spinnerConsumer, List<String> availablePorts) {
		String[] portNames = SerialPortList.getPortNames();

		LOG.debug("JSSC PortNames is {}", String.join(";", portNames));

		// получаем значение из настроек
		ScalesSettings settings = SettingsManager.getSettings(ScalesSettings.class);
		// A non-null force_port setting replaces the caller's list with that single port.
		String forcePort = settings.getConfig().getString("force_port", null);

		if (forcePort != null) {
			LOG.debug("forcePort is {}", forcePort);
			availablePorts = Collections.singletonList(forcePort);
		}

		LOG.debug("availablePorts is {}", String.join(";", availablePorts));

		for (String port : availablePorts) {
			try {
				spinnerConsumer.accept(String.format("Поиск весов на %s", port));

				// The port is stored before the presence check, so a failed search leaves the last
				// tried port in place.
				setPort(port);

				if (!ArrayUtils.contains(portNames, port)) {
					LOG.warn("Port {} not found", port);
					continue;
				}

				innerOpenPort();

				// Success is a full ENQ/DC1 exchange, not just an open port; any exception moves
				// on to the next port.
				getWeight(); // проверяем связь

				LOG.info("CAS ER/AD scales found on port {}", port);
				return true;
			} catch (Exception e) {
				LOG.warn("CAS ER/AD on port {} not found: {}", port, e.getMessage());
			} finally {
				closePort();
			}
		}

		return false;
	}

	// открываем порт, делая до errorTryCount попыток
	private void openPort() {
		int tryCount = 0;
		// With the default of 2 attempts, two SerialPortExceptions one second apart lead to
		// ScalesConnectionException.
		while (tryCount < errorTryCount) {
			try {
				innerOpenPort();
				return;
			} catch (SerialPortException e) {
				tryCount++;
				ThreadUtils.sleep(Duration.ofSeconds(1));
				LOG.error("Can't open port {}. tryCount = {}. Error = {}", port, tryCount, e.getMessage());
			}
		}
		throw new ScalesConnectionException("Весы не найдены");
	}

	private void innerOpenPort() throws SerialPortException {
		LOG.info("Try to open port {}", port);
		if (serialPort != null && serialPort.isOpened()) {
			closePort();
		}

		// In test mode the adapter from setPortAdapter is kept instead of creating a real port;
		// the link is set to 9600 baud, 8 data bits, 1 stop bit, no parity.
		if (!testMode) {
			serialPort = new SerialPort(port);
		}
		if (serialPort != null) {
			serialPort.openPort();
			serialPort.setParams(SerialPort.BAUDRATE_9600,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
		}
		LOG.info("Port {} has opened", port);
	}

	private void closePort() {
		try {
			LOG.info("Try to close port {}", port);
			if (serialPort != null && serialPort.isOpened()) {
				serialPort.closePort();
				LOG.info("Port {} has closed", port);
			} else {
				LOG.warn("Port {} not opened or already closed", port);
			}
		} catch (SerialPortException e) {
			LOG.error("{}: {}", e.getMethodName(), e.getMessage());
		}
	}

	@Override
	public CasErAd setMode(WeightMode mode) {
		this.mode = mode;
		return this;
	}

	@Override
	public WeightInfo getWeight() throws ScalesException {
		int tryCount = 0;
		LOG.info("=============getWeight================");
		while (tryCount < errorTryCount) {
			try {
				if (!serialPort.isOpened()) {
					innerOpenPort();
				}
				WeightData weightData = getWeightData();
				// Rejections from the scale such as overload, negative weight or wrong unit are
				// rethrown at once without a retry.
				return new WeightInfo(getWeightInGrammes(weightData.getWeight()),weightData.isStable(),false);
			} catch (ScalesErrorException e) {
				throw e;
			} catch (Exception e) {
				tryCount++;
				LOG.error("Can't get weight. tryCount = {}. Error = {}", tryCount, e.getMessage());
				// With errorTryCount 2, the first failure just loops; the second closes the port,
				// waits 1 s and reopens it, and then the loop ends with ScalesException.
				if (tryCount > 1) {
					closePort();
					ThreadUtils.sleep(Duration.ofSeconds(1));
					openPort();
				}
			} finally {
				// In IDLE mode the port is closed after every attempt, so the isOpened check above
				// reopens it each time.
				if (mode == WeightMode.IDLE) {
					closePort();
				}
				LOG.info("======================================");
			}
		}
		throw new ScalesException("Нет связи с устройством");
	}

	private WeightData getWeightData() throws SerialPortException {
		try {
			write(ENQ);

			// ответ весов
			int[] rawData = read(ACK, ACK_TIMEOUT);

			if (rawData.length == 0) {
				LOG.warn("Empty ACK response");
				ThreadUtils.sleep(100);
			}
			if (rawData[rawData.length - 1] != ACK) {
				LOG.warn("Wrong ACK response");
				ThreadUtils.sleep(100);
			}

			// посылка запроса веса
			write(DC1);
			rawData = read(EOT, WEIGHT_TIMEOUT);
			if (rawData.length == 0) {
				LOG.warn("Empty EOT response");
				return lastWeightData;
			}
			// Replies under 12 bytes are too short for Parser and fall back to the last parsed
			// value.
			if (rawData.length < 12) {
				LOG.warn("Wrong length {} of EOT response", rawData.length);
				return lastWeightData;
			}
			lastWeightData = Parser.parse(rawData);

			if (lastWeightData.isOverload()) {
				throw new ScalesErrorException("Нагрузка на\u00a0весах превышает допустимую");
			}

			if (lastWeightData.isNegativeWeight()) {
				throw new ScalesErrorException("На\u00a0весах отрицательный\u00a0вес");
			}

			// Only a unit text ending in "g" is accepted, because getWeightInGrammes treats the
			// weight as a value with three decimals.
			if (!StringUtils.endsWith(lastWeightData.getUnit(), "g")) {
				throw new ScalesErrorException("В\u00a0весах настроена неверная единица\u00a0измерения");
			}

			return lastWeightData;
		} finally {
			LOG.info("Parsed data: {}", lastWeightData);
		}
	}

	/**
	 * Отправка в COM-порт
	 * @param b байт
	 * @throws SerialPortException
	 */
	private void write(byte b) throws SerialPortException {
		// Both port buffers are purged before each command, so leftover bytes from an earlier
		// exchange cannot be read as this reply.
		clearInputOutput();
		LOG.debug("{}{}{}", port, WRITE, BytesUtils.toUnsignedByte(b));
		serialPort.writeByte(b);
	}

	/**
	 * Чтение из COM-порта до искомого байта
	 * @param lastByte искомый байт
	 * @param timeout таймаут чтения
	 * @return прочитанные байты
	 * @throws ScalesException
	 * @throws SerialPortException
	 */
	private int[] read(byte lastByte, Duration timeout) throws ScalesException, SerialPortException {
		IntBuffer buffer = IntBuffer.allocate(0);

		boolean proceed = true;
		Timer timer = Timer.of(timeout);
		// Polls every 5 ms and appends each chunk into a newly allocated, larger buffer until the
		// wanted byte is seen or the timer runs out.
		while (proceed) {
			if (timer.isExpired()) {
				throw new ScalesException(String.format("Device is not available because %d ms. has expired", timeout.toMillis()));
			}

			ThreadUtils.sleep(5);
			if (serialPort.getInputBufferBytesCount() > 0) {
				int[] bytes = serialPort.readIntArray();
				LOG.debug("{}{}{}", port, READ, arrayToString(bytes));
				int[] tmp = buffer.array();
				buffer = IntBuffer.allocate(tmp.length + bytes.length);
				buffer.put(tmp);
				buffer.put(bytes);

				// явный признак проблем с весами
				if (lastIndexOf(buffer, NAK) > -1) {
					throw new ScalesException("Device is not available because wrong last byte");
				}
				final int idx = lastIndexOf(buffer, lastByte);
				if (idx > -1) {
					buffer = IntBuffer.wrap(buffer.array(), 0, idx);
					proceed = false;
				}
			}
		}

		LOG.debug("All bytes: {}{}{}", port, READ, arrayToString(buffer.array()));
		clearInputOutput();
		return buffer.array();
	}

	private int lastIndexOf(IntBuffer buffer, int last) {
		// Scans backwards over the whole capacity, which equals the number of bytes gathered, and
		// returns the highest matching index, or -1 if there is none.
		for (int i = buffer.capacity() - 1; i > -1; i--) {
			if (buffer.get(i) == last) {
				return i;
			}
		}
		return -1;
	}

	private void clearInputOutput() throws SerialPortException {
		LOG.debug("clearInputOutput");
		serialPort.purgePort(SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR);
	}

	private static String arrayToString(int[] b) {
		if (b == null) {
			return "[null]";
		}
		StringBuilder result = new StringBuilder("[");
		// Prints each value as an unsigned byte, with the last one written outside the loop to
		// avoid a trailing comma.
		for (int i = 0; i < b.length - 1; i++) {
			result.append(BytesUtils.toUnsignedByte(b[i])).append(", ");
		}
		return result.append(BytesUtils.toUnsignedByte(b[b.length - 1])).append(']').toString();
	}

	/**
	 * weight = '0.068'
	 */
	private static int getWeightInGrammes(String weight) {
		try {
			String regex = "\\.";
			// Removes the dot and the leading zeros: "0.068" becomes "0068", then "68", giving 68;
			// "1.250" gives 1250. "0.000" leaves an empty string, so parseInt fails and 0 is
			// returned.
			String weightInGrammes = StringUtils.stripStart(RegExUtils.replaceAll(weight, regex, ""), "0");
			return Integer.parseInt(weightInGrammes.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public void setPortAdapter(SerialPort adapter) {
		// Test mode stops innerOpenPort from replacing this adapter with a new SerialPort.
		testMode = true;
		serialPort = adapter;
	}

	@Override
	public String getProvider() {
		return "cas";
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public String getReadableName() {
		return "CAS ER/AD";
	}

	public void setErrorTryCount(int errorTryCount) {
		this.errorTryCount = errorTryCount;
	}

}
