/*
 * Decides which confirmation or error dialog to show before an EGAIS waybill is accepted, then
 * builds and sends an acceptance act. init must run first: it loads settings and registers a
 * callback that fills in the bridge once that bean is available. executeSynced checks how complete
 * the barcode and excise scanning is, and every confirm action calls accept. accept finishes the
 * scenario with true on success, or shows an error dialog whose close finishes it with no result.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.Conclusion;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillAct;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisAcceptScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.CheckEgaisDaemon;

public class EgaisAcceptScenarioImpl implements EgaisAcceptScenario {
	private static final Logger log = LoggerFactory.getLogger(EgaisAcceptScenarioImpl.class);

	private EgaisBridge egais;
	private EgaisSettings egaisSettings;

	@UI DialogManager dialogs;

	@Override
	public void init() {
		// The bridge is set from a callback, so egais stays null until the bean appears; accept
		// dereferences it.
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
		egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		// Missing EAN barcodes only count when the settings require scanning barcodes on
		// acceptance.
		boolean notAllBarcodes = egaisSettings.isScanBarcodesOnAccept() && wayBill.hasEmptyBarcodes();

		// True when any excise position has fewer scanned marks than its real quantity, e.g. real
		// quantity 6 with 4 marks scanned; intValue drops any fraction.
		boolean notAllExcises = wayBill.getPositions().values().stream().anyMatch(
				pos -> pos.isExcise()
						&& pos.getScannedExciseBarcodes().size() < pos.getRealQuantity().intValue()
		);

		// Narrower check than the one above: the short position must also have new excises, and it
		// must either differ from the waybill or already have some marks scanned. This case blocks
		// acceptance instead of asking.
		boolean requiredExcises = wayBill.getPositions().values().stream().anyMatch(
				pos -> pos.isExcise() && pos.hasNewExcises()
						&& pos.getScannedExciseBarcodes().size() < pos.getRealQuantity().intValue()
						&& (pos.hasDifferences() || !pos.getScannedExciseBarcodes().isEmpty())
		);


		if (notAllExcises) {
			if (requiredExcises) {
				// The dialog offers no accept action, so the missing marks must be scanned before
				// the waybill can be accepted.
				dialogs.showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"),
						V.L("Acceptance.EmptyExcisesWarning"), this::completeScenarioVoidResult));
			} else {
				// The caption depends on whether positions changed, and the warning combines
				// barcode and excise gaps when both apply.
				dialogs.showDialog(DialogsEgais.acceptanceConfirmation(
						V.L(wayBill.hasChangedPositions() ? "Acceptance.DifferencesAction" : "Acceptance.AcceptAction"),
						notAllBarcodes ? V.L("Acceptance.EmptyBarcodesAndExcisesWarning") : V.L("Acceptance.EmptyExcisesWarning"),
						this::completeScenarioVoidResult, ()->accept(wayBill)));
			}
		} else {
			if(notAllBarcodes) {
				dialogs.showDialog(DialogsEgais.acceptanceConfirmation(
						V.L(wayBill.hasChangedPositions() ? "Acceptance.DifferencesAction" : "Acceptance.AcceptAction"),
						V.L("Acceptance.EmptyBarcodesWarning"), this::completeScenarioVoidResult, ()->accept(wayBill)));
			} else {
				dialogs.showDialog(DialogsEgais.acceptanceConfirmation(
						V.L(wayBill.hasChangedPositions() ? "Acceptance.DifferencesAction" : "Acceptance.AcceptAction"),
						null, this::completeScenarioVoidResult, () -> accept(wayBill)));
			}
		}
	}

	private void accept(EgaisWayBill wayBill) {
		// The spinner covers the network calls; each branch below ends it by finishing the
		// scenario or showing a dialog.
		dialogs.showSpinner(V.L("Acceptance.Accepting"));

		try {
			EgaisWayBillAct wayBillAct = egais.makeWayBillAct(wayBill, Conclusion.ACCEPTED);
			egais.sendWayBillAct(wayBillAct);

			// The act is attached to the waybill only after sending succeeds, so a failed send
			// leaves the waybill without one.
			wayBill.setWayBillAct(wayBillAct);
			// Requests an immediate waybill check if that daemon is registered; if it is absent,
			// the step is skipped.
			DaemonManager.getDaemon(CheckEgaisDaemon.class).ifPresent(CheckEgaisDaemon::forceCheckWaybills);

			completeScenario(true);

		} catch (EgaisConnectionException e) {
			// Connection failures show a fixed message and are not logged, unlike the two branches
			// below.
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
		} catch (EgaisException e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), this::completeScenarioVoidResult));
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.AcceptDocumentDescription"), this::completeScenarioVoidResult));
		}
	}
}
