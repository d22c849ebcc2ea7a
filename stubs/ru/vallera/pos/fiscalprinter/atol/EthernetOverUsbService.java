/*
 * Stand-in for ATOL's "Ethernet over USB" relay, which carries the printer's OFD traffic from its
 * second virtual COM port to the network in the vendor's own protocol (not available here). It
 * only keeps the port and whether it runs; no traffic is relayed.
 */
package ru.vallera.pos.fiscalprinter.atol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum EthernetOverUsbService {
	INSTANCE;

	private static final Logger logger = LoggerFactory.getLogger(EthernetOverUsbService.class);

	private volatile String port;
	private volatile boolean running;

	public EthernetOverUsbService setPort(String port) {
		this.port = port;
		return this;
	}

	public String getPort() {
		return port;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		running = port != null;
		logger.info("EthernetOverUsb on {}: {}", port, running);
	}

	public void stop() {
		running = false;
	}
}
