/*
 * Drives a touch-screen card dialog for editing one position of an EGAIS rests act. executeSynced
 * stores the params and position, builds the card through createCard, which ends by calling
 * addAdditionalItems for the producer fields, then shows it. Edits and scanner events (alc code
 * typed, excise mark scanned, product barcode scanned) fill the inputs from the rests DAO or the
 * catalog, and the shared barcodes set collects scanned excise marks. Save validates and writes
 * the inputs back into the position before finishing with EDIT; delete asks for confirmation and
 * finishes with DELETE. Protected hooks such as getRestsType, getForm2, setRestQuantity and
 * isExciseBarcodesVisible return fixed defaults here.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.exceptions.EgaisAlreadyScanMarkException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisProducerType;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.EgaisUnitType;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.EgaisActPositionEditResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsPositionEditParams;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.dialog.card.CardButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputBase;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class RestsActPositionEditScenarioImpl implements RestsActPositionEditScenario, ExciseEventListener, ValidBarcodeEventListener {

	private static final Logger log = LoggerFactory.getLogger(RestsActPositionEditScenarioImpl.class);

	/**
	 * Static dialog manager shared by all instances; it shows the card and every confirmation or
	 * error dialog, and each of those returns to the card by showing entity again.
	 */
	@UI
	protected static DialogManager dialogs;

	/**
	 * Filled by the callbacks registered in init; findDataByAlcCode and eventValidBarcode call
	 * them and catch any exception they throw.
	 */
	private EgaisBridge egais;
	private StartCatalogService catalogService;

	/**
	 * Inputs are rebuilt on every createCard call; producerType and producerRegId are only created
	 * in addAdditionalItems, so fillForm and validateAndSave check them for null.
	 */
	private CardInputBase alcCode;
	private CardInputBase name;
	private CardInputBase capacity;
	private CardInputBase alcVolume;
	private CardDropdown<EgaisProducerType> producerType;
	private CardDropdown<EgaisUnitType> unitType;
	private CardInput producerRegId;

	protected CardDialogEntity entity;
	protected CardInput vCode;
	protected CardInputBase quantity;
	protected CardInputBase exciseBarcodes;
	protected EgaisRestsActPosition position;
	protected RestsPositionEditParams params;

	/**
	 * Excise marks scanned for the position being edited; its size is what the exciseBarcodes
	 * input displays.
	 */
	protected Set<String> barcodes = new HashSet<>();

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e );
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, e -> catalogService = e );
	}

	@Override
	public void executeSynced(RestsPositionEditParams params) {

		// The position field must be set before createCard, because addAdditionalItems reads the
		// field rather than a parameter.
		this.params = params;
		position = params.getPosition();
		setRestQuantity(position.getRestQuantity());

		createCard(position);

		dialogs.showDialog(entity);

		// New positions without an identity get focus on the first input; existing ones are
		// validated at once so invalid stored values are flagged immediately.
		if (position.getIdentity() == null)
			entity.focusFirst();
		else
			CardValidator.valid(entity.getItems());
	}

	protected void createCard(EgaisRestsActPosition position) {

		// The set is refilled from the position each time, so marks from a previously edited
		// position never carry over.
		barcodes.clear();
		barcodes.addAll(position.getExciseBarcodes());

		entity = new CardDialogEntity(new CardDialogInfo() //
				.setAdditionalStyle("-rests") //
				.setHeader(V.L("Egais.Rests.ActPosition.Header")) //
		).setCloseAction(new DialogServerAction(this::completeScenarioVoidResult)) //
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Delete")) //
						.setSkin(UISkins.BUTTON_WHITE), this::delete)) //
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save")) //
						.setSkin(UISkins.BUTTON_BLUE), this::complete, false));

		// The alc code is locked when the position already has one, must be exactly 19 characters,
		// and every change triggers a lookup in findDataByAlcCode.
		alcCode = (CardInputBase) new CardInput(V.L("Egais.Rests.ActPosition.AlcCode"), KeyboardFactory.integerKeyboard(19)) //
				.init(position.getAlcCode()).setOnChangeValue(this::findDataByAlcCode);
		alcCode.setReadOnly(StringUtils.isNotBlank(position.getAlcCode()));
		alcCode.required().getValidator().and(s -> StringUtils.length(s) == 19, V.L("Egais.Rests.ActPosition.AlcCode.Forbidden"));

		vCode = new CardInput(V.L("Egais.Rests.ActPosition.VCode"), KeyboardFactory.integerKeyboard(3)) //
				.init(position.getProductVCode());
		vCode.required().getValidator().and(s -> StringUtils.length(s) == 3, V.L("Egais.Rests.ActPosition.VCode.Forbidden"));

		name = new CardInput(V.L("Common.Name"), KeyboardFactory.stringKeyboard(KeyboardLayout.RU)) //
				.init(position.getFullName()) //
				.required();
		capacity = (CardInputBase) new CardInput(V.L("Egais.Rests.ActPosition.Capacity"), KeyboardFactory.doubleKeyboard(Integer.MAX_VALUE)) //
				.setSuffix(" " + V.L("Egais.Rests.ActPosition.Capacity.Unit")).required() //
				.init(BigDecimalConverter.toString(position.getCapacity()));
		capacity.getValidator() //
				.and(c -> BigDecimalConverter.fromString(c).compareTo(BigDecimal.ZERO) > 0, V.L("Egais.Rests.ActPosition.Capacity.Forbidden")) //
				.and(c -> unitType.getResult() != EgaisUnitType.PACKED || StringUtils.isNotEmpty(c)); //
		alcVolume = (CardInputBase) new CardInput(V.L("Egais.Rests.ActPosition.AlcVolume"), KeyboardFactory.doubleKeyboard(100)) //
				.setSuffix("%").required() //
				.init(BigDecimalConverter.toString(position.getAlcVolume()));
		alcVolume.getValidator().and(c -> BigDecimalConverter.fromString(c).compareTo(BigDecimal.ZERO) > 0,
				V.L("Egais.Rests.ActPosition.AlcVolume.Forbidden"));
		quantity = (CardInputBase) new CardInput(V.L("Egais.Rests.ActPosition.Quantity"), KeyboardFactory.doubleKeyboard()) //
				.setSuffix(" " + V.L("Egais.Rests.ActPosition.Quantity.Unit")).required() //
				.init(BigDecimalConverter.toString(position.getQuantity()));

		// For excise products the quantity is driven by scans in onExciseBarcode, so it is locked
		// while the barcode list is visible.
		quantity.setReadOnly(isExciseBarcodesVisible() && EgaisUtils.isExcise(position.getProductVCode()));

		CardGroup exciseBarcodesGroup = new CardGroup(CardGroup.Type.FLOW);

		// Holds the scan count as text, for example three scanned marks show "3"; forced
		// validation keeps the required check active although the field is read-only.
		exciseBarcodes = ((CardInput) new CardInput(V.L("Egais.Rests.ActPosition.ExciseBarcodes")) //
				.setReadOnly(true)) //
				.required(V.L("Egais.Rests.ActPosition.ExciseBarcodes.Forbidden")) //
				.setForceValidation(true);
		exciseBarcodes.init(String.valueOf(barcodes.size()));
		exciseBarcodes.setVisible(EgaisUtils.isExcise(position.getProductVCode()));

		CardButton clearButton = new CardButton(new DialogServerAction(new DialogActionInfo().setSkin(UISkins.BUTTON_CARD_CLEAR), this::onClearScannedExcise));
		CardButton detectAbsentButton = new CardButton(new DialogServerAction(new DialogActionInfo("Определить отсутствующие").setSkin(UISkins.BUTTON_CARD), this::detectAbsentExcise));

		CardGroup buttonsGroup = new CardGroup(CardGroup.Type.FLOW);

		buttonsGroup.addItems(exciseBarcodes, clearButton);

		exciseBarcodesGroup.addItems(buttonsGroup);
		// Only warehouse write-off acts get the detect-absent button; other act types get an empty
		// group in the same slot.
		if (position.getAct().getActType() == EgaisActType.WRITE_OFF_WAREHOUSE)
			exciseBarcodesGroup.addItems(detectAbsentButton);
		else
			exciseBarcodesGroup.addItems(new CardGroup());
		// Binding the group to the input's visibility hides the clear and detect buttons together
		// with the counter.
		exciseBarcodesGroup.getVisibleProperty().bind(exciseBarcodes.getVisibleProperty());

		// Changing the product type code re-evaluates whether it is an excise type, toggling the
		// counter and the quantity lock.
		vCode.setOnChangeValue(vcode -> {
			boolean isExcise = EgaisUtils.isExcise(vcode);
			exciseBarcodes.setVisible(isExcise);
			quantity.setReadOnly(isExciseBarcodesVisible() && isExcise);
		});

		// PACKED shows the capacity input and the item-unit suffix on quantity; any other unit
		// type hides capacity and switches the quantity suffix to the other unit label.
		unitType = new CardDropdown<EgaisUnitType>("Тип упаковки", createUnitTypesOptions(EnumSet.allOf(EgaisUnitType.class)))
				.required()
				.setOnChangeValue(value -> {
					quantity.setSuffix(" " + (value == EgaisUnitType.PACKED ?
							V.L("Egais.Rests.ActPosition.Quantity.Unit") : V.L("Egais.Rests.ActPosition.Quantity.Dal")));
					capacity.setVisible(value == EgaisUnitType.PACKED);
				})
				.init(position.getUnitType());

		CardGroup goodsGroup = new CardGroup(V.L("Common.Product")).addItems(alcCode, vCode, name,
				new CardGroup(CardGroup.Type.FLOW).setItems(unitType, alcVolume, quantity, capacity),
				exciseBarcodesGroup);

		entity.addItems(goodsGroup);
		addAdditionalItems();
	}

	protected void detectAbsentExcise() {
	}

	private void onClearScannedExcise() {

		// Blurs the card before the confirmation; both cancel and confirm reopen the card, confirm
		// clearing the marks first.
		entity.blur();

		dialogs.showDialog(DialogsEgais.acceptanceConfirmation("Очистка списка отсканированных акцизных марок",
				() -> dialogs.showDialog(entity), () -> {
					clearScannedExcise();
					dialogs.showDialog(entity);
				}));
	}

	protected void clearScannedExcise() {
		barcodes.clear();
		// Revalidating after the reset lets the required check on the counter react to the now
		// empty list.
		exciseBarcodes.init(String.valueOf(barcodes.size())).validate();
	}

	private void findDataByAlcCode(String alcCode) {

		// Any length other than 19 resets the rest quantity and skips the lookup, so partial input
		// never queries the DAO.
		if (StringUtils.length(alcCode) != 19) {
			setRestQuantity(null);
			return;
		}

		try {

			// From the DAO results, keeps the item that compareByRestsType ranks first for the
			// current rests type, or null when nothing is found.
			SearchProductResultItem item = egais.getRestsDAO().searchByAlcCode(null, alcCode, getForm2()).stream() //
					.min((left, right) -> SearchProductResultItem.compareByRestsType(getRestsType(), left, right)) //
					.orElse(null);

			if (item == null) {
				// Fallback to the catalog: a volume of 0 yields UNPACKED, any other volume such as
				// 0.5 yields PACKED with that capacity.
				ProductSpiritsEntity alcohol = catalogService.getSpiritsProductByAlcCode(alcCode);
				if (alcohol != null) {
					item = new SearchProductResultItem() //
							.setVCode(alcohol.getAlcTypeCode().getAlcTypeCode()) //
							.setFullName(alcohol.getName()) //
							.setCapacity(BigDecimal.valueOf(alcohol.getVolume())) //
							.setAlcVolume(BigDecimal.valueOf(alcohol.getAlcoholicContent().doubleValue())) //
							.setUnitType(alcohol.getVolume() == 0 ? EgaisUnitType.UNPACKED : EgaisUnitType.PACKED);
					item.setProducer(EgaisProducer.of(alcohol.getProducer()));
				}
			}

			if (item == null) {
				setRestQuantity(null);
				return;
			}

			// Because fillForm passes the item's quantity on, a null here reaches setRestQuantity
			// as null.
			if (item.getRestsType() != getRestsType()) // Если нашли по коду в фильтрах, но не по типу остатков, то количество показывать нельзя
				item.setQuantity(null);

			fillForm(item);
		} catch (Exception e) {
			// Any lookup failure is only logged; inputs already on the card stay as they were.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Default form-2 filter passed to searchByAlcCode; null here.
	 */
	protected String getForm2() {
		return null;
	}

	/**
	 * Overwrites product inputs with the found item's values; producer fields are filled only when
	 * the item has a producer and the producer inputs exist.
	 */
	protected void fillForm(SearchProductResultItem item) {
		vCode.setInputValue(item.getVCode());
		name.setInputValue(item.getFullName());
		capacity.setInputValue(BigDecimalConverter.toString(item.getCapacity()));
		alcVolume.setInputValue(BigDecimalConverter.toString(item.getAlcVolume()));
		unitType.setInputValue(item.getUnitType());

		EgaisProducer producer = item.getProducer();
		if (producer != null && producerType != null && producerRegId != null) {
			producerType.setInputValue(producer.getType());
			producerRegId.setInputValue(producer.getClientRegId());
		}

		setRestQuantity(item.getQuantity());
	}

	protected void addAdditionalItems() {

		EgaisProducer producer = position.getProducer();

		// The regId input must be exactly 12 characters; both producer inputs are required.
		producerType = new CardDropdown(V.L("Egais.Rests.ActPosition.ProducerType"), createProducerTypesOptions(EnumSet.allOf(EgaisProducerType.class))).required();
		producerRegId = new CardInput(V.L("Egais.Rests.ActPosition.ProducerRegId"), KeyboardFactory.integerKeyboard(12));
		producerRegId.required().getValidator().and(s -> StringUtils.length(s) == 12, V.L("Egais.Rests.ActPosition.ProducerRegId.Forbidden"));

		CardGroup producerGroup = new CardGroup(V.L("Egais.Rests.ActPosition.Producer")).setItems(producerType, producerRegId);

		if (producer != null) {

			producerType.init(producer.getType());
			producerRegId.init(producer.getClientRegId());

			// INN and KPP are shown read-only only for producer types other than FO that have an
			// INN or KPP; KPP is added only for UL.
			if (producer.getType() != EgaisProducerType.FO && (StringUtils.isNotEmpty(producer.getInn()) || StringUtils.isNotEmpty(producer.getKpp()))) {

				CardGroup innGroup = new CardGroup(CardGroup.Type.FLOW);

				innGroup.addItems(new CardInput(V.L("Common.Inn")).init(producer.getInn()).setReadOnly(true));
				if (producer.getType() == EgaisProducerType.UL)
					innGroup.addItems(new CardInput(V.L("Common.Kpp")).init(producer.getKpp()).setReadOnly(true));

				producerGroup.addItems(innGroup);
			}

			if (StringUtils.isNotEmpty(producer.getFullName()))
				producerGroup.addItems(new CardInput(V.L("Common.Title")).init(producer.getFullName()).setReadOnly(true));

			if (StringUtils.isNotEmpty(producer.getAddress()))
				producerGroup.addItems(new CardInput(V.L("Common.Address")).init(producer.getAddress()).setReadOnly(true));
		}

		entity.addItems(producerGroup);
	}

	/**
	 * Default: the excise counter counts as visible, so excise products always lock quantity.
	 */
	protected boolean isExciseBarcodesVisible() {
		return true;
	}

	/**
	 * Rejects a mark whose extracted alc code differs from the entered one; if either code is
	 * empty or null the check is skipped, then a mark already in the set raises
	 * EgaisAlreadyScanMarkException.
	 */
	protected void canAddExciseBarcode(String exciseBarcode) throws EgaisException {

		String alcCode = EgaisUtils.extractAlcoCodeFromExcise(exciseBarcode);

		if (StringUtils.isNotEmpty(this.alcCode.getResult()) && (alcCode != null && !StringUtils.equals(alcCode, this.alcCode.getResult())))
			throw new EgaisException(V.L("Egais.Rests.ActPosition.Error.WrongExcise"));

		if (getEnteredExciseBarcodes().contains(exciseBarcode))
			throw new EgaisAlreadyScanMarkException();
	}

	/**
	 * Returns the live set, which validateAndSave stores in the position as is.
	 */
	protected Set<String> getEnteredExciseBarcodes() {
		return barcodes;
	}

	private List<CardDropdownOption<EgaisProducerType>> createProducerTypesOptions(EnumSet<EgaisProducerType> egaisProducerTypes) {
		return egaisProducerTypes.stream()
				.map(type -> new CardDropdownOption<>(type.getDescription(), type))
				.collect(Collectors.toList());
	}

	private List<CardDropdownOption<EgaisUnitType>> createUnitTypesOptions(EnumSet<EgaisUnitType> unitTypes) {
		return unitTypes.stream()
				.map(type -> new CardDropdownOption<>(type.getDescription(), type))
				.collect(Collectors.toList());
	}

	private void complete() {
		if (validateAndSave())
			completeScenario(EgaisActPositionEditResult.EDIT);
	}

	/**
	 * Nothing is written unless every card item validates; capacity is stored as zero for any unit
	 * type other than PACKED.
	 */
	protected boolean validateAndSave() {

		if (!CardValidator.valid(entity.getItems()))
			return false;

		position.setAlcCode(alcCode.getResult()) //
				.setProductVCode(vCode.getResult()) //
				.setFullName(name.getResult()) //
				.setAlcVolume(BigDecimalConverter.fromString(alcVolume.getResult(), null)) //
				.setQuantity(BigDecimalConverter.fromString(quantity.getResult(), null)) //
				.setUnitType(unitType.getResult()) //
				.setCapacity(unitType.getResult() == EgaisUnitType.PACKED ? BigDecimalConverter.fromString(capacity.getResult()) : BigDecimal.ZERO);

		EgaisProducer producer = null;
		// Reuses the position's existing producer object when present; without producer inputs the
		// position's producer becomes null.
		if (producerType != null && producerRegId != null)
			producer = (position.getProducer() == null ? new EgaisProducer() : position.getProducer())
					.setType(producerType.getResult())
					.setClientRegId(producerRegId.getResult());

		position.setProducer(producer) //
				.setExciseBarcodes(getEnteredExciseBarcodes());

		return true;
	}

	private void delete() {

		// Cancelling returns to the card; confirming finishes the scenario with DELETE without
		// saving inputs.
		dialogs.showDialog(DialogsEgais.positionDeleteConfirmation(V.L("Egais.Rests.ActPosition.DeletePosition"), position.getFullName(),
				() -> dialogs.showDialog(entity),
				() -> completeScenario(EgaisActPositionEditResult.DELETE)));
	}

	@Override
	public void onExciseBarcode(String exciseBarcode) {

		try {

			canAddExciseBarcode(exciseBarcode);

			barcodes.add(exciseBarcode);
			exciseBarcodes.setInputValue(String.valueOf(barcodes.size()));

			// Quantity becomes the larger of the typed value and the scan count: with quantity 5
			// and a third scan it stays 5, with quantity 2 it becomes 3.
			quantity.setInputValue(String.valueOf(Math.max(Integer.parseInt(quantity.getResult()), barcodes.size())));

			// The alc code is taken from the mark only for new positions; existing positions keep
			// their stored code.
			if (position.getIdentity() == null) { // Для существующих позиций данные не перезаполняем
				String alcCode = EgaisUtils.extractAlcoCodeFromExcise(exciseBarcode);
				if (alcCode != null)
					this.alcCode.setInputValue(alcCode);
			}

			// The card is shown again after every handled scan, whether the mark was accepted or
			// rejected.
			dialogs.showDialog(entity);
		} catch (EgaisAlreadyScanMarkException e) {

			log.warn("Такая акцизная марка {} уже просканирована", exciseBarcode);

			dialogs.showDialog(DialogsEgais.alertExciseAlreadyScan(position.getName(), () -> dialogs.showDialog(entity)));
		} catch (Exception e) {

			log.warn(e.getMessage(), e);

			// Any other failure, including a mismatched alc code from canAddExciseBarcode, is
			// shown as an error dialog that returns to the card.
			dialogs.showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), e.getMessage(), () -> dialogs.showDialog(entity)));
		}
	}

	/**
	 * Hook for showing the remaining quantity; does nothing in this class and receives null when
	 * lookups fail.
	 */
	protected void setRestQuantity(BigDecimal restQuantity) {

	}

	/**
	 * Rests type used to rank DAO results and to decide whether the found quantity may be shown;
	 * null here.
	 */
	protected RestsType getRestsType() {
		return null;
	}

	@Override
	public void eventValidBarcode(String barcode) {
		// Product barcodes only prefill new positions; existing positions ignore them.
		if (position.getIdentity() != null)
			return;
		try {
			ProductEntity product = catalogService.searchProduct(barcode);
			if (product instanceof ProductSpiritsEntity) {
				// Clears the excise list held by the position itself before the product data is
				// copied into the inputs.
				position.getExciseBarcodes().clear();
				ProductSpiritsEntity alcohol = (ProductSpiritsEntity) product;
				String alcCode = alcohol.getAlcCode();
				if (alcCode != null) {
					this.alcCode.setInputValue(alcCode);
				}
				vCode.setInputValue(alcohol.getAlcTypeCode().getAlcTypeCode());
				name.setInputValue(alcohol.getName());
				capacity.setInputValue(BigDecimalConverter.toString(BigDecimal.valueOf(alcohol.getVolume())));
				alcVolume.setInputValue(BigDecimalConverter.toString(BigDecimal.valueOf(alcohol.getAlcoholicContent().doubleValue())));
				// Same volume rule as the catalog fallback in findDataByAlcCode: volume 0 means
				// UNPACKED, otherwise PACKED.
				unitType.init(alcohol.getVolume() == 0 ? EgaisUnitType.UNPACKED : EgaisUnitType.PACKED);
			}
		} catch (Exception e) {
			log.warn("Error in eventValidBarcode with {}", barcode, e);
		}
	}

}
