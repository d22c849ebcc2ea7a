package ru.cynelin.start.server.integration.domain;

import java.util.UUID;

import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;

/**
 * Asks the integration service for the long key of an activation key, for the register
 * identified by its UUID and its fiscal printer.
 */
public class ActivateKeyRequest extends BasicAuthRequest<ActivateKeyResponse> {
	private final String activationKey;
	private final String factoryNumber;
	private final String fnNumber;

	public ActivateKeyRequest(String login, String password, UUID uuid, String activationKey, FiscalPrinterInfo info) {
		super(ActivateKeyResponse.class, "integration/v1/activate_key", uuid);
		setLogin(login);
		setPassword(password);
		this.activationKey = activationKey;
		this.factoryNumber = info.getFactoryNumber();
		this.fnNumber = info.getFnNumber();
	}

	public String getActivationKey() {
		return activationKey;
	}

	public String getFactoryNumber() {
		return factoryNumber;
	}

	public String getFnNumber() {
		return fnNumber;
	}
}
