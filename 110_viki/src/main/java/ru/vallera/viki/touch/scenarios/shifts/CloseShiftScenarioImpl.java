/*
 * Closes the cash shift, optionally saving a database backup first. execute() either goes straight
 * to closeShift() or goes through saveDatabaseBackup(). If the backup fails, a dialog lets the
 * user Skip, which closes without a backup, or Repeat, which retries the backup. closeShift()
 * hands the tech process three callbacks (completion, status text and progress percent) that
 * update a shared spinner. interrupt(), bound to the spinner's Interrupt button, sets the shared
 * interrupted flag, and the progress callback then aborts the operation by throwing.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import java.time.LocalDate;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartDebugLogSaver;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.PlannedReregistrationScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.RegistrationSettingsScenario;
import ru.vallera.viki.core.scenarios.shifts.CloseShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.money.CashOutScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.formatters.Pattern;

public class CloseShiftScenarioImpl implements CloseShiftScenario {
	private static final Logger log = LoggerFactory.getLogger(CloseShiftScenarioImpl.class);

	private HubServerBridge hub;
	private TechProcessInterface tp;
	private FiscalPrinter fp;
	private SpinnerEntity spinner;
	/**
	 * A new flag is made for each closeShift run. interrupt() sets it and the progress callback
	 * reads it on every progress update.
	 */
	private AtomicBoolean interrupted;
	private CashSettings cashSettings;

	@UI
	private DialogManager dialogManager;
	@UI
	private StatusManager statusManager;
	@Use
	private CashOutScenario cashOut;
	@Use
	private CheckOperationAvailableScenario checkOperationAvailableScenario;
	@Use
	private RegistrationSettingsScenario fnRegistrationScenario;
	@Use
	private PlannedReregistrationScenario plannedReregistrationScenario;

	@Override
	public void init() {
		cashSettings = SettingsManager.getSettings(CashSettings.class);

		// hub, tp and fp are assigned only inside these callbacks, so they remain null until each
		// bean is delivered.
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tp = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	@Override
	public void execute() {
		// On the backup path, closeShift runs only after a successful backup or after the user
		// presses Skip in the failure dialog.
		if (cashSettings.isDatabaseBackupBeforeCloseShift()) {
			saveDatabaseBackup();
		} else {
			closeShift();
		}
	}

	private void closeShift() {
		// Предлагаем выдачу наличных перед закрытием смены, если она не выполняется автоматически
		if (fp.getLicenseState(8).isActive() && !cashSettings.isAutoWithdrawal()
				&& cashSettings.isCashOutBeforeCloseShift()) {
			cashOut.runWith(V.L("Common.Buttons.Skip"));
		}
		// Called with true before the close starts. It is called with false in the completion
		// callback and again on interruption.
		checkOperationAvailableScenario.runWith(true);

		spinner = new SpinnerEntity(new TextInfo(VikiLang.getString("Shifts.ClosingShiftSpinner")));
		// The Interrupt button starts hidden. The status callback shows it only for one specific
		// stage message.
		spinner.setBreakAction(
				new DialogServerAction(
						new DialogActionInfo(V.L("Common.Buttons.Interrupt")),
						this::interrupt, false
				).setVisible(false)
		);
		// Resetting the flag here keeps an interruption from an earlier close from cancelling this
		// one.
		interrupted = new AtomicBoolean(false);

		dialogManager.showSpinner(spinner);

		// The lambdas are, in order: what to do after a successful close, how to show a status
		// message, and how to report progress.
		tp.closeShift(new SimplifiedCloseShift(
				() -> {
					// After a successful close, documents and counters are sent, the SHIFT_IS_OVER
					// alert is cleared, the availability check is rerun with false, planned
					// reregistration is run, and the ENVD warning may be shown.
					hub.sendDocumentsAndCounters();

					statusManager.removeStatuses(new StatusItem[]{AlertStatusItem.SHIFT_IS_OVER});
					checkOperationAvailableScenario.runWith(false);
					plannedReregistrationScenario.run();

					// Проверяем ЕНВД
					FiscalPrinterInfo info = fp.getInfo();
					// Проверяем если используем ФН
					if (info.useFN() && !cashSettings.isSkipENVDCheck() && info.getTaxModes().contains(TaxMode.ENVD)) {
						LocalDate envdExpiredDate = cashSettings.getEnvdExpiredDate();

						// The warning's three actions are: store the skip-check setting, just
						// close the dialog, or start FN registration. Unlike the open-shift flow,
						// closing the dialog continues nothing.
						dialogManager.showDialog(DialogsShifts.warningENVD(
								V.L("Shifts.Reregistration.Attention"),
								V.L("Shifts.Reregistration.ENVDInformation", envdExpiredDate.format(Pattern.D_MMMM_YYYY.formatter())) + ". "
								+ V.L("Shifts.Reregistration.Please"),
								cashSettings::setSkipENVDCheck,
								() -> dialogManager.closeDialog(),
								() -> fnRegistrationScenario.runWith(true)
						));
					}
				},
				(msg) -> {
					spinner.setText(msg);
					// StringUtils.startsWith returns false for a null message, so the button is
					// hidden for null and for every stage whose text lacks that prefix.
					spinner.getBreakAction().setVisible(StringUtils.startsWith(msg, "Получение документа"));
					// The spinner is shown again so the changed text and button visibility are
					// pushed to the dialog.
					dialogManager.showSpinner(spinner);
				},
				(value) -> {
					spinner.setPercent(value);
					// Cancellation takes effect only at the next progress report after
					// interrupt(). The availability check is reset to false before the
					// CancellationException leaves the callback.
					if (interrupted.get()) {
						checkOperationAvailableScenario.runWith(false);
						throw new CancellationException("Операция прервана");
					}
				}
		), false, true);
	}

	private void saveDatabaseBackup() {
		spinner = new SpinnerEntity(new TextInfo(V.L("Shifts.DBBackupSpinner")));
		dialogManager.showSpinner(spinner);

		try {
			StartDebugLogSaver startDebugLogSaver = StartDebugLogSaver.getInstance();
			startDebugLogSaver.saveDatabaseBackup(
					spinner::setText,
					i -> false
			);
		} catch (Exception e) {
			log.error("Error on saving database backup", e);
			// Skip calls closeShift without a backup. Repeat calls saveDatabaseBackup again, which
			// builds a fresh spinner.
			SimpleDialogEntity skipRepeatDialog = new SimpleDialogEntity(
					new SimpleDialogInfo()
							.setImage(DialogImage.BAD)
							.setCaption(V.L("Log.UnableToSaveDatabase"))
							.setInformation(e.getMessage())
			)
					.setLeftAction(new DialogServerAction(
							new DialogActionInfo(V.L("Common.Buttons.Skip")),
							(Runnable) this::closeShift
					))
					.setRightAction(new DialogServerAction(
							new DialogActionInfo(V.L("Common.Buttons.Repeat")).setSkin(UISkins.BUTTON_BLUE),
							(Runnable) this::saveDatabaseBackup
					));

			dialogManager.showDialog(skipRepeatDialog);

			// Returning here keeps closeShift from running until the user picks one of the dialog
			// actions.
			return;
		}

		closeShift();
	}

	private void interrupt() {
		// The button is disabled so it cannot be pressed again. The flag is set last, and the
		// actual abort happens in the progress callback.
		spinner.getBreakAction().setEnabled(false);
		spinner.setText(V.L("Settings.MarkedGoods.Export.Spinner.Interrupt"));
		spinner.setPercent(-1.0);
		interrupted.set(true);
	}
}
