/*
 * Drives the screen for checking a received waybill. It binds product barcodes, excise stamps and
 * box codes to positions, then hands the waybill to the accept scenario. executeSynced resets the
 * per-run state, sets the footer actions and totals, and selects the first position that needs a
 * barcode. Scanner events and row clicks then change both the EgaisWayBillPosition objects and
 * their matching EgaisDocumentPositionItem rows, located through selectedPositionIdentity.
 * scannedBarcodes records which alc code each barcode is bound to, so a barcode already used by
 * another product can be detected. executeSynced must run before any event handler, because every
 * handler reads wayBill.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.EgaisWayBillPositionBox;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.SubModeScenario;
import ru.vallera.viki.core.events.EgaisEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.EditPositionParams;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisAcceptScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisEditPositionScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMode;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentPositionItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentUpdateEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.VikiLang;

public class EgaisEditScenarioImpl implements EgaisEditScenario, EgaisEventListener, SubModeScenario<EgaisMode> {

	private EgaisSettings egaisSettings;

	@Use
	private EgaisAcceptScenario acceptScenario;
	@Use
	private EgaisEditPositionScenario editScenario;
	@UI
	private AcceptancePlaceManager egaisManager;
	@UI
	private DialogManager dialogs;
	@Nullable
	private String selectedPositionIdentity;
	private List<EgaisWayBillPosition> sortedPositions;
	/**
	 * Maps each bound barcode to the product alc code of the position that holds it. It is rebuilt
	 * from the waybill on each run and kept in step by setPositionBarcode and removeBarcode.
	 */
	private Map<String, String> scannedBarcodes = new HashMap<>();
	private EgaisWayBill wayBill;
	/**
	 * Created on the first run and then reused. Its states come from the settings read at that
	 * first creation; only the footer actions and totals are refreshed on later runs.
	 */
	private EgaisDocumentUpdateEntity upd;

	@Override
	public Class<EgaisMode> getParentModeScenario() {
		return EgaisMode.class;
	}

	@Override
	public void init() {
		egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		this.wayBill = wayBill;
		selectedPositionIdentity = null;
		scannedBarcodes.clear();
		// Seeds the map from the barcodes the positions already carry, so conflicts with earlier
		// bindings are caught.
		wayBill.getPositions().values().stream().filter(p -> p.getBarcode() != null)
				.forEach(p -> scannedBarcodes.put(p.getBarcode(), p.getProductAlcCode()));

		if (upd == null) {
			upd = new EgaisDocumentUpdateEntity(EgaisUIMapper.calculateStates(true, egaisSettings.isScanBarcodesOnAccept()));
		}
		upd.setFooterActions(Arrays.asList(
				new DialogServerAction(() -> completeScenario(EgaisScenarioResult.RETURN), VikiLang.getString("Common.Buttons.Back")),
				new DialogServerAction(this::accept, VikiLang.getString("Common.Buttons.Send"))
		));
		upd.setTotalAmount(wayBill.getTotalAmount());
		upd.setRealTotalAmount(wayBill.getRealTotalAmount());
		egaisManager.updateWaybill(upd);

		// Keeps the positions map's iteration order. selectNextPosition walks this list by index.
		sortedPositions = wayBill.getPositions().values().stream().collect(Collectors.toList());
		selectNextPosition();
	}

	/**
	 * Selects the next position after the current one whose isNeedBarcode is true, wrapping around
	 * once. The first pass starts just after the current index; the loop update then resets
	 * startIndex to 0 for the second pass. Example: with five positions, the current one at index
	 * 3 and only index 1 still needing a barcode, the first pass checks index 4 and the second
	 * pass picks index 1. If nothing needs a barcode, the selection is cleared.
	 */
	private void selectNextPosition() {
		EgaisWayBillPosition selectedPosition = null;
		if (selectedPositionIdentity != null) {
			selectedPosition = getSelectedPosition();
		}
		final int iteration = 2;
		// A selected position missing from the list gives indexOf -1, so the scan starts at 0.
		int startIndex = selectedPosition == null ? 0 : sortedPositions.indexOf(selectedPosition) + 1;
		for (int i = iteration; i > 0; i--, startIndex = 0) {
			for (int k = startIndex; k < sortedPositions.size(); k++) {
				EgaisWayBillPosition pos = sortedPositions.get(k);
				if (!pos.isNeedBarcode()) {
					continue;
				}
				selectedPositionIdentity = pos.getIdentity();
				getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::select);
				return;
			}
		}
		selectedPositionIdentity = null;
	}

	@Override
	public void egaisDocumentPositionSelected(String newPositionIdentity) {
		if (StringUtils.equals(newPositionIdentity, selectedPositionIdentity)) {
			EgaisDocumentPositionItem selectedPositionItem = egaisManager.getCurrentEntity().getPosition(newPositionIdentity);
			EgaisWayBillPosition position = wayBill.getPositions().get(selectedPositionIdentity);
            editScenario.runWith(new EditPositionParams(wayBill, position))
                    .ifPresent(result -> {
						// The editor's result is copied to the model first and then to the UI row,
						// so the row shows the position's own quantity and excise label.
						position.setRealQuantity(result.getQuantity());
						position.setScannedExciseBarcodes(result.getExcises());
						selectedPositionItem.setRealQuantity(position.getRealQuantity());
						selectedPositionItem.setExcises(position.getExcisesLabel());
						// Applies the edited barcode without advancing the selection. A null
						// barcode unbinds the position's current barcode.
						setPositionBarcode(result.getBarcode(), false);

						if (upd != null) {
							upd.setRealTotalAmount(wayBill.getRealTotalAmount());
						}
                    });
		} else {
			if (selectedPositionIdentity != null) {
				getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
			}
			selectedPositionIdentity = newPositionIdentity;
			getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::select);
		}
	}

	private void accept() {
		// Completes with COMPLETE only when the accept scenario returns a result; otherwise this
		// screen stays open.
		acceptScenario.runWith(wayBill).ifPresent(result -> completeScenario(EgaisScenarioResult.COMPLETE));
	}

	private EgaisWayBillPosition getSelectedPosition() {
		return selectedPositionIdentity == null ? null : wayBill.getPositions().get(selectedPositionIdentity);
	}

	private Optional<EgaisDocumentPositionItem> getSelectedPositionItem() {
		return selectedPositionIdentity == null ? Optional.empty() :
				Optional.ofNullable(egaisManager.getCurrentEntity().getPosition(selectedPositionIdentity));
	}

	/**
	 * Rejects a stamp already scanned on any position. It then picks the target position in this
	 * order: the position whose expected stamp list contains the barcode; the selected position
	 * when no alc code can be extracted; the first position with that alc code that still has
	 * room; and finally the first position with that alc code at all. The later checks reject the
	 * stamp or record it on the chosen position.
	 */
	@Override
	public void onExciseBarcode(String barcode) {
		Collection<EgaisWayBillPosition> positions = wayBill.getPositions().values();
		EgaisWayBillPosition pos = positions.stream()
				.filter(p -> p.getScannedExciseBarcodes().contains(barcode))
				.findFirst().orElse(null);
		if (pos != null) {
			dialogs.showDialog(DialogsEgais.alertExciseAlreadyScan(pos.getName(), dialogs::closeDialog));
			return;
		}

		String alcCode = EgaisUtils.extractAlcoCodeFromExcise(barcode);
		// Example: for alc code X, with position A (quantity 2, 2 scanned) and position B
		// (quantity 3, 1 scanned), B is chosen. If both were full, A would be chosen and then
		// rejected by the quantity check.
		pos = positions.stream().filter(p -> p.getExciseBarcodes().contains(barcode)).findFirst()
				.orElse(alcCode == null ? getSelectedPosition() :
				positions.stream().filter(p -> alcCode.equals(p.getProductAlcCode()) && p.getScannedExciseBarcodes().size() < p.getRealQuantity()
						.intValue())
						.findFirst()
						.orElse(positions.stream().filter(p -> alcCode.equals(p.getProductAlcCode())).findFirst().orElse(null)));
		if (pos == null) {
			dialogs.showDialog(alcCode == null ? DialogsEgais.alertPositionNotSelected(dialogs::closeDialog) :
					DialogsEgais.alertProductNotFound(dialogs::closeDialog));
			return;
		}

		if (pos.isNonExcise()) {
			dialogs.showDialog(DialogsEgais.alertNonExciseProduct(pos.getName(), dialogs::closeDialog));
			return;
		}

		List<String> exciseBarcodes = pos.getExciseBarcodes();
		// An empty expected-stamp list means any stamp is accepted for this position.
		if (!exciseBarcodes.isEmpty() && !exciseBarcodes.contains(barcode)) {
			dialogs.showDialog(DialogsEgais.alertExciseAbsentInTTN(pos.getName(), dialogs::closeDialog));
			return;
		}

		// intValue truncates the quantity, so 2.5 leaves room for only 2 stamps.
		if (pos.getScannedExciseBarcodes().size() >= pos.getRealQuantity().intValue()) {
			dialogs.showDialog(DialogsEgais.alertExciseEnoughScan(pos.getName(), dialogs::closeDialog));
			return;
		}

		dialogs.closeDialog();
		getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
		// The selection moves to the position that received the stamp, even if a different row was
		// highlighted.
		selectedPositionIdentity = pos.getIdentity();
		EgaisDocumentPositionItem position = egaisManager.getCurrentEntity().getPosition(selectedPositionIdentity);
		pos.getScannedExciseBarcodes().add(barcode);
		position.setExcises(pos.getExcisesLabel());
		position.select();
	}

	@Override
	public void eventValidBarcode(String barcode) {
		if (egaisSettings.isScanBarcodesOnAccept()) {
			setPositionBarcode(barcode, true);
		}
	}

	/**
	 * Binds the barcode to the selected position and, when scrollToNext is true, advances to the
	 * next position needing one. If the barcode is already bound to a different alc code, the user
	 * is asked first. On confirmation, exchangeBarcode strips the barcode everywhere and calls
	 * this method again, and the lookup then finds no conflict. A barcode bound to the same alc
	 * code passes without a prompt.
	 */
	private void setPositionBarcode(String barcode, boolean scrollToNext) {
		if (selectedPositionIdentity == null) {
			return;
		}

		dialogs.closeDialog();
		EgaisWayBillPosition pos = getSelectedPosition();
		if (pos == null) {
			return;
		}

		String currentAlcCode = pos.getProductAlcCode();
		String currentBarcode = pos.getBarcode();

		String alcCode = scannedBarcodes.get(barcode);
		if (alcCode != null && !alcCode.equals(currentAlcCode)) {
			dialogs.showDialog(DialogsEgais.alertRepeatedBarcode(() -> exchangeBarcode(barcode, scrollToNext), () -> dialogs.closeDialog()));
			return;
		}

		// Drops the position's previous barcode from the map so that barcode counts as free again.
		scannedBarcodes.remove(currentBarcode);

		getSelectedPositionItem().ifPresent(p -> p.setBarcode(barcode));
		pos.setBarcode(barcode);
		if (barcode != null) {
			getSelectedPosition().setBarcode(barcode);
			scannedBarcodes.put(barcode, currentAlcCode);
		}
		if (scrollToNext) {
			getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
			selectNextPosition();
		}
	}

	/**
	 * Deselects before rebinding because setPositionBarcode with scrollToNext true moves the
	 * highlight without clearing the old row.
	 */
	private void exchangeBarcode(String barcode, boolean scrollToNext) {
		removeBarcode(barcode);
		if (selectedPositionIdentity != null && scrollToNext) {
			getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
		}
		setPositionBarcode(barcode, scrollToNext);
	}

	/**
	 * Clears the barcode from every UI row and every waybill position that carries it, so it ends
	 * up on a single position after rebinding.
	 */
	private void removeBarcode(String barcode) {
		egaisManager.getCurrentEntity().getDocumentItems().stream()
				.filter(item -> StringUtils.equals(barcode, item.getBarcode()))
				.forEach(item -> item.setBarcode(null));
		wayBill.getPositions().values().stream()
				.filter(item -> StringUtils.equals(barcode, item.getBarcode()))
				.forEach(item -> item.setBarcode(null));

		scannedBarcodes.remove(barcode);
	}

	@Override
	public void onUnhandledBarcode(String barcode) {
		// штрих код коробки
		Collection<EgaisWayBillPosition> positions = wayBill.getPositions().values();
		// The barcode must match the box number of exactly one box across all positions. A second
		// match is rejected as a non-unique box, and no match is reported as a wrong EAN.
		EgaisWayBillPosition pos = null;
		EgaisWayBillPositionBox box = null;
		for (EgaisWayBillPosition p : positions) {
			for (EgaisWayBillPositionBox b : p.getBoxes()) {
				if (StringUtils.equals(b.getBoxNumber(), barcode)) {
					if (box != null) {
						dialogs.showDialog(DialogsEgais.alertNotUniqueBox(dialogs::closeDialog));
						return;
					}
					box = b;
					pos = p;
				}
			}
		}
		if (pos == null) {
			dialogs.showDialog(DialogsEgais.alertWrongEANBarcode(() -> dialogs.closeDialog()));
			return;
		}

		List<String> scannedExciseBarcodes = pos.getScannedExciseBarcodes();
		// Only the box's stamps not yet scanned on the position are added.
		List<String> exciseBarcodes = box.getExciseBarcodes().stream().filter(exciseBarcode -> !scannedExciseBarcodes.contains(exciseBarcode))
				.collect(Collectors.toList());
		if (exciseBarcodes.isEmpty()) {
			dialogs.showDialog(DialogsEgais.alertBoxAlreadyScan(pos.getName(), dialogs::closeDialog));
			return;
		}

		// Example: quantity 6 with 2 already scanned, and a box of 6 stamps of which 1 is already
		// scanned, gives 5 new stamps. 2 + 5 = 7 > 6, so the whole box is rejected and no stamp is
		// added.
		if (scannedExciseBarcodes.size() + exciseBarcodes.size() > pos.getRealQuantity().intValue()) {
			dialogs.showDialog(DialogsEgais.alertPositionQuantityExceeded(pos.getName(), dialogs::closeDialog));
			return;
		}

		dialogs.closeDialog();
		getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
		selectedPositionIdentity = pos.getIdentity();
		EgaisDocumentPositionItem position = egaisManager.getCurrentEntity().getPosition(selectedPositionIdentity);
		for (String exciseBarcode : exciseBarcodes) {
			if (!scannedExciseBarcodes.contains(exciseBarcode)) {
				scannedExciseBarcodes.add(exciseBarcode);
			}
		}
		position.setExcises(pos.getExcisesLabel());
		position.select();
	}

	@Override
	public void onRefresh() {
		completeScenario(EgaisScenarioResult.REFRESH);
	}
}
