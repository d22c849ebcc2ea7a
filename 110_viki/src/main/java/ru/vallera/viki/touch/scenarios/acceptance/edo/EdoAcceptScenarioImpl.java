/*
 * Chooses the confirmation dialog to show before accepting an EDO waybill, then performs the
 * acceptance. If code checking is enabled and failures exist, only an error report can be saved.
 * Otherwise the scanned excise and box barcode state selects one of several accept dialogs, each
 * offering to cancel or to call accept.
 */
package ru.vallera.viki.touch.scenarios.acceptance.edo;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoAcceptScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.SaveWaybillsErrorsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEdo;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.edo.cis.Status;

public class EdoAcceptScenarioImpl implements EdoAcceptScenario {

	private StartCatalogService catalogService;
	private EdoModule edoModule;
	private EdoSettings edoSettings;

	@UI
	private DialogManager dialogs;

	@Use
	private SaveWaybillsErrorsScenario saveWaybillsErrors;

	@Override
	public void init() {
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, startCatalogService -> catalogService = startCatalogService);
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, obj -> edoModule = obj);
	}

	@Override
	public void executeSynced(EdoWayBill wayBill) {
		// This branch offers no way to accept. It can only save the error report or close.
		if (edoSettings.isCheckMarkCodeOnAccept() && wayBill.hasFailedResult()) {
			dialogs.showDialog(DialogsEdo.alertWithErrorAndSave(V.L("Dialogs.Attention"), V.L("Edo.Acceptance.Accepting.ErrorsExists", Status.INTRODUCED.getDescription()),
					() -> saveErrorsReport(wayBill), this::completeScenarioVoidResult));
		} else {
			boolean notAllBoxBarcodes = false;
			boolean notAllExcises = false;
			for (EdoWayBillPosition pos : wayBill.getPositions().values()) {
				// A position with excise barcodes but none scanned shows its dialog immediately
				// and skips the remaining positions.
				if (pos.getScannedExciseBarcodes().isEmpty() && !pos.getExciseBarcodes().isEmpty()) {
					dialogs.showDialog(DialogsEdo.acceptProductWithoutCheck(this::completeScenarioVoidResult, () -> accept(wayBill)));
					return;
				}
				if (pos.isBlock() && StringUtils.isBlank(pos.getBoxBarcode())) {
					notAllBoxBarcodes = true;
					// The loop breaks once both flags are set. A later position with no scanned
					// excises then no longer triggers the immediate dialog.
					if (notAllExcises) {
						break;
					}
				}
				if (pos.getScannedExciseBarcodes().size() < pos.getExciseBarcodes().size()) {
					notAllExcises = true;
					if (notAllBoxBarcodes) {
						break;
					}
				}
			}
			// Both flags set gives the combined text, excises alone give NotAllExcises, box
			// barcodes alone give NotAllBoxBarcodes, and neither gives the plain accept dialog.
			if (notAllExcises) {
				String text = notAllBoxBarcodes ?
						V.L("Edo.Acceptance.Accepting.NotAllExcisesAndBoxBarcodes") :
						V.L("Edo.Acceptance.Accepting.NotAllExcises");
				dialogs.showDialog(DialogsEdo.acceptProductWithoutCheck(text, this::completeScenarioVoidResult, () -> accept(wayBill)));
			} else if (notAllBoxBarcodes) {
				dialogs.showDialog(DialogsEdo.acceptProductWithoutCheck(V.L("Edo.Acceptance.Accepting.NotAllBoxBarcodes"),
						this::completeScenarioVoidResult, () -> accept(wayBill)));
			} else {
				dialogs.showDialog(DialogsEdo.acceptProduct(this::completeScenarioVoidResult, () -> accept(wayBill)));
			}
		}
	}

	private void saveErrorsReport(EdoWayBill wayBill) {
		saveWaybillsErrors.runWith(wayBill);
		completeScenarioVoidResult();
	}

	/**
	 * The acceptance is sent first, then the waybill is saved, then products are stored with a
	 * callback that saves the waybill again. Any exception along the way shows an error and
	 * completes without a result, so completeScenario(true) is reached only when every step
	 * succeeds.
	 */
	private void accept(EdoWayBill wayBill) {
		dialogs.showSpinner(V.L("Edo.Acceptance.Accepting"));
		try {
			edoModule.acceptEdo(wayBill);
			edoModule.save(wayBill);
			catalogService.saveProducts(wayBill, wb -> edoModule.save((EdoWayBill) wb));
			completeScenario(true);
		} catch (Exception e) {
			dialogs.showDialog(DialogsEdo.alertWithError(V.L("Edo.Acceptance.Error.Accepting"), e.getMessage(), this::completeScenarioVoidResult));
		}
	}
}
