/*
 * Tells the user where a finished report file is and offers to move it to a USB drive or send it
 * by email. executeSynced picks one of three dialogs. The USB action runs processUSB, which can
 * first ask for a drive to be inserted through USBStorageRequiredScenario and then moves the file.
 * The email action opens an address input, and sendEmail then sends the file as an attachment.
 * Every path ends in completeScenario, either directly or through a dialog's action.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.io.File;
import java.nio.file.Path;

import ru.vallera.pos.CashException;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.utils.EmailUtils;
import ru.vallera.utils.InternetUtils;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.common.USBStorageRequiredScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.utils.formatters.Pattern;

public class ExportScenarioImpl implements ExportScenario {

	private USBStorageDaemon usbStorageDaemon;

	@UI
	private DialogManager dialogManager;

	@Use
	private USBStorageRequiredScenario usbStorageRequiredScenario;

	@Override
	public void init() {
		// The daemon field stays null until this callback runs, and every USB check below reads
		// it.
		DaemonManager.getWhenAvailable(USBStorageDaemon.class, daemon -> usbStorageDaemon = daemon);
	}

	@Override
	public void executeSynced(Report report) {
		// If a USB drive is already present, the success dialog is shown straight away with the
		// report's own file name. Otherwise the dialog includes an email option only when the
		// report type allows email.
		if (usbStorageDaemon.isUsbStorageExists()) {
			dialogManager.showDialog(
					DialogsExport.successFileSavedToUSB(report.getType().getCompleteToUsbTitle(), report.getFile().getFileName().toString(), this::completeScenario)
			);
		} else if (report.getType().canSendToEmail()) {
			dialogManager.showDialog(
					DialogsExport.getCompleteUSBOrEmailDialog(
							report.getType().getCompleteTitle(),
							StartSystemInfo.getNetworkOrAbsolutePath(report.getFile()),
							getRunnableOnUsb(report),
							() -> processEMail(report.getObjectForEmail(), report.getFile()),
							this::completeScenario
					)
			);
		} else {
			dialogManager.showDialog(
					DialogsExport.getCompleteUSBDialog(
							report.getType().getCompleteTitle(),
							StartSystemInfo.getNetworkOrAbsolutePath(report.getFile()),
							getRunnableOnUsb(report),
							this::completeScenario
					)
			);
		}
	}

	private Runnable getRunnableOnUsb(Report report) {
		// Returns null when the device does not support USB, so the dialogs receive no USB action
		// in that case.
		return DeviceInfo.getInfo().isUsbSupported() ? (() -> processUSB(report)) : null;
	}

	private void processUSB(Report report) {
		// When no drive is present, the insert-drive scenario is run with the report type's
		// prompt. A present result counts as a drive being supplied; an empty one ends the
		// scenario without moving anything.
		if (usbStorageDaemon.isUsbStorageExists()){
			moveToUSB(report);
		} else if (usbStorageRequiredScenario.runWith(report.getType().getInsertUsbTitle()).isPresent()) {
			moveToUSB(report);
		} else {
			completeScenario();
		}
	}

	private void moveToUSB(Report report) {
		Path dest = usbStorageDaemon.moveToUsb(report.getFile());
		// A null destination means the move did not produce a file on the drive, and this is
		// reported as a failed move.
		if (dest != null) {
			dialogManager.showDialog(
					DialogsExport.successFileSavedToUSB(report.getType().getCompleteToUsbTitle(), dest.getFileName().toString(), this::completeScenario)
			);
		} else {
			dialogManager.showDialog(
					DialogsExport.alertNotMovedToUSB(this::completeScenario)
			);
		}
	}

	/**
	 * Expects the report's email object to be an EdoWayBill; any other type fails the cast. The
	 * input starts empty, uses an English keyboard and only accepts text that passes
	 * EmailUtils.validate. The subject and body both carry the waybill number and its date in
	 * dotted day-month-year form, and the body also adds the shipper name.
	 */
	public void processEMail(Object object, Path file) throws CashException {
		EdoWayBill wayBill = (EdoWayBill) object;
		InputDialogEntity content = DialogsSettings.getBaseSettingsDialogWithCustomizeAction(
				V.L("Edo.Acceptance.Email.Address"),
				"",
				V.L("Common.Buttons.Send"),
				new KeyboardAccumulator(email ->
						sendEmail(
								V.L("Edo.Acceptance.Email.Subject",	new Object[]{wayBill.getNumber(), wayBill.getDate().format(Pattern.DDMMYYYY_dots.formatter())}),
								V.L("Edo.Acceptance.Email.Content",	new Object[]{wayBill.getNumber(), wayBill.getDate().format(Pattern.DDMMYYYY_dots.formatter()), wayBill.getShipperName()}),
								file.toFile(),
								email
						)
				),
				EmailUtils::validate,
				this::completeScenario);
		dialogManager.showInputDialog(content, ShowKeyboardTask.stringTask(KeyboardLayout.ENG));
	}

	private void sendEmail(final String subject, final String text, final File attachment, final String email) {
		// The spinner stays up during the send. Any exception turns into an error dialog that
		// shows its message, and that dialog's action then completes the scenario.
		try {
			dialogManager.showSpinner(V.L("Edo.Acceptance.Email.Title"));
			InternetUtils.sendEmail(subject, text, attachment, email);
			completeScenario();
		} catch (Exception e) {
			dialogManager.showDialog(
					DialogsCommons.getErrorGotItBad(V.L("Edo.Acceptance.Email.Error"),	e.getMessage(),	this::completeScenario)
			);
		}
	}
}
