package ru.cynelin.start.server.rutoken.domain;

import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;

/**
 * Asks a remote Rutoken to sign data. The certificate's serial number and the PIN travel as
 * headers; the data and the signature options in the body.
 */
public class RutokenSignRequest extends BasicAuthRequest<RutokenResponse> {
	private byte[] signData;
	private boolean detached;
	private boolean includeCert;
	private boolean derEncoding;

	public RutokenSignRequest() {
		super(RutokenResponse.class, "rutoken/sign");
	}

	public RutokenSignRequest(String serialNumber, String pin, byte[] signData, boolean detached, boolean includeCert, boolean derEncoding) {
		this();
		getHeaderParameters().put("serialNumber", serialNumber);
		getHeaderParameters().put("pin", pin);
		this.signData = signData;
		this.detached = detached;
		this.includeCert = includeCert;
		this.derEncoding = derEncoding;
	}

	public byte[] getSignData() {
		return signData;
	}

	public boolean isDetached() {
		return detached;
	}

	public boolean isIncludeCert() {
		return includeCert;
	}

	public boolean isDerEncoding() {
		return derEncoding;
	}

	public void validate() {
		if (signData == null || signData.length == 0) {
			throw new RutokenException("Нет данных для подписи");
		}
	}
}
