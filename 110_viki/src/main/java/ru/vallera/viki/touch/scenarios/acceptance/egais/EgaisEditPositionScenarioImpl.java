/*
 * Shows an editable card for one waybill position, collects the excise marks scanned for it, and
 * completes with the fact amount, the EAN barcode and the set of marks. executeSynced stores the
 * position and all waybill positions, then createCard rebuilds the fields that the barcode
 * callbacks later read and update, so those callbacks need executeSynced to have run. Scanned
 * marks are kept in the barcodes set, seeded from the position's saved marks; each accepted scan
 * adds to it and refreshes a counter field. Save validates every card item before completing, and
 * Cancel completes through completeScenarioVoidResult.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.EgaisWayBillPositionBox;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisProducerType;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.acceptance.egais.EditPositionParams;
import ru.vallera.viki.core.scenarios.acceptance.egais.EditPositionResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisEditPositionScenario;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.card.CardButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class EgaisEditPositionScenarioImpl implements EgaisEditPositionScenario {
	private EgaisSettings egaisSettings;
	
	@UI
	private DialogManager dialogs;

	private EgaisWayBillPosition position;
	protected CardDialogEntity entity;
	private CardInput realQuantity, exciseBarcodes, eanBarcode;

	/**
	 * Working set of marks for the open card; the same set object is handed to EditPositionResult
	 * on save.
	 */
	private final Set<String> barcodes = new HashSet<>();
	/**
	 * Positions of the whole waybill, searched so that a mark already saved on any position is
	 * refused.
	 */
	private Collection<EgaisWayBillPosition> allPositions;

	@Override
	public void init() {
		egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
	}

	@Override
	public void executeSynced(EditPositionParams params) {
		allPositions = params.getWayBill().getPositions().values();
		position = params.getPosition();

		createCard();
		dialogs.showDialog(entity);
		entity.focus(realQuantity);
	}

	private void createCard() {
		// Cleared before seeding, so marks from an earlier run of this instance do not remain.
		barcodes.clear();
		barcodes.addAll(position.getScannedExciseBarcodes());

		entity = new CardDialogEntity(new CardDialogInfo()
				.setAdditionalStyle("-rests")
				.setHeader(V.L("Egais.Rests.ActPosition.Header")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Acceptance.Cancel"))
						.setSkin(UISkins.BUTTON_WHITE), (Runnable) this::completeScenarioVoidResult))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save"))
						.setSkin(UISkins.BUTTON_BLUE), this::complete, false));

		CardInput alcCode = new CardInput(V.L("Egais.Rests.ActPosition.AlcCode")).init(position.getProductAlcCode()).setReadOnly(true);
		CardInput vCode = new CardInput(V.L("Egais.Rests.ActPosition.VCode")).init(position.getProductVCode()).setReadOnly(true);
		CardInput name = new CardInput(V.L("Common.Title")).init(position.getProductFullName()).setReadOnly(true);
		CardInput capacity = new CardInput(V.L("Egais.Rests.ActPosition.Capacity"))
				.setSuffix(" " + V.L("Egais.Rests.ActPosition.Capacity.Unit"))
				.setReadOnly(true)
				.init(BigDecimalConverter.toString(position.getCapacity()));
		CardInput alcVolume = new CardInput(V.L("Egais.Rests.ActPosition.AlcVolume"))
				.setSuffix("%")
				.setReadOnly(true)
				.init(BigDecimalConverter.toString(position.getAlcVolume()));

		realQuantity = new CardInput(V.L("Acceptance.Edit.FactAmount"))
				.setSuffix(" " + position.getMeasureCode())
				.init(BigDecimalConverter.toString(position.getRealQuantity()));
		// The fact amount may not exceed the waybill quantity: with quantity 10, entering 12 fails
		// and 10 passes.
		realQuantity.getValidator().and( c -> BigDecimalConverter.fromString(c).compareTo(position.getQuantity()) <= 0,
				V.L("Acceptance.Edit.FactAmount.Forbidden",
						BigDecimalConverter.toString(position.getQuantity())));

		CardInput quantity = new CardInput(V.L("Acceptance.Edit.Amount"))
				.setReadOnly(true)
				.setSuffix(" " + position.getMeasureCode())
				.init(BigDecimalConverter.toString(position.getQuantity()));

		eanBarcode = new CardInput(V.L("Acceptance.Edit.EanBarcode"), KeyboardFactory.integerKeyboard(13))
				.init(position.getBarcode());
		// Only a blank value or a length of 8 or 13 passes, so a 12-digit entry is rejected.
		eanBarcode.getValidator().and(s -> StringUtils.isBlank(s) || StringUtils.length(s) == 8 || StringUtils.length(s) == 13);
		// Hidden unless the settings require scanning barcodes on acceptance, the same flag the
		// acceptance check uses.
		eanBarcode.setVisible(egaisSettings.isScanBarcodesOnAccept());

		// A read-only counter of the marks in barcodes; the scan handlers re-init and validate it
		// after each change.
		exciseBarcodes = new CardInput(V.L("Acceptance.Edit.ExciseBarcodes")).setReadOnly(true).setForceValidation(true)
				.init(String.valueOf(barcodes.size()));

		CardButton clearButton = new CardButton(new DialogServerAction(new DialogActionInfo(V.L("Egais.Rests.ActPosition.Clear"))
				.setSkin(UISkins.BUTTON_CARD), (Runnable) this::clearScannedExcise ));

		entity.addItems(
				// продукция
				new CardGroup(V.L("Common.Product")).addItems(
						new CardGroup(CardGroup.Type.FLOW).addItems(alcCode, vCode),
						name,
						new CardGroup(CardGroup.Type.FLOW).setItems(capacity, alcVolume),
						// штрихкод EAN и справка Б
						new CardGroup(CardGroup.Type.FLOW).addItems(eanBarcode, new CardInput(V.L("Egais.Rests.ActPosition.FormB"))
								.setReadOnly(true).init(position.getInformBRegId())),
						// фактическое и заявленное количество
						new CardGroup(CardGroup.Type.FLOW).setItems(realQuantity, quantity)
				),
				// считанные акцизные марки и кнопка очистки
				new CardGroup(CardGroup.Type.FLOW).setItems(exciseBarcodes, clearButton).setVisible(position.isExcise())
		);

		// The producer block is added only when the position has a producer.
		EgaisProducer producer = position.getProducer();
		if (producer != null) {
			CardInput producerType = new CardInput(V.L("Egais.Rests.ActPosition.ProducerType")).setReadOnly(true).init(producer.getType().getDescription());
			CardInput producerRegId = new CardInput(V.L("Egais.Rests.ActPosition.ProducerRegId")).setReadOnly(true).init(producer.getClientRegId());

			CardGroup producerGroup = new CardGroup(V.L("Egais.Rests.ActPosition.Producer")).setItems(producerType, producerRegId);

			// The INN/KPP row is skipped for FO producers and when both values are empty; the KPP
			// field is added only for UL producers.
			if (producer.getType() != EgaisProducerType.FO && (StringUtils.isNotEmpty(producer.getInn()) || StringUtils.isNotEmpty(producer.getKpp()))) {
				CardGroup innGroup = new CardGroup(CardGroup.Type.FLOW);
				innGroup.addItems(new CardInput(V.L("Common.Inn")).init(producer.getInn()).setReadOnly(true));
				if (producer.getType() == EgaisProducerType.UL) {
					innGroup.addItems(new CardInput(V.L("Common.Kpp")).init(producer.getKpp()).setReadOnly(true));
				}
				producerGroup.addItems(innGroup);
			}
			if (StringUtils.isNotEmpty(producer.getFullName())) {
				producerGroup.addItems(new CardInput(V.L("Common.Title")).init(producer.getFullName()).setReadOnly(true));
			}
			if (StringUtils.isNotEmpty(producer.getAddress())) {
				producerGroup.addItems(new CardInput(V.L("Common.Address")).init(producer.getAddress()).setReadOnly(true));
			}
			entity.addItems(producerGroup);
		}
	}

	private void clearScannedExcise() {
		// Focus leaves the card before the confirmation replaces it, and either answer shows the
		// card again.
		entity.blur();

		dialogs.showDialog(DialogsEgais.acceptanceConfirmation(
				"Очистка списка отсканированных акцизных марок",
				() -> dialogs.showDialog(entity),
				() -> {
					// Only the working set is emptied; the position's saved marks are untouched
					// until the result is saved.
					barcodes.clear();
					exciseBarcodes.init(String.valueOf(barcodes.size())).validate();
					dialogs.showDialog(entity);
				}
		));
	}

	private void complete() {
		// Any invalid item stops the save and keeps the card on screen.
		if (!CardValidator.valid(entity.getItems())) return;
		completeScenario(new EditPositionResult(
				BigDecimalConverter.fromString(realQuantity.getResult(), null),
				StringUtils.trimToNull(eanBarcode.getResult()),
				barcodes
		));
	}

	@Override
	public void eventValidBarcode(String barcode) {
		// считали EAN-штрихкод
		eanBarcode.setInputValue(barcode);
	}

	@Override
	public void onExciseBarcode(String excise) {
		entity.blur();
		// Checks run in order: non-excise product, already scanned, absent from the waybill's
		// list, limit reached, wrong product. The first failure shows an alert whose close shows
		// the card again, and nothing is added.
		if (position.isNonExcise()) {
			// неакцизная продукция
			dialogs.showDialog(DialogsEgais.alertNonExciseProduct(position.getName(), () -> dialogs.showDialog(entity)));
			return;
		}

		// The search covers every position's saved marks, this one included; the working set is
		// checked separately on the next line.
		EgaisWayBillPosition pos = allPositions.stream().filter(p -> p.getScannedExciseBarcodes().contains(excise)).findFirst().orElse(null);
		if (pos != null || barcodes.contains(excise)) {
			// уже сканировали эту акцизную марку
			dialogs.showDialog(DialogsEgais.alertExciseAlreadyScan(pos != null ? pos.getName() : position.getName(), () -> dialogs.showDialog(entity)));
			return;
		}

		List<String> exciseBarcodes = position.getExciseBarcodes();
		// An empty mark list in the waybill means any mark is allowed; otherwise the scanned mark
		// must be in the list.
		if (!exciseBarcodes.isEmpty() && !exciseBarcodes.contains(excise)) {
			// ТТН содержит список акцизных марок, и считанной нет среди них
			dialogs.showDialog(DialogsEgais.alertExciseAbsentInTTN(position.getName(), () -> dialogs.showDialog(entity)));
			return;
		}

		// The limit comes from the fact amount currently typed: with 3 entered and 3 marks held, a
		// fourth is refused. intValue drops any fraction, so 2.5 allows 2.
		if (barcodes.size() >= BigDecimalConverter.fromString(realQuantity.getResult()).intValue()) {
			// достигнуто максимальное количество для сканирования
			dialogs.showDialog(DialogsEgais.alertExciseEnoughScan(position.getName(), () -> dialogs.showDialog(entity)));
			return;
		}

		String alcCode = EgaisUtils.extractAlcoCodeFromExcise(excise);
		String productAlcCode = position.getProductAlcCode();
		// The product check is skipped when no code can be extracted from the mark or the position
		// has no alc code.
		if (alcCode != null && StringUtils.isNotEmpty(productAlcCode) && !StringUtils.equals(alcCode, productAlcCode)) {
			// акцизная марка относится к другой продукции
			dialogs.showDialog(DialogsEgais.alertExciseWrongProduct(position.getName(), () -> dialogs.showDialog(entity)));
			return;
		}

		barcodes.add(excise);
		this.exciseBarcodes.init(String.valueOf(barcodes.size())).validate();
	}

	@Override
	public void onUnhandledBarcode(String barcode) {
		entity.blur();

		// короб или неизвестный штрихкод
		if (position.isNonExcise()) {
			// неакцизная продукция
			dialogs.showDialog(DialogsEgais.alertNonExciseProduct(position.getName(), () -> dialogs.showDialog(entity)));
			return;
		}
		// Any barcode not handled elsewhere is treated as a box number and looked up among this
		// position's boxes.
		EgaisWayBillPositionBox box = position.getBoxes().stream()
				.filter(b -> StringUtils.equals(b.getBoxNumber(), barcode))
				.findFirst().orElse(null);
		if (box == null) {
			dialogs.showDialog(DialogsEgais.alertWrongEANBarcode(() -> dialogs.showDialog(entity)));
			return;
		}

		// Marks already saved on the position are dropped; the working set is not consulted here.
		List<String> exciseBarcodes = box.getExciseBarcodes().stream()
				.filter(exciseBarcode -> !position.getScannedExciseBarcodes().contains(exciseBarcode))
				.collect(Collectors.toList());

		if (exciseBarcodes.isEmpty()) {
			// пустой короб или все акцизы уже обработаны
			dialogs.showDialog(DialogsEgais.alertBoxAlreadyScan(position.getName(), () -> dialogs.showDialog(entity)));
			return;
		}

		// A box is taken whole or not at all: with a fact amount of 6, 2 marks held and 6 new
		// marks in the box, 8 exceeds 6, so none are added.
		if (barcodes.size() + exciseBarcodes.size() > BigDecimalConverter.fromString(realQuantity.getResult()).intValue()) {
			// достигнуто максимальное количество для сканирования
			dialogs.showDialog(DialogsEgais.alertPositionQuantityExceeded(position.getName(), () -> dialogs.showDialog(entity)));
			return;
		}

		// Adding to a set ignores marks that the working set already holds.
		barcodes.addAll(exciseBarcodes);
		this.exciseBarcodes.init(String.valueOf(barcodes.size())).validate();
	}
}
