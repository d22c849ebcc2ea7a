/*
 * Opens the cash shift, guarded by the FISCAL_PRINTER_NOT_AVAILABLE forbidden state. execute()
 * first runs planned reregistration. If the fiscal printer uses an FN, the ENVD check is not
 * skipped and ENVD is among its tax modes, it shows an ENVD warning whose dialog-close action
 * continues with openShift(); otherwise it calls openShift() directly. openShift() marks the
 * availability check with true and starts the tech process with the listener. The listener's
 * callbacks reset the check, show status through the spinner, and after completion offer cash-in
 * and a cash-summarization warning.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.DefaultScenarioListener;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.PlannedReregistrationScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.RegistrationSettingsScenario;
import ru.vallera.viki.core.scenarios.shifts.OpenShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.money.CashInScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.formatters.Pattern;

@ForbiddenStates(ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE)
public class OpenShiftScenarioImpl implements OpenShiftScenario {
	private static final Logger log = LoggerFactory.getLogger(OpenShiftScenarioImpl.class);

	private HubServerBridge hub;
	private FiscalPrinter fp;
	private TechProcessInterface tp;
	private CashSettings cashSettings;

	@UI
	private DialogManager dialogManager;
	@UI
	private StatusManager statusManager;
	@Use
	private CashInScenario cashIn;
	@Use
	private CheckOperationAvailableScenario checkOperationAvailableScenario;
	@Use
	private RegistrationSettingsScenario fnRegistrationScenario;
	@Use
	private PlannedReregistrationScenario plannedReregistrationScenario;

	@Override
	public void init() {
		cashSettings = SettingsManager.getSettings(CashSettings.class);

		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tp = it);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	/**
	 * The listener is created with the object, but its callbacks use fields that are set only in
	 * init and by the bean callbacks.
	 */
	private final DefaultScenarioListener listener = new DefaultScenarioListener() {
		@Override
		public boolean errorTryRepeat(Exception e) {
			// On every error the availability check is reset, the error is printed, and true is
			// returned to the tech process.
			checkOperationAvailableScenario.runWith(false);

			PrintErrorScenario.run(e);

			return true;
		}

		@Override
		public void showStatus(String status) {
			dialogManager.showSpinner(status);
		}

		@Override
		public void finish() {
			log.info("Shift is opened");

			checkOperationAvailableScenario.runWith(false);

			// The spinner is hidden before cash-in and the summarization dialog are shown.
			dialogManager.hideSpinner();
			hub.sendDocumentsAndCounters();

			// Cash-in is offered only when license state 8 is active and the cash-in-after-open
			// setting is enabled.
			if (fp.getLicenseState(8).isActive() && cashSettings.isCashInAfterOpenShift()) {
				cashIn.runWith(V.L("Common.Buttons.Skip"));
			}

			// Проверяем суммирование наличности
			FiscalPrinterInfo info = fp.getInfo();
			// All four conditions must hold: summarization is used, its check is not skipped, an
			// FN is used, and the FN is not a test one.
			if (
				cashSettings.isUseSummarizeCash()
				&& !cashSettings.isSkipSummarizeCheck()
				&& info.useFN()
				&& !info.isTestFN()
			) {
				// The dialog's actions are: store the skip flag, close the dialog, or turn
				// summarization off.
				dialogManager.showDialog(
					DialogsShifts.warningSummarize(
							cashSettings.getSummarizeExpiredDate(),
							cashSettings::setSkipSummarizeCheck,
							dialogManager::closeDialog,
							() -> cashSettings.setUseSummarizeCash(false)
					)
				);
			}
		}
	};

	@Override
	public void execute() {
		plannedReregistrationScenario.run();

		FiscalPrinterInfo info = fp.getInfo();

		// ENVD matters only when an FN is used, the skip flag is off, and the printer reports the
		// ENVD tax mode.
		boolean envdExists = info.useFN() && !cashSettings.isSkipENVDCheck() && info.getTaxModes().contains(TaxMode.ENVD);

		if (envdExists) {
			LocalDate envdExpiredDate = cashSettings.getEnvdExpiredDate();

			// Here the close action continues to openShift. The third action starts FN
			// registration instead.
			dialogManager.showDialog(DialogsShifts.warningENVD(
					V.L("Shifts.Reregistration.Attention"),
					V.L("Shifts.Reregistration.ENVDInformation", envdExpiredDate.format(Pattern.D_MMMM_YYYY.formatter())) + ". "
							+ V.L("Shifts.Reregistration.Please"),
					cashSettings::setSkipENVDCheck,
					this::openShift,
					() -> fnRegistrationScenario.runWith(true)
			));
		} else {
			openShift();
		}
	}

	private void openShift() {
		// The true set here is undone with false in the listener's finish and errorTryRepeat
		// callbacks.
		checkOperationAvailableScenario.runWith(true);
		tp.openShift(listener, true);
	}

	@Override
	public void onFinishWithError(ScenarioException e) {
		PrintErrorScenario.run(e);
	}
}
