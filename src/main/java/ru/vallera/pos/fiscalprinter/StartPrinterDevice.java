package ru.vallera.pos.fiscalprinter;

/**
 * A printer found on a port during discovery, with what is needed to start it there.
 */
public class StartPrinterDevice {

	private final String port;
	private final boolean fiscal;
	private final boolean disablePing;
	private final boolean notSupportedFirmware;
	private final boolean needUpgrade;
	private final int baudRate;
	private boolean onFactoryStart;

	public StartPrinterDevice(String port, boolean fiscal, boolean disablePing, boolean notSupportedFirmware, boolean needUpgrade, int baudRate) {
		this.port = port;
		this.fiscal = fiscal;
		this.disablePing = disablePing;
		this.notSupportedFirmware = notSupportedFirmware;
		this.needUpgrade = needUpgrade;
		this.baudRate = baudRate;
	}

	/**
	 * Marks the start as part of the factory test.
	 */
	public StartPrinterDevice onFactoryStart() {
		onFactoryStart = true;
		return this;
	}

	public String getPort() {
		return port;
	}

	/**
	 * The port as it is kept in the module config.
	 */
	public String getPortForSettings() {
		return port;
	}

	public boolean isFiscal() {
		return fiscal;
	}

	public boolean isDisablePing() {
		return disablePing;
	}

	public boolean isNotSupportedFirmware() {
		return notSupportedFirmware;
	}

	public boolean isNeedUpgrade() {
		return needUpgrade;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public boolean isOnFactoryStart() {
		return onFactoryStart;
	}
}
