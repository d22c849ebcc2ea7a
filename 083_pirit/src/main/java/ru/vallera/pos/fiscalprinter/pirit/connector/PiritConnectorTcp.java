/*
 * Connects to a Pirit fiscal printer over TCP and exposes the socket's streams through in() and
 * out(). open() makes a series of up to five connect attempts, each with a 10-second timeout and a
 * 1-second pause between failures. If a series fails and the configured provider port starts with
 * "TCP", the Viki driver service is restarted and exactly one more series is made. forceStop()
 * sets forceStopped, after which open() and tryReconnect() only log a warning.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.ResBundleFiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterOpenPortException;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.services.driver.VikiDriverService;
import ru.cynelin.utils.concurrent.ThreadUtils;

/**
 * Коннектор к ФР Пирит с TCP сокетом
 */
public class PiritConnectorTcp extends PiritConnector {
	private final static Logger log = LoggerFactory.getLogger(PiritConnectorTcp.class);

	private final String host;
	private final int port;
	private InputStream in;
	private OutputStream out;
	private Socket socket;

	/**
	 * One permit, so only one reconnect runs at a time.
	 */
	private final Semaphore semaphore = new Semaphore(1);

	PiritConnectorTcp(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override boolean isDisablePing() {
		return true;
	}

	@Override protected @NotNull Logger getLog() {
		return log;
	}

	@Override @NotNull InputStream in() {
		return in;
	}

	@Override @NotNull OutputStream out() {
		return out;
	}

	@Override public void open() throws FiscalPrinterException {
		try {
			if (forceStopped) {
				log.warn("Open connection to {}:{} is forbidden because forceStopped", host, port);
			} else {
				log.debug("Open connection to {}:{}", host, port);
				socket = tryConnect(new InetSocketAddress(host, port));
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}
		} catch (Exception e) {
			log.error("Exception on open connection {}:{}", host, port, e);
			// Any failure, including exhausting both connect series, is reported as a fatal
			// open-port error.
			throw new FiscalPrinterOpenPortException(
					ResBundleFiscalPrinter.getString("ERROR_OPEN_PORT", e.getMessage()), CashErrorType.FATAL_ERROR);
		}
	}

	private Socket tryConnect(InetSocketAddress connectTo) throws Exception {
		return tryConnect(connectTo, true);
	}

	private Socket tryConnect(InetSocketAddress connectTo, boolean repeat) throws Exception {
		int tryCount = 0;
		Exception connectFailed = null;
		// A series can take up to 5 × 10 s of timeouts plus 4 × 1 s of pauses, about 54 seconds.
		while (tryCount < 5) {
			try {
				Socket result = new Socket();
				log.debug("{} try to connect to {}:{}", tryCount + 1, host, port);
				result.connect(connectTo, 10_000);
				log.debug("Connected to {}:{}", host, port);
				return result;
			} catch (Exception e) {
				tryCount++;
				log.warn("Connect failed: {}", e.getMessage());
				connectFailed = e;
				if (tryCount < 5) {
					ThreadUtils.sleep(Duration.ofSeconds(1L));
				}
			}
		}

		// The recursive call passes repeat = false, so the driver restart and the second series
		// happen at most once per open().
		if (!repeat || !StringUtils.startsWith(
				StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT), "TCP")) {
			// After the loop connectFailed holds the last exception, so the fallback exception
			// applies only if no attempt was made.
			throw ObjectUtils.defaultIfNull(connectFailed, new IllegalStateException("Unable to connect"));
		}

		// Перезапуск драйвера Viki и одна повторная серия попыток подключения
		VikiBundleManager.getBeanOptional(VikiDriverService.class).ifPresent(vikiDriver -> {
			vikiDriver.stop();
			ThreadUtils.sleep(Duration.ofSeconds(1L));
			vikiDriver.start();
		});
		// Gives the restarted driver ten seconds before the second series.
		ThreadUtils.sleep(Duration.ofSeconds(10L));
		return tryConnect(connectTo, false);
	}

	@Override
	public void forceStop() {
		// The flag is set before closing, so a concurrent tryReconnect() sees it and does not
		// reopen.
		forceStopped = true;
		close();
	}

	@Override
	public void close() {
		try {
			packetStack.clear();
			// Each stream is closed in its own try, so a failure on one still lets the other
			// stream and the socket be closed.
			if (this.in != null) {
				try {
					log.debug("Close inbound stream");
					this.in.close();
				} catch (Exception e) {
					log.error("{} on close inbound stream: {}", e.getClass().getSimpleName(), e.getMessage());
				}
			}
			if (this.out != null) {
				try {
					log.debug("Close outbound stream");
					this.out.close();
				} catch (Exception e) {
					log.error("{} on close outbound stream: {}", e.getClass().getSimpleName(), e.getMessage());
				}
			}
			if (this.socket != null && !this.socket.isClosed()) {
				log.debug("Close connection to {}:{}", host, port);
				this.socket.close();
			}
			// Waits 500 ms after closing, which also delays the open() that follows in
			// tryReconnect().
			ThreadUtils.sleep(500L);
		} catch (Exception e) {
			log.error("Error on close connection", e);
		} finally {
			log.debug("Connection to {}:{} is closed", host, port);
		}
	}

	@Override public void tryReconnect(Throwable e) {
		if (forceStopped) {
			getLog().warn("Reconnect is forbidden because forceStopped");
		} else {
			log.debug("Try to reconnect to fiscal printer. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
			// Checked before acquiring: a caller that finds the permit taken waits for the running
			// reconnect to finish and then skips its own close and open.
			boolean restarting = semaphore.availablePermits() == 0;
			try {
				semaphore.acquire();
				if (!restarting) {
					close();
					open();
				}
			} catch (InterruptedException exception) {
				throw new RuntimeException(exception);
			} finally {
				semaphore.release();
			}
		}
	}
}
