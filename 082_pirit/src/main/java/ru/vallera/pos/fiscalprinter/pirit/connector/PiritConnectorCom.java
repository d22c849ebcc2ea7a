/*
 * Opens a serial port with the configured name and baud rate and wraps it in the input and output
 * streams that in() and out() hand to the shared connector logic, so open must run before those
 * are used. Right after opening, stale receive data is purged and drained. close and forceStop
 * share one shutdown path. Once forceStop has set forceStopped, later open calls log and return
 * without touching the port. tryReconnect is a no-op here.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.ResBundleFiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterOpenPortException;
import ru.vallera.pos.utils.jssc.JSSCInputStream;
import ru.vallera.pos.utils.jssc.JSSCOutputStream;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;

/**
 * Коннектор через COM-порт
 */
public class PiritConnectorCom extends PiritConnector {

	private final static Logger log = LoggerFactory.getLogger(PiritConnectorCom.class);

	private final String portName;
	private final boolean disablePing;
	private final int baudRate;
	private InputStream in;
	private OutputStream out;
	/**
	 * Created anew on each open; close keeps the reference, so a later open replaces it.
	 */
	private SerialPort serialPort;

	PiritConnectorCom(String portName, boolean disablePing, int baudRate) {
		this.portName = portName;
		this.disablePing = disablePing;
		this.baudRate = baudRate;
	}

	@Override
	protected @NotNull Logger getLog() {
		return log;
	}

	@Override
	@NotNull InputStream in() {
		return in;
	}

	@Override
	@NotNull OutputStream out() {
		return out;
	}

	@Override
	public void open() throws FiscalPrinterException {
		try {
			if(forceStopped) {
				log.warn("Open connection to {} is forbidden because forceStopped", portName);
				return;
			}
			log.info("Try to open {} on baudRate {}", portName, baudRate);
			serialPort = new SerialPort(portName);
			serialPort.openPort();
			// jssc line settings: 8 data bits, 1 stop bit, parity code 0 (none).
			serialPort.setParams(baudRate, 8, 1, 0);
			in = new JSSCInputStream(serialPort);
			out = new JSSCOutputStream(serialPort);
			// Leftover bytes from before the open are dropped so the first reply read belongs to
			// the first command sent.
			flushInputStream();
		} catch (SerialPortException e) {
			log.error("Exception on open com connection to {} on baudRate {}", portName, baudRate, e);
			throw new FiscalPrinterOpenPortException(ResBundleFiscalPrinter.getString("ERROR_OPEN_PORT", "No such port " + portName), CashErrorType.FATAL_ERROR);
		} catch (Exception e) {
			log.error("Exception on open com connection to {} on baudRate {}", portName, baudRate, e);
			throw new FiscalPrinterOpenPortException(ResBundleFiscalPrinter.getString("ERROR_OPEN_PORT", e.getMessage()), CashErrorType.FATAL_ERROR);
		}
	}

	/**
	 * Runs on the shared executor and waits at most 10 seconds for it. The task first asks jssc to
	 * clear the receive buffer, then reads byte by byte until read returns a negative value,
	 * logging at warn level only when something was actually discarded.
	 */
	private void flushInputStream() {
		try {
			log.debug("Try to flushInputStream of {}", portName);
			CoreExecutor.getExecutor().submit(() -> {
				try {
					serialPort.purgePort(SerialPort.PURGE_RXCLEAR);
					log.debug("serialPort.purgePort(SerialPort.PURGE_RXCLEAR)");
				} catch (SerialPortException e) {
					log.warn("Can't purge port on start. {}", e.getMessage());
				}
				try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
					StopTimer timer = new StopTimer();
					log.debug("Try to read something from input stream of {}", portName);
					int read;
					while ((read = in.read()) > -1) {
						buffer.write(read);
					}
					byte[] bytes = buffer.toByteArray();
					if (bytes.length > 0) {
						log.warn(">>>>>>> After open {} has read and clear {} bytes in {}", portName, bytes.length, timer.getElapsedTimeAsString());
					} else {
						log.debug(">>>>>>> After open {} has read and was clear {} bytes in {}", portName, bytes.length, timer.getElapsedTimeAsString());
					}
				} catch (Exception e) {
					// Rethrown unchecked so it reaches the get call below as an
					// ExecutionException.
					throw new RuntimeException(e);
				}
			}).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Timeout, interruption and task failure all end up here and are only logged, so open
			// still succeeds when draining fails.
			log.warn("Cant flush input stream. {}.message is «{}»", e.getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * Returns false because stale input is drained once during open instead.
	 */
	@Override
	boolean isNeedToFlush() {
		return false;
	}

	@Override
	public void forceStop() {
		forceStopped = true;
		close();
	}

	@Override
	public void close() {
		log.debug("Wait until all commands are completed");
		ThreadUtils.waitWhile(packetStack::isEmpty, Duration.ofSeconds(1), Duration.ofMinutes(1));
		if (in != null) {
			try {
				log.debug("Close inbound stream");
				in.close();
			} catch (Exception e) {
				log.error("{} on close input stream: {}", e.getClass().getSimpleName(), e.getMessage());
			}
		}
		if (out != null) {
			try {
				log.debug("Close outbound stream");
				out.close();
			} catch (Exception e) {
				log.error("{} on close outbound stream: {}", e.getClass().getSimpleName(), e.getMessage());
			}
		}
		// Closing the port runs on the executor with a 5-second limit on the wait, so close cannot
		// block indefinitely; a timeout or error is only logged.
		if (serialPort != null) {
			Future<Void> task = CoreExecutor.getExecutor().submit(() -> {
				serialPort.closePort();
				return null;
			});
			try {
				log.debug("Close connection to {}", portName);
				task.get(5, TimeUnit.SECONDS);
			} catch (Exception e) {
				log.error("", e);
			} finally {
				log.debug("Connection to {} is closed", portName);
			}
		}
	}

	@Override
	public boolean isDisablePing() {
		return disablePing;
	}

	/**
	 * Empty: a failed COM exchange does not trigger a close and reopen here.
	 */
	@Override
	public void tryReconnect(Throwable e) {
	}
}
