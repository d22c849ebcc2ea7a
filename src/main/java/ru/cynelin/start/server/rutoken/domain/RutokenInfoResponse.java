package ru.cynelin.start.server.rutoken.domain;

import java.util.List;

import ru.cynelin.start.server.crpt.domain.BaseResponse;

/**
 * What a remote Rutoken reports about itself: the serving program's version, the key's serial
 * number and its certificates.
 */
public class RutokenInfoResponse extends BaseResponse {
	private String version;
	private String rutokenSerial;
	private List<?> certificates;

	public String getVersion() {
		return version;
	}

	public RutokenInfoResponse setVersion(String version) {
		this.version = version;
		return this;
	}

	public String getRutokenSerial() {
		return rutokenSerial;
	}

	public RutokenInfoResponse setRutokenSerial(String rutokenSerial) {
		this.rutokenSerial = rutokenSerial;
		return this;
	}

	public List<?> getCertificates() {
		return certificates;
	}

	public RutokenInfoResponse assignCertificates(List<?> certificates) {
		this.certificates = certificates;
		return this;
	}
}
