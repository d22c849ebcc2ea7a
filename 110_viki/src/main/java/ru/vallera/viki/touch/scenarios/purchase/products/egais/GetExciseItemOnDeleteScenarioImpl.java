/*
 * executeSynced stores the position to delete and shows a warning. The scan then arrives through
 * one of three callbacks: marked barcodes, excise barcodes or non-excise barcodes. Each callback
 * reads the stored position, so executeSynced must run first. A matching scan completes with the
 * check position actually found. Every mismatch shows an alert whose close action ends the
 * scenario with no result.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.egais;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.viki.core.scenarios.purchase.products.egais.GetExciseItemOnDeleteScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.cynelin.edo.ParsedExciseBarcode;

/**
 * При удалении из чека подакцизного товара, проверяем, что отсканированная марка соответствует позиции чека (которую удаляем)
 */
public class GetExciseItemOnDeleteScenarioImpl implements GetExciseItemOnDeleteScenario {
	@UI
	private DialogManager dialogManager;
	private EgaisBridge egais;
	private CheckService checkService;
	/**
	 * This is the position picked for deletion. executeSynced sets it, and every scan callback and
	 * alert reads it.
	 */
	private PositionEntity pos;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, service -> checkService = service);
	}
	
	@Override
	public void executeSynced(PositionEntity pos) {
		// The position is kept in a field because the scan callbacks arrive later, outside this
		// call.
		this.pos = pos;
		dialogManager.showDialog(DialogsPurchase.warnRequiredExciseOnDelete(this.pos.getName(), pos.getProductType(), this::onClose));
	}
	
	private void onClose() {
		completeScenarioVoidResult();
	}
	
	@Override
	public void onMarkedBarcode(String value) {
		// The raw marked code is normalised by transformBarcode before it is compared with the
		// stored excise barcodes.
		String barcode = ParsedExciseBarcode.transformBarcode(value);
		PurchaseEntity purchase = checkService.getCheck();
		// This first pass only asks whether any position carries the barcode. That separates the
		// "not in purchase" case from the "belongs to another item" case. Inside this lambda, pos
		// is the stream element, not the field.
		if (purchase.getPositions().stream().noneMatch(pos -> StringUtils.equals(barcode, pos.getExciseBarcode()))) {
			dialogManager.showDialog(DialogsPurchase.alertExciseNotInPurchase(pos.getName(), pos.getProductType(), this::onClose));
		} else {
			// A match needs a marked position with the same item and barcode. For example, a stamp
			// that sits on a different item passes the first check but fails here, which shows the
			// not-match alert.
			PositionEntity actualPosition = purchase.getPositions().stream()
					.filter(p -> p.isMarked() && StringUtils.equals(p.getItem(), pos.getItem()) && StringUtils.equals(p.getExciseBarcode(), barcode))
					.findAny().orElse(null);
			if (actualPosition == null) {
				dialogManager.showDialog(DialogsPurchase.alertExciseNotMatchItem(pos.getName(), pos.getProductType(), this::onClose));
			} else {
				completeScenario(actualPosition);
			}
		}
	}
	
	@Override
	public void onExciseBarcode(String barcode) {
		// Presence in the check is decided by EGAIS here, not by scanning the positions as
		// onMarkedBarcode does.
		if (!egais.isExciseExistsInPurchase(checkService.getCheck(), barcode)) {
			dialogManager.showDialog(DialogsPurchase.alertExciseNotInPurchase(pos.getName(), pos.getProductType(), this::onClose));
		} else {
			PurchaseEntity purchase = checkService.getCheck();
			// Here the candidate must be a spirits position rather than a marked one. The item and
			// barcode rules are otherwise the same.
			PositionEntity actualPosition = purchase.getPositions().stream()
					.filter(p -> p instanceof PositionSpiritsEntity && StringUtils.equals(p.getItem(), pos.getItem()) && StringUtils.equals(p.getExciseBarcode(), barcode))
					.findAny().orElse(null);
			if (actualPosition == null) {
				dialogManager.showDialog(DialogsPurchase.alertExciseNotMatchItem(pos.getName(), pos.getProductType(), this::onClose));
			} else {
				completeScenario(actualPosition);
			}
		}
	}
	
	@Override
	public void onIsNotExciseBarcode(String barcode) {
		// A non-excise scan only shows an alert, and closing it ends the scenario with no result.
		dialogManager.showDialog(DialogsPurchase.alertExciseNotExciseBarcode(pos.getName(), pos.getProductType(), this::onClose));
	}
}
