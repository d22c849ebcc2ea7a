package ru.vallera.viki.core.scenarios.settings.viki_box;

/**
 * A Viki Box found on the network: its host and the port of its local CRPT module.
 */
public class VikiBoxInfo {
	private final String host;
	private final Integer crptPort;

	public VikiBoxInfo(String host, Integer crptPort) {
		this.host = host;
		this.crptPort = crptPort;
	}

	public String getHost() {
		return host;
	}

	public Integer getCrptPort() {
		return crptPort;
	}
}
