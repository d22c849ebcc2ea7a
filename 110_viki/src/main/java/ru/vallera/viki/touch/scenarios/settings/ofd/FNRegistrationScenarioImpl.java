/*
 * Registers or re-registers the fiscal storage through the fiscal printer and records every
 * attempt. executeSynced validates the data and may show a warning dialog before calling register.
 * register runs the printer call and builds a RegistrationEntity from the returned document
 * number, sign and date, then passes it to sendRegistrationToHub. Failed attempts take the same
 * route, carrying an error message and code instead. After a successful registration the OFD
 * provider in settings is updated, and the scenario either completes or offers a restart.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalRegistrationData;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterRegistrationException;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.registration.RegistrationErrorCode;
import ru.vallera.pos.settings.OfdProviderSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.FNRegistrationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscalization;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Timer;

public class FNRegistrationScenarioImpl implements FNRegistrationScenario {

	private static final Logger log = LoggerFactory.getLogger(FNRegistrationScenarioImpl.class);

	private OfdSettings ofdSettings;
	private OfdProviderSettings ofdProviderSettings;
	private PaymentAgentsSettings paymentAgentsSettings;

	private FiscalPrinter fp;
	private CheckService checkService;
	private HubServerBridge hub;

	@UI private DialogManager dialogManager;
	@Use private ShutdownScenario shutdown;
	@Use private CheckOperationAvailableScenario checkOperationAvailableScenario;

	@Override
	public void init() {
		// fp, hub and checkService are set by callbacks handed to VikiBundleManager rather than
		// assigned here, so they stay null until those callbacks run.
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);

		paymentAgentsSettings = SettingsManager.getSettings(PaymentAgentsSettings.class);
		ofdSettings = SettingsManager.getSettings(OfdSettings.class);
		ofdProviderSettings = SettingsManager.getSettings(OfdProviderSettings.class);
	}

	/**
	 * info is read once, before validation, and passed on to register. So the fiscal-mode flag and
	 * FN number used later reflect the printer as it was before registration.
	 */
	@Override
	public void executeSynced(RegistrationData data) {
		var info = fp.getInfo();
		// Used only on the validation-failure path below, where it carries the registration type
		// plus the error.
		var registrationEntity = new RegistrationEntity(data.getType());
		try {
			fp.validateRegistration(data);
			// A warning dialog appears when either caption or information is set: confirming runs
			// register and cancelling completes with no result. With neither set, registration
			// starts at once.
			if (data.getDialogCaption() != null || data.getDialogInformation() != null) {
				dialogManager.showDialog(DialogsFiscalization.warnRegistration(
						data.getDialogCaption(),
						data.getDialogInformation(),
						() -> register(data, info),
						this::completeScenarioVoidResult));
			} else {
				register(data, info);
			}
		} catch (FiscalPrinterRegistrationException e) {
			registrationEntity.setErrorMessage(e.getMessage());
			registrationEntity.setErrorCode(e.getErrorCode());
			sendRegistrationToHub(registrationEntity);
			dialogManager.showDialog(DialogsFiscalization.alertSimple(e.getMessage(), this::completeScenarioVoidResult));
		}

	}

	/**
	 * Вызов переодически в цикле и выставление спиннера
	 *
	 * @param processContent сообщение на экране
	 * @param mainAction     основная операция
	 * @return операцию можно было проводить
	 */
	private boolean waitForUnsentDocuments(Supplier<String> processContent, String mainAction) {
		// Queries the printer for unsent OFD documents at most every five seconds while refreshing
		// the spinner each second. Returns true as soon as the count is zero, and false when Not
		// Now is pressed or three minutes pass.
		Duration mainWaitDuration = Duration.ofMinutes(3);
		var mainWaitTimer = Timer.of(mainWaitDuration);

		Duration unsentDocumentsCheckPeriod = Duration.ofSeconds(5);
		// Created already expired so the first pass asks the printer; otherwise the initial count
		// of 0 would return true without any query.
		var unsentDocumentsCheckTimer = Timer.expired(unsentDocumentsCheckPeriod);

		Duration needtToShowNotNowAfter = Duration.ofSeconds(30);
		long needToShowNotNowTimeInMillis = needtToShowNotNowAfter.toMillis();

		var isNotNowPressed = new AtomicBoolean(false);
		var spinnerEntity = new SpinnerEntity(new TextInfo(V.L("Common.WaitPlease")))
				.setBreakAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.NotNow")),
						() -> isNotNowPressed.set(true),
						false).setVisible(false));

		dialogManager.showSpinner(spinnerEntity);

		long unsentDocumentsCount = 0;
		while (!isNotNowPressed.get() && mainWaitTimer.isNotExpired()) {
			if (unsentDocumentsCheckTimer.isExpired()) {
				unsentDocumentsCount = getUnsentOfdDocumentsCount();
				unsentDocumentsCheckTimer.restart();
			}

			if (unsentDocumentsCount == 0) {
				return true;
			}

			// Elapsed milliseconds divided by seconds times ten gives 0 to 100: 180 s gives a
			// divisor of 1800, so 90000 ms elapsed shows 50.
			spinnerEntity.setPercent(mainWaitTimer.getElapsed().toMillis() / (mainWaitDuration.getSeconds() * 10d));
			spinnerEntity.setText(processContent.get() + "\n" +
					CSStringUtils.declension(unsentDocumentsCount, "Остался:\u00A0", "Осталось:\u00A0", "Осталось:\u00A0") +
					unsentDocumentsCount + "\u00A0" +
					CSStringUtils.declension(unsentDocumentsCount, "документ", "документа", "документов") +
					"\nЕсли документы не отправятся,\n" +
					mainAction +
					" будет отменена\nавтоматически через\u00A0" +
					DurationFormatUtils.formatDuration(Math.max(mainWaitTimer.getRemain().toMillis(), 0), "mm:ss"));

			ThreadUtils.sleep(Duration.ofSeconds(1));

			// Not Now is revealed once 30 seconds have elapsed; the visibility check keeps it from
			// being set again on every later pass.
			if (!spinnerEntity.getBreakAction().isVisible() && mainWaitTimer.getElapsed().toMillis() >= needToShowNotNowTimeInMillis) {
				spinnerEntity.getBreakAction().setVisible(true);
			}
		}

		return false;
	}

	/**
	 * Any exception from the printer counts as zero pending documents, which ends a wait with
	 * true.
	 */
	private long getUnsentOfdDocumentsCount() {
		try {
			return fp.getUnsentOfdDocumentsCount();
		} catch (Exception unused) {
			return 0;
		}
	}

	private void register(RegistrationData data, FiscalPrinterInfo info) {
		// runWith gets true before the printer call and false after both the success and the
		// failure handling.
		checkOperationAvailableScenario.runWith(true);
		dialogManager.showSpinner(info.isFiscalMode() ?
				V.L("Settings.Printer.ReRegistration") :
				V.L("Settings.Printer.Registration"));
		try {
			FiscalRegistrationData fiscalRegistrationData = fp.fnRegistration(data);
			RegistrationEntity registrationEntity = new RegistrationEntity(data);
			registrationEntity.setFiscalDocumentNumber(fiscalRegistrationData.getFiscalDocumentNumber());
			registrationEntity.setFiscalDocumentSign(fiscalRegistrationData.getFiscalDocumentSign());
			registrationEntity.setDateRegistration(DateConverters.toDate(fiscalRegistrationData.getRegistrationDateTime()));
			registrationEntity.setFnNumber(info.getFnNumber());
			sendRegistrationToHub(registrationEntity);
			paymentAgentsSettings.load();
			checkOperationAvailableScenario.runWith(false);
		} catch (FiscalPrinterException e) {
			log.error("Error on FN registration", e);
			// When the printer is already fiscal and the data asks to switch to autonomous mode, a
			// localized note is appended; the combined text is both stored and shown.
			final String errorDescription = e.getMessage()
					+ (info.isFiscalMode() && data.switchToAutonomic() ?
					V.L("Settings.Printer.Registration.AutonomicError") :
					"");
			sendRegistrationToHub(new RegistrationEntity(data.getType()).setErrorMessage(errorDescription).setErrorCode(
					RegistrationErrorCode.FS_ERROR));
			checkOperationAvailableScenario.runWith(false);
			dialogManager.showDialog(
					DialogsFiscalization.alertRegistration(this::completeScenarioVoidResult, errorDescription, info.isFiscalMode()));
			// Returning here skips the settings, hub and dialog steps below, which only follow a
			// successful registration.
			return;
		}
		fp.validateRegistrationSettings();
		// Autonomous registration stores an empty OfdProvider instead of the provider from the
		// data.
		ofdSettings.setOfdProvider(data.isAutonomic() ? new OfdProvider() : data.getProvider());
		hub.sendCashInfo();

		// A restart is offered only with Ethernet, non-autonomous mode and a host or port that
		// differs from the defaults. Otherwise a success dialog appears only if a warning dialog
		// was shown first; without one, the scenario completes directly.
		if (fp.hasEthernet() && !data.isAutonomic() && providerSettingsDiffersFromDefault(data.getProvider())) {
			dialogManager.showDialog(
					DialogsFiscalization.successNeedRestartDialog(V.L("Settings.KKT.RegistrationAlert"),
							() -> shutdown.restart(ExitReason.SETTINGS_CHANGED)));
		} else {
			if (data.getDialogCaption() != null || data.getDialogInformation() != null) {
				dialogManager.showDialog(DialogsFiscalization.successRegistration(() -> completeScenario(true),  info.isFiscalMode()));
			} else {
				completeScenario(true);
			}
		}
	}

	/**
	 * Saves the entity through checkService, then asks the hub to send documents and counters. Any
	 * exception is logged as a warning and dropped, so a failure here does not change the
	 * registration outcome.
	 */
	private void sendRegistrationToHub(RegistrationEntity registration) {
		try {
			checkService.saveRegistration(registration);
			hub.sendDocumentsAndCounters();
		} catch (Exception e) {
			log.warn("Can't send Registration to Hub", e);
		}
	}

	/**
	 * Compares the port exactly and the host case-insensitively against the defaults for the
	 * provider that ofdSettings returns; register calls this after updating ofdSettings. For
	 * example, the same host in different case on the same port gives false.
	 */
	private boolean providerSettingsDiffersFromDefault(OfdProvider provider) {
		return provider.getPort() != ofdProviderSettings.getPort(ofdSettings.getProvider()) ||
				!StringUtils.equalsIgnoreCase(provider.getHost(), ofdProviderSettings.getHost(ofdSettings.getProvider()));
	}
}
