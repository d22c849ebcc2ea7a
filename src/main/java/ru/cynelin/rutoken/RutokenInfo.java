package ru.cynelin.rutoken;

import java.util.List;

/**
 * What a remote Rutoken service reports: its program version, the token serial and the
 * certificates on the token.
 */
public class RutokenInfo {

	private final String version;
	private final String rutokenSerial;
	private List<?> certificates;

	public RutokenInfo(String version, String rutokenSerial) {
		this.version = version;
		this.rutokenSerial = rutokenSerial;
	}

	public RutokenInfo setCertificates(List<?> certificates) {
		this.certificates = certificates;
		return this;
	}
}
