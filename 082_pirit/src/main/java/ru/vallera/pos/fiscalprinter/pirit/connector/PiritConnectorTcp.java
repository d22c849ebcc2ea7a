/*
 * Connects to a fiscal printer over TCP at a fixed host and port and exposes the socket streams
 * through in() and out(). Connecting runs in rounds of up to five attempts. When the configured
 * provider port starts with "TCP", one extra round follows a wait for the VikiDriver service.
 * tryReconnect closes and reopens under a single-permit semaphore so that threads failing together
 * reopen the socket only once. A forceStop blocks any later open and reconnect.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Optional;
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
 * Имплементация коннектора tcp 
 *
 */

public class PiritConnectorTcp extends PiritConnector {

	private final static Logger log = LoggerFactory.getLogger(PiritConnectorTcp.class);
	/**
	 * Upper bound for awaitReady before the second connect round is abandoned.
	 */
	private static final Duration VIKI_DRIVER_READY_TIMEOUT = Duration.ofMinutes(1);

	private final String host;
	private final int port;
	private InputStream in;
	private OutputStream out;
	private Socket socket;
	/**
	 * Held for the whole close/open sequence in tryReconnect, and its free-permit count tells a
	 * caller whether a reconnect is already running.
	 */
	private final Semaphore semaphore = new Semaphore(1);

	PiritConnectorTcp(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Always true, so this connector reports ping as disabled.
	 */
	@Override
	boolean isDisablePing() {
		return true;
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
				log.warn("Open connection to {}:{} is forbidden because forceStopped", host, port);
				return;
			}
			log.debug("Open connection to {}:{}", host, port);
			socket = tryConnect(new InetSocketAddress(host, port));
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (Exception e) {
			log.error("Exception on open connection {}:{}", host, port, e);
			throw new FiscalPrinterOpenPortException(ResBundleFiscalPrinter.getString("ERROR_OPEN_PORT", e.getMessage()), CashErrorType.FATAL_ERROR);
		}
	}

	private Socket tryConnect(InetSocketAddress connectTo) throws Exception {
		return tryConnect(connectTo, true);
	}

	/**
	 * Each round makes up to five attempts with a 10-second connect timeout, sleeping 1 second
	 * only between them. A round therefore lasts at most 5×10 s + 4×1 s = 54 s. When repeat is
	 * true, the fallback below makes one recursive call with repeat false, so at most two rounds
	 * run.
	 */
	private Socket tryConnect(InetSocketAddress connectTo, boolean repeat) throws Exception {
		int tryCount = 0;
		Exception connectFailed = null;
		while (tryCount < 5) {
			try {
				Socket result = new Socket();
				log.debug("{} try to connect to {}:{}", tryCount+1, host, port);
				result.connect(connectTo, 10_000);
				log.debug("Connected to {}:{}", host, port);
				return result;
			} catch (Exception e) {
				tryCount++;
				log.warn("Connect failed: {}", e.getMessage());
				connectFailed = e;
				if(tryCount<5) {
					ThreadUtils.sleep(Duration.ofSeconds(1));
				}
			}
		}
		// Only when the printer is configured behind a TCP provider port is it worth waiting for
		// the driver and trying again; otherwise the failure is thrown at once.
		if (repeat && StringUtils.startsWith(StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT), "TCP")) {
			Optional<VikiDriverService> vikiDriver = VikiBundleManager.getBeanOptional(VikiDriverService.class);
			if (vikiDriver.isPresent()) {
				log.warn("VikiDriver TCP proxy is not ready after {} attempts. Wait for readiness without restarting the driver", tryCount);
				if (!vikiDriver.get().awaitReady(VIKI_DRIVER_READY_TIMEOUT)) {
					log.warn("VikiDriver did not become ready in {} seconds", VIKI_DRIVER_READY_TIMEOUT.getSeconds());
					// connectFailed holds the fifth attempt's exception, because five failures are
					// needed to reach this point, so that exception is what callers see.
					throw ObjectUtils.defaultIfNull(connectFailed, new IllegalStateException("VikiDriver is not ready"));
				}
			} else {
				log.warn("VikiDriver service is unavailable. Retry TCP connection without restarting the driver");
				// Without the driver service there is nothing to wait on, so a fixed 10-second
				// pause stands in before the second round.
				ThreadUtils.sleep(Duration.ofSeconds(10));
			}
			return tryConnect(connectTo, false);
		}
		throw ObjectUtils.defaultIfNull(connectFailed, new IllegalStateException("Unable to connect"));
	}

	@Override
	public void forceStop() {
		forceStopped = true;
		close();
	}

	@Override
	public void close() {
		try {
			// Queued packets are discarded rather than waited for.
			packetStack.clear();
			if (in != null) {
				try {
					log.debug("Close inbound stream");
					in.close();
				} catch (Exception e) {
					log.error("{} on close inbound stream: {}", e.getClass().getSimpleName(), e.getMessage());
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
			if (socket != null && !socket.isClosed()) {
				log.debug("Close connection to {}:{}", host, port);
				socket.close();
			}
			// Each close, including the one inside tryReconnect, pauses 500 ms before returning,
			// so a reopen starts at least half a second after the socket closed.
			ThreadUtils.sleep(500L);
        } catch (Exception e) {
            log.error("Error on close connection", e);
        } finally {
            log.debug("Connection to {}:{} is closed", host, port);
        }
    }

	@Override
	public void tryReconnect(Throwable e) {
		if(forceStopped) {
			getLog().warn("Reconnect is forbidden because forceStopped");
			return;
		}
		log.debug("Try to reconnect to fiscal printer. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
		// если переподключение уже идёт в другом потоке - дожидаемся его и повторно не переоткрываем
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
