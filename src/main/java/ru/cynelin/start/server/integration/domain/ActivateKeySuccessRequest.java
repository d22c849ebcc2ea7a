/*
 * Request body reporting how a key activation ended, posted with basic authentication to
 * integration/v1/activate_key_result. The constructor sets login and password through the base
 * setters, which build the Authorization header, and reads the factory and FN numbers from the
 * printer info once, at creation.
 */
package ru.cynelin.start.server.integration.domain;

import java.util.UUID;

import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;
import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;

/**
 * Tells the integration service how the activation of a key ended; message explains a failure.
 */
public class ActivateKeySuccessRequest extends BasicAuthRequest<HubBaseResponse> {
	private final String activationKey;
	private final String cryptoKey;
	private final boolean result;
	private final String message;
	private final String factoryNumber;
	private final String fnNumber;

	/**
	 * info must not be null, since its numbers are read here. cryptoKey is the long key whose
	 * activation is being reported.
	 */
	public ActivateKeySuccessRequest(String login, String password, UUID uuid, String activationKey, String cryptoKey,
									 boolean result, String message, FiscalPrinterInfo info) {
		// The answer is parsed as a plain HubBaseResponse; no data is read back.
		super(HubBaseResponse.class, "integration/v1/activate_key_result", uuid);
		setLogin(login);
		setPassword(password);
		this.activationKey = activationKey;
		this.cryptoKey = cryptoKey;
		this.result = result;
		this.message = message;
		this.factoryNumber = info.getFactoryNumber();
		this.fnNumber = info.getFnNumber();
	}

	public String getActivationKey() {
		return activationKey;
	}

	public String getCryptoKey() {
		return cryptoKey;
	}

	public boolean isResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public String getFactoryNumber() {
		return factoryNumber;
	}

	public String getFnNumber() {
		return fnNumber;
	}
}
