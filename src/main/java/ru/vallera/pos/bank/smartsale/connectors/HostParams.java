package ru.vallera.pos.bank.smartsale.connectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Address of the bank host the terminal asks the cash desk to connect to (field 70, "host:port").
 */
public class HostParams {

	private final String host;
	private final int port;

	private HostParams(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static HostParams of(String tcpParams) {
		String params = StringUtils.trimToEmpty(tcpParams);
		return new HostParams(StringUtils.substringBeforeLast(params, ":"), Integer.parseInt(StringUtils.substringAfterLast(params, ":").trim()));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
