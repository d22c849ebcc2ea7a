/*
 * Talks to a remote activation server through a helper, sending the stored login, password and
 * license UUID plus fiscal printer data with each request. requestLongKey trades an activation key
 * for the key returned by the server. activationNotification reports the activation result and
 * swallows any failure. cancelRequest aborts the helper's current request.
 */
package ru.cynelin.start.server.integration;

import java.time.Duration;
import java.util.concurrent.CancellationException;

import ru.vallera.pos.CashException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.integration.domain.ActivateKeyRequest;
import ru.cynelin.start.server.integration.domain.ActivateKeyResponse;
import ru.cynelin.start.server.integration.domain.ActivateKeySuccessRequest;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class CynelinIntegrationModule implements CynelinIntegration {

	private final CynelinIntegrationHelper helper;
	private final FiscalPrinter fiscalPrinter;
	private final CynelinIntegrationSettings settings;
	private final LicenseSettings licenses;

	public CynelinIntegrationModule(FiscalPrinter fiscalPrinter) {
		this.fiscalPrinter = fiscalPrinter;
		this.helper = new CynelinIntegrationHelper();
		this.settings = SettingsManager.getSettings(CynelinIntegrationSettings.class);
		this.licenses = SettingsManager.getSettings(LicenseSettings.class);
	}

	/**
	 * Polls every 100 ms for up to one minute until the printer exists and reports itself
	 * available. Any failure, including a timeout or an error from getInfo, becomes a
	 * CashException with a localized message, and the original exception is not attached.
	 */
	private FiscalPrinterInfo getFiscalPrinterInfo() {
		try {
			ThreadUtils.waitWhileAndThrow(
				() -> this.fiscalPrinter != null && this.fiscalPrinter.isAvailable(), Duration.ofMillis(100),
				Duration.ofMinutes(1));
			return this.fiscalPrinter.getInfo();
		} catch (Exception e) {
			throw new CashException("Невозможно получить данные принтера\n" + V.L("Forbidden.PrinterIsNotAvailable"));
		}
	}

	@Override
	public String requestLongKey(String activationKey) {
		try {
			ActivateKeyResponse response = this.helper.postRequestForObject(
				new ActivateKeyRequest(this.settings.getLogin(), this.settings.getUserPassword(), this.licenses.getUUID(), activationKey,
					this.getFiscalPrinterInfo()));
			return response.getKey();
		} catch (ServerUnavailableException e) {
			// A cancellation wrapped in ServerUnavailableException is rethrown unwrapped, so
			// callers can tell a cancelled request from an unreachable server.
			if (e.getCause() != null && e.getCause() instanceof CancellationException) {
				throw (CancellationException) e.getCause();
			}
			throw e;
		}
	}

	@Override
	public void activationNotification(
		String activationKey, String cryptoKey, boolean result, String message
	) {
		try {
			// Any request still pending on the helper is cancelled before the notification is
			// posted.
			this.helper.cancelRequest();
			this.helper.postRequestForObject(
				new ActivateKeySuccessRequest(
					this.settings.getLogin(), this.settings.getUserPassword(), this.licenses.getUUID(),
					activationKey, cryptoKey, result, message, this.getFiscalPrinterInfo()));
		} catch (Exception ignored) {
			// notification is best effort, failures are ignored
		}
	}

	@Override
	public void cancelRequest() {
		this.helper.cancelRequest();
	}
}
