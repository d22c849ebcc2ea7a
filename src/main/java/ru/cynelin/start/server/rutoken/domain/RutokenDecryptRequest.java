package ru.cynelin.start.server.rutoken.domain;

import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;

/**
 * Asks a remote Rutoken to decrypt data. The certificate's serial number and the PIN travel as
 * headers; the data in the body.
 */
public class RutokenDecryptRequest extends BasicAuthRequest<RutokenResponse> {
	private byte[] decryptData;

	public RutokenDecryptRequest() {
		super(RutokenResponse.class, "rutoken/decrypt");
	}

	public RutokenDecryptRequest(String serialNumber, String pin, byte[] decryptData) {
		this();
		getHeaderParameters().put("serialNumber", serialNumber);
		getHeaderParameters().put("pin", pin);
		this.decryptData = decryptData;
	}

	public byte[] getDecryptData() {
		return decryptData;
	}

	public void validate() {
		if (decryptData == null || decryptData.length == 0) {
			throw new RutokenException("Нет данных для расшифровки");
		}
	}
}
