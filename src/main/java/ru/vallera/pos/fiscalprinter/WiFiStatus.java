package ru.vallera.pos.fiscalprinter;

/**
 * The printer's Wi-Fi module: its own name, address and MAC, and the network it is joined to.
 */
public class WiFiStatus {

	private String ownName;
	private String ownIp;
	private String mac;
	private String networkName;
	private String networkIp;

	public String getOwnName() {
		return ownName;
	}

	public void setOwnName(String ownName) {
		this.ownName = ownName;
	}

	public String getOwnIp() {
		return ownIp;
	}

	public void setOwnIp(String ownIp) {
		this.ownIp = ownIp;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public String getNetworkIp() {
		return networkIp;
	}

	public void setNetworkIp(String networkIp) {
		this.networkIp = networkIp;
	}

}
