/*
 * Holds one Wi-Fi network. The name and security are fixed at construction, and every other value
 * is changed through setters. Identity is the name alone, so equals and hashCode ignore signal,
 * password, connection and addressing.
 */
package ru.cynelin.start.services.script.wifi;

import java.util.Objects;

/**
 * A Wi-Fi network with its connection parameters. Two networks are equal when their names are.
 */
public class SSID {

	private final String name;
	private final WiFiSecurity security;
	/**
	 * Stays NONE unless the three-argument constructor or setLevel sets it.
	 */
	private SignalLevel level = SignalLevel.NONE;
	/**
	 * Stored as given; this class does not check its length against the WiFiSecurity limits.
	 */
	private String password;
	/**
	 * True by default; this class never checks the address, mask, gateway and DNS fields against
	 * this flag.
	 */
	private boolean useDHCP = true;
	private boolean connected;
	private String ipAddress;
	private String networkMask;
	private String gateway;
	private String primaryDNS;
	private String secondaryDNS;

	public SSID(String name, WiFiSecurity security) {
		this.name = name;
		this.security = security;
	}

	public SSID(String name, WiFiSecurity security, SignalLevel level) {
		this(name, security);
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public WiFiSecurity getSecurity() {
		return security;
	}

	public SignalLevel getLevel() {
		return level;
	}

	public void setLevel(SignalLevel level) {
		this.level = level;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isUseDHCP() {
		return useDHCP;
	}

	public void setUseDHCP(boolean useDHCP) {
		this.useDHCP = useDHCP;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getNetworkMask() {
		return networkMask;
	}

	public void setNetworkMask(String networkMask) {
		this.networkMask = networkMask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getPrimaryDNS() {
		return primaryDNS;
	}

	public void setPrimaryDNS(String primaryDNS) {
		this.primaryDNS = primaryDNS;
	}

	public String getSecondaryDNS() {
		return secondaryDNS;
	}

	public void setSecondaryDNS(String secondaryDNS) {
		this.secondaryDNS = secondaryDNS;
	}

	@Override
	public boolean equals(Object o) {
		// Objects.equals treats two null names as equal, and one network scanned twice with
		// different levels compares equal.
		return o instanceof SSID && Objects.equals(name, ((SSID) o).name);
	}

	@Override
	public int hashCode() {
		// Matches equals; a null name hashes to 0.
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name + " (" + security + ", " + level + ")";
	}
}
