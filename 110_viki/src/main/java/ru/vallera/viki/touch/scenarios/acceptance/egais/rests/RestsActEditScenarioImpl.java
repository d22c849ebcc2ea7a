/*
 * Drives an editing screen for an EGAIS rests act. executeSynced stores the act, builds the footer
 * actions and header info, and refreshDocument renders all positions through the acceptance place
 * manager. Positions come from manual entry, rests search results, excise stamp scans or catalog
 * barcode scans; scans resolve an alcohol code in findByAlcCode, which hands off to
 * onFindProductByRests to merge into an existing position or create one. Each change updates the
 * act's position map, the on-screen item and the rests DAO. refreshSendEnabled recomputes
 * incomplete positions and toggles the send action, and saveAct persists the act through the
 * bridge.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.ProductType2;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.EgaisUnitType;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.EgaisActPositionEditResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsPositionEditParams;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsSplitParams;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsSplitScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.EgaisRestsActInfo;
import ru.vallera.viki.gwt.core.client.dto.EgaisTicketInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentPositionItem;
import ru.vallera.viki.gwt.entities.acceptance.WaybillState;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardRunnable;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Subclasses supply the dialogs, place manager, position editor, styles and send behaviour, and
 * choose whether rest quantities are displayed alongside entered quantities.
 */
public abstract class RestsActEditScenarioImpl implements RestsActEditScenario, ExciseEventListener, ValidBarcodeEventListener {
	
	/**
	 * Filled asynchronously by init when the bundle provides the bean, so it may still be null
	 * right after init returns.
	 */
	protected EgaisBridge egais;
	protected StartCatalogService startCatalogService;
	/**
	 * Null until executeSynced runs and reset to null by completeScenarioVoidResult once the act
	 * has been saved.
	 */
	protected EgaisRestsAct act;
	private DialogServerAction actBackward;
	private DialogServerAction actAdd;
	/**
	 * Its enabled property is written by refreshSendEnabled and refreshDocument; executeSynced
	 * must create it before refreshDocument reads it.
	 */
	protected DialogServerAction actSend;
	private EgaisRestsActInfo wbi;
	/**
	 * Recreated on every getHeaderEditors call; saveAct reads its current result into the act.
	 */
	private CardInput note;
	/**
	 * May stay null, in which case getReason yields null and saveAct stores a null reason on the
	 * act.
	 */
	protected CardDropdown<String> reason; 
	
	protected abstract boolean isShowRest();
	protected abstract EnumSet<WaybillState> getStyles();
	protected abstract void onSend();
	protected abstract DialogManager getDialogs();
	protected abstract AcceptancePlaceManager getEgaisManager();
	protected abstract RestsActPositionEditScenario getPositionEdit();
	
	private String getReason() {
		return reason != null ? reason.getResult() : null;
	}

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, e -> startCatalogService = e);
	}

	@Override
	public void onResume() {
		updateHead();
		getEgaisManager().show();
	}
	
	@Override
	public void egaisDocumentPositionSelected(String positionIdentity) {
		EgaisRestsActPosition position = act.getPositions().get(positionIdentity);
		// An empty result from the editor leaves the act, screen and DAO untouched.
		getPositionEdit().runWith(new RestsPositionEditParams(position, true)).ifPresent((result) -> {
			if (result == EgaisActPositionEditResult.DELETE) { //Удаление
				// Removed from the map before deletePosition, which clears the screen item and DAO
				// row and rechecks the send state.
				EgaisRestsActPosition deleted = act.getPositions().remove(positionIdentity);
				deletePosition(deleted);
			} else if (result == EgaisActPositionEditResult.SPLIT) {
				splitPosition(position);
			} else {
				updatePosition(position);
			}
		});
	}

	private void splitPosition(EgaisRestsActPosition position) {
		// The split scenario receives the update, add and delete callbacks, so parts it produces
		// go through the same map-free screen and DAO sync; a false or empty outcome reopens the
		// editor on the same position.
		if (!Scenario.execute(RestsSplitScenario.class, new RestsSplitParams(getRestsType(), position, this::updatePosition, this::addPosition, this::deletePosition)).orElse(false)) {
			egaisDocumentPositionSelected(position.getIdentity());
		}
	}

	private void addPosition(EgaisRestsActPosition position) {
		addPosition(position, null);
	}
	
	/**
	 * Only the screen and DAO are updated here; callers put the position into the act map
	 * themselves. The wrong-position supplier calls refreshSendEnabled, so each evaluation also
	 * resets the send action.
	 */
	private void addPosition(EgaisRestsActPosition position, String identityAfter) {
		EgaisDocumentPositionItem item = UIMapper.createEgaisDocumentPositionItem(isShowRest(), pos -> refreshSendEnabled().contains(pos.getIdentity()), this::isAlertPosition, position);
		getEgaisManager().addPosition(item, identityAfter);
		egais.getRestsDAO().addPosition(position);
	}

	private void deletePosition(EgaisRestsActPosition position) {
		getEgaisManager().deletePosition(position.getIdentity());
		egais.getRestsDAO().deletePosition(position);
		refreshSendEnabled();
	}

	private void updatePosition(EgaisRestsActPosition position) {
		updatePosition(position, true);
	}
	
	/**
	 * The visual item is looked up by identity in the currently shown entity, so the position must
	 * already be on screen.
	 */
	protected void updatePosition(EgaisRestsActPosition position, boolean scrollToPosition) {
		if (scrollToPosition) {
			getEgaisManager().scrollToPosition(position.getIdentity());
		}
		EgaisDocumentPositionItem visualPosition = getEgaisManager().getCurrentEntity().getPosition(position.getIdentity());
		visualPosition.setAlertSupplier(() -> isAlertPosition(position));
		// When rests are shown, the main quantity slot holds the rest quantity and the entered
		// quantity goes to the real-quantity slot.
		if (this.isShowRest()) {
			// Unpacked goods get the first unit label, all other unit types the second.
			visualPosition.setMeasureUnit((position.getUnitType() == EgaisUnitType.UNPACKED) ? "дал" : "шт");
			visualPosition.setRealQuantity(position.getQuantity());
			visualPosition.setQuantity(position.getRestQuantity());
			visualPosition.setExcises(position.getExcisesLabel());
		} else {
			visualPosition.setQuantity(position.getQuantity());
		}
		visualPosition.setName(position.getName());
		visualPosition.setHint(position.getHint());
		visualPosition.setIcon(position.getIcon());
		egais.getRestsDAO().updatePosition(position);
	}

	protected void refreshDocument() {
		// A spinner appears only above 100 positions; the closeDialog call at the end dismisses it
		// along with any other open dialog.
		if (act.getPositions().size() > 100) {
			getDialogs().showSpinner(V.L("Common.WaitPlease"));
		}
		EgaisDocumentEntity w = new EgaisDocumentEntity(wbi, getStyles(), false)
				.setFooterActions(getFooterAction())
				.setPositions(UIMapper.createRestsActItems(isShowRest(), act.getPositions().values(), pos -> refreshSendEnabled().contains(pos.getIdentity()), this::isAlertPosition))
				.setCardItems(getHeaderEditors());
		getEgaisManager().showDocument(w);
		// These two checks repeat part of refreshSendEnabled; the per-item suppliers call
		// refreshSendEnabled later and also apply the invoice consignee rule.
		if (act.getPositions().isEmpty()) {
			actSend.enabledProperty().set(false); 
		}
		if (act.getActType().isReasonRequired() && StringUtils.isEmpty(act.getReason())) {
			actSend.enabledProperty().set(false);
		}
		getDialogs().closeDialog();
	}
	
	protected List<DialogServerAction> getFooterAction() {
		return new ArrayList<>(Arrays.asList(actBackward, actAdd, actSend));
	}
	
	/**
	 * Returns identities of incomplete positions while setting the send action; the finally block
	 * applies the flag even if a check throws. Example: two positions, one without an alcohol
	 * code, gives a one-element list and disables send; a reason-required act with an empty reason
	 * returns an empty list yet still disables send.
	 */
	protected List<String> refreshSendEnabled() {
		List<String> result = new ArrayList<>();
		boolean enabled = true;
		try {
			if (act.getPositions().isEmpty()) {
				enabled = false;
			}
			if (act.getActType().isReasonRequired() && StringUtils.isEmpty(act.getReason())) {
				enabled = false;
			}
			if (act.getActType().isInvoice() && act.getConsignee() == null) {
				enabled = false;
			}
			act.getPositions().values().forEach(pos -> {
				if (isWrongPosition(pos)) {
					result.add(pos.getIdentity());
				}
			});

			enabled = enabled && result.isEmpty();
			return result;
		} finally {
			actSend.enabledProperty().set(enabled);
		}
	}
	
	protected boolean isProducerRequired() {
		return true;
	}

	/**
	 * A missing producer, when required, makes the position wrong at once; otherwise a producer
	 * lacking type or client reg id, a blank alcohol code or product type, a null unit type or an
	 * alcohol volume equal to BigDecimal.ZERO does. equals is scale-sensitive, so only a zero of
	 * scale 0 matches.
	 */
	protected boolean isWrongPosition(EgaisRestsActPosition pos) {
		boolean wrongProducer = false;
		if (isProducerRequired()) {
			EgaisProducer producer = pos.getProducer();
			if (producer == null) {
				return true;
			}
			wrongProducer = (producer.getType() == null || producer.getClientRegId() == null);
		}
		boolean result = StringUtils.isEmpty(pos.getAlcCode()) || StringUtils.isEmpty(pos.getProductType()) || pos.getUnitType() == null || BigDecimal.ZERO.equals(pos.getAlcVolume());
		return result || wrongProducer;
	}

	protected boolean isAlertPosition(EgaisRestsActPosition pos) {
		// compareTo ignores scale; entered 5 against rest 3 raises the alert, while 3 against 3
		// does not.
		return pos.getQuantity().compareTo(pos.getRestQuantity()) > 0;
	}
	
	@Override
	public void executeSynced(EgaisRestsAct act) {
		// The act must be set before createInfo and the three actions built before
		// refreshDocument, which reads them through getFooterAction and actSend.
		this.act = act;
		wbi = createInfo();

		actBackward = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Back")), this::onBackward);
		actAdd = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Add")), this::onAdd);
		actSend = new DialogServerAction(new DialogActionInfo(getSendButtonCaption()), this::onSend);
		
		refreshDocument();
	}
	
	private EgaisRestsActInfo createInfo() {
		EgaisRestsActInfo info = newInfo();
		// Invoice acts get the waybill amount caption, all others the act amount caption.
		info.setDocumentAmountCaption(act.getActType().isInvoice() ? V.L("Egais.Rests.Act.TTNAmount") : V.L("Egais.Rests.Act.ActAmount"));
		info.setFailed(false)
				.setTitle(act.getTitle(true))
				.setTicket(new EgaisTicketInfo(act.getTicketsInfo()))
				.setEmptyHint(V.L("Egais.Rests.Act.Edit.Hint"))
				.setUsePaginator(act.isUsePaginator());
		return info;
	}

	protected EgaisRestsActInfo newInfo() {
		return new EgaisRestsActInfo();
	}

	protected String getSendButtonCaption() {
		return V.L("Common.Buttons.Send");
	}
	
	/**
	 * Source and destination rows appear only when non-blank and are read-only; the note input
	 * writes each change straight into the act.
	 */
	protected List<CardItem<?>> getHeaderEditors() {
		List<CardItem<?>> result = new ArrayList<>();
		if (StringUtils.isNotBlank(act.getSource())) {
			 result.add(new CardRunnable("Откуда").init(act.getSource()).setReadOnly(true));
		}
		if (StringUtils.isNotBlank(act.getDest())) {
			 result.add(new CardRunnable("Куда").init(act.getDest()).setReadOnly(true));
		}
		note = new CardInput(V.L("Egais.Rests.Act.Note.Input"), KeyboardFactory.stringKeyboard(KeyboardLayout.RU))
				.init(act.getNote()).setOnChangeValue(act::setNote);
		result.add(note);
		return result;
	}	
	
	private void onBackward() {
		completeScenario(EgaisScenarioResult.RETURN);
	}

	protected void saveAct() {
		saveAct(false);
	}

	/**
	 * With closeDialog false the spinner shown for large acts stays open for the caller to close.
	 */
	private void saveAct(boolean closeDialog) {
		if (act.getPositions().size() > 100) {
			getDialogs().showSpinner("Сохранение акта");
		}
		act.setNote(note != null ? note.getResult() : null);
		act.setReason(getReason());
		egais.updateRestAct(act);
		if (closeDialog) {
			getDialogs().closeDialog();
		}
	}
	
	private void onAdd() {
		// Manual entries start as one packed unit with the default product type before the editor
		// opens.
		EgaisRestsActPosition pos = new EgaisRestsActPosition(act).setQuantity(BigDecimal.ONE).setProductType(ProductType2.АП.value()).setUnitType(EgaisUnitType.PACKED);
		onAdd(pos);
	}
	
	private void onAdd(EgaisRestsActPosition pos) {
		getDialogs().closeDialog();
		// Only an EDIT result is acted on. Checks run in order: zero quantity, an excise already
		// present in the act, then a duplicate position; each error dialog reopens onAdd with the
		// same object so the user's entries are kept.
		getPositionEdit().runWith(new RestsPositionEditParams(pos)).ifPresent((result) -> {
			if (result == EgaisActPositionEditResult.EDIT) {
				if (pos.getQuantity().equals(BigDecimal.ZERO)) {
					getDialogs().showDialog(DialogsCommons.getErrorGotItBad(V.L("Acceptance.Error.Caption"), V.L("Egais.Rests.ActPosition.Error.Quantity"), () -> onAdd(pos)));
				} else if (exciseExists(pos.getExciseBarcodes())) {
					getDialogs().showDialog(DialogsEgais.alertExciseAlreadyScan(pos.getFullName(), () -> onAdd(pos)));
				} else if (act.getPositions().values().stream().anyMatch((p) -> findExistsPosition(pos, p))) {
					getDialogs().showDialog(DialogsCommons.getErrorGotItBad(V.L("Acceptance.Error.Caption"), V.L("Egais.Rests.ActPosition.Error.AlreadyExists"), () -> onAdd(pos)));
				} else {
					// The new identity is the act's last identity plus one, e.g. last 7 gives "8".
					String identity = getNextIdentity();
					act.getPositions().put(identity, pos.setIdentity(identity));
					addPosition(pos);
				}
			}
		});
	}

	/**
	 * Positions match on alcohol code; warehouse acts also require the same form-2 reg id.
	 * StringUtils.equals treats two nulls as equal.
	 */
	private boolean findExistsPosition(EgaisRestsActPosition newPos, EgaisRestsActPosition existsPos) {
		boolean result = StringUtils.equals(newPos.getAlcCode(), existsPos.getAlcCode());
		
		if (!act.getActType().isWarehouse()) {
			return result;
		}
		return result && StringUtils.equals(newPos.getInformF2RegId(), existsPos.getInformF2RegId());
	}
	
	private boolean findExistsPosition(SearchProductResultItem resultItem, EgaisRestsActPosition existsPos) {
		boolean result = StringUtils.equals(resultItem.getAlcCode(), existsPos.getAlcCode());
		
		if (!act.getActType().isWarehouse()) {
			return result;
		}
		return result && StringUtils.equals(resultItem.getForm2(), existsPos.getInformF2RegId());
	}
	
	/**
	 * True when any given barcode already appears in any act position; an empty list gives false.
	 */
	private boolean exciseExists(List<String> exciseBarcodes) {
		return exciseBarcodes.stream().anyMatch(s -> act.getPositions().values().stream().anyMatch(pos -> pos.getExciseBarcodes().contains(s)));
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		return Collections.singletonList(HeaderTools.SEARCH);
	}
	
	@Override
	public void completeScenarioVoidResult() {
		// Saving and clearing act makes a repeated call skip the save and only complete the
		// scenario.
		if (act != null) {
			saveAct(true);
			act = null;
		}
		completeScenario(null);
	}

	@Override
	public void onFinishEvent() {
		onBackward();
	}

	@Override
	public String getHeaderTitle() {
		return act.getHeaderTitle();
	}
	
	@Override
	public void onFindProductByRests(SearchProductResultItem resultItem) {
		onFindProductByRests(resultItem, null);
	}

	protected void onFindProductByRests(SearchProductResultItem resultItem, String exciseBarcode) {
		getDialogs().closeDialog();
		List<String> excises = Collections.emptyList();
		// The rests excise list is loaded only for product codes that EgaisUtils marks as excise
		// goods.
		if (EgaisUtils.isExcise(resultItem.getVCode())) {
			excises = egais.getRestsDAO().getExcises(resultItem.getAlcCode(), resultItem.getForm2());
		}
		EgaisRestsActPosition position = act.getPositions().values().stream().filter((existsPos) -> findExistsPosition(resultItem, existsPos)).findAny().orElse(null);
		if (position != null) {
			Runnable runnable = () -> getEgaisManager().scrollToPosition(position.getIdentity());
			// For an existing match: a repeated stamp raises an alert, a new stamp is appended,
			// and no stamp at all reports a duplicate; each alert's action scrolls to the
			// position.
			if (position.getExciseBarcodes().contains(exciseBarcode)) {
				getDialogs().showDialog(DialogsEgais.alertExciseAlreadyScan(resultItem.getFullName(), runnable));
			} else if (StringUtils.isNotEmpty(exciseBarcode)) {
				position.getExciseBarcodes().add(exciseBarcode);
				position.setRestExciseBarcodes(excises);
				int excisesCount = position.getExciseBarcodes().size();
				int posCount = position.getQuantity().intValue();
				// Quantity never drops below the stamp count: 3 stamps with quantity 5 keep 5,
				// while quantity 2 with a third stamp becomes 3.
				position.setQuantity(BigDecimal.valueOf(Math.max(excisesCount, posCount)));
				updatePosition(position); 
			} else {
				getDialogs().showDialog(DialogsCommons.getErrorGotItBad(V.L("Acceptance.Error.Caption"), V.L("Egais.Rests.ActPosition.Error.AlreadyExists"), runnable));
			}
			return;
		}
		String identity = getNextIdentity();
		// A new position starts at quantity 0 without a stamp and 1 with one.
		EgaisRestsActPosition pos = new EgaisRestsActPosition(act)
				.setIdentity(identity)
				.setAlcCode(resultItem.getAlcCode())
				.setInformF1RegId(resultItem.getForm1())
				.setInformF2RegId(resultItem.getForm2())
				.setProductVCode(resultItem.getVCode())
				.setQuantity(StringUtils.isBlank(exciseBarcode) ? BigDecimal.ZERO : BigDecimal.ONE)
				.setRestQuantity(resultItem.getQuantity())
				.setFullName(resultItem.getFullName())
				.setShortName(resultItem.getShortName())
				.setCapacity(resultItem.getCapacity())
				.setAlcVolume(resultItem.getAlcVolume())
				.setUnitType(resultItem.getUnitType())
				.setProductType(ProductType2.АП.value())
				.setProducer(resultItem.getProducer())
				.setBarcode(resultItem.getBarcode())
				.setRestExciseBarcodes(excises);
		if (StringUtils.isNotEmpty(exciseBarcode)) {
			pos.getExciseBarcodes().add(exciseBarcode);
		}
		try {
			// Incomplete positions go through the editor so the user can fill the gaps; complete
			// ones are added directly.
			if (isWrongPosition(pos)) {
				onAdd(pos);
			} else {
				act.getPositions().put(identity, pos);
				addPosition(pos);
			}
		} catch (Exception e) {
			getDialogs().showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), e.getMessage(), () -> getDialogs().closeDialog()));
		}
	}
	
	@Override
	public void onExciseBarcode(String exciseBarcode) {
		try {
			// New-format stamps are rejected with an alert; any exception, including a failed
			// lookup, shows the product-not-found dialog.
			if (EgaisUtils.isNewExcise(exciseBarcode)) {
				getDialogs().showDialog(DialogsEgais.alertNewExcise(getDialogs()::closeDialog));
			} else {
				getDialogs().closeDialog();
				String alcCode = EgaisUtils.extractAlcoCodeFromExcise(exciseBarcode);
				findByAlcCode(exciseBarcode, alcCode, null);
			}
		} catch (Exception e) {
			getDialogs().showDialog(DialogsEgais.alertProductNotFound(getDialogs()::closeDialog));
		}
	}

	private void findByAlcCode(String exciseBarcode, String alcCode, String barcode) throws Exception {
		List<SearchProductResultItem> result = egais.getRestsDAO().searchByAlcCode(null, alcCode, null);
		// With no rests hit and no rests type, the catalog entry for the alcohol code is used;
		// volume 0 marks it unpacked, and a missing catalog entry throws to the not-found dialog.
		if (CollectionUtils.size(result) == 0 && getRestsType() == null) {
			ProductSpiritsEntity alcohol = startCatalogService.getSpiritsProductByAlcCode(alcCode);
			if (alcohol == null) {
				throw new Exception();
			}
			SearchProductResultItem catalogResult = new SearchProductResultItem();
			catalogResult.setFullName(alcohol.getName());
			catalogResult.setAlcCode(alcCode);
			catalogResult.setCapacity(BigDecimal.valueOf(alcohol.getVolume()));
			catalogResult.setAlcVolume(BigDecimal.valueOf(alcohol.getAlcoholicContent().doubleValue()));
			catalogResult.setUnitType((alcohol.getVolume() == 0) ? EgaisUnitType.UNPACKED : EgaisUnitType.PACKED);
			catalogResult.setVCode(alcohol.getAlcTypeCode().getAlcTypeCode());
			catalogResult.setBarcode(barcode);
			catalogResult.setProducer(EgaisProducer.of(alcohol.getProducer()));
			onFindProductByRests(catalogResult, exciseBarcode);
		} else if (CollectionUtils.size(result) == 1) {
			SearchProductResultItem item = result.get(0).setBarcode(barcode);
			// A hit from a rests type other than the preferred one keeps its data but drops its
			// quantity.
			if (item.getRestsType() != getPreferRestsType()) {
				item.setQuantity(null); //На текущий тип мы не нашли, но находится на другом -> кол-во не подставляем
			}
			onFindProductByRests(item, exciseBarcode);
		} else if (CollectionUtils.size(result) > 1) {
			// Among several hits the one ranked first by compareByRestsType for the preferred type
			// wins, with the same quantity rule.
			result
				.stream()
				.min((first, second) -> SearchProductResultItem.compareByRestsType(getPreferRestsType(), first, second))
				.ifPresent(found -> {
					if (found.getRestsType() != getPreferRestsType()) {
						found.setQuantity(null);
					}
					found.setBarcode(barcode);
					onFindProductByRests(found, exciseBarcode);
				});
		} else if (StringUtils.isNotBlank(exciseBarcode)) {
			if (alcCode == null) {
				getDialogs().showDialog(DialogsEgais.alertExciseWithoutAlcoCode(getDialogs()::closeDialog));
				return;
			}
			EgaisRestsActPosition pos = act.getPositions().values().stream().filter((p) -> StringUtils.equals(p.getAlcCode(), alcCode)).findAny().orElseThrow(Exception::new);
			SearchProductResultItem catalogResult = new SearchProductResultItem().setFullName(pos.getFullName())
					.setShortName(pos.getShortName()).setAlcCode(alcCode).setCapacity(pos.getCapacity()).setAlcVolume(pos.getAlcVolume())
					.setUnitType(pos.getUnitType()).setVCode(pos.getProductVCode()).setProducer(pos.getProducer()).setBarcode(barcode);
			onFindProductByRests(catalogResult, exciseBarcode);
		} else {
			getDialogs().showDialog(DialogsEgais.alertProductNotFound(getDialogs()::closeDialog));
		}
	}
	
	@Override
	public void eventValidBarcode(String barcode) {
		try {
			// Non-spirits products throw into the not-found dialog. Spirits with an alcohol code
			// go through findByAlcCode with no stamp; without one, the item lacks an alcohol code,
			// so isWrongPosition sends it to the editor.
			ProductEntity product = startCatalogService.searchProduct(barcode);
			if (product instanceof ProductSpiritsEntity) {
				ProductSpiritsEntity alcohol = (ProductSpiritsEntity) product;
				if (alcohol.getAlcCode() != null) {
					findByAlcCode(null, alcohol.getAlcCode(), barcode);
				} else {
					SearchProductResultItem catalogResult = new SearchProductResultItem();
					catalogResult.setFullName(alcohol.getName());
					catalogResult.setVCode(alcohol.getAlcTypeCode().getAlcTypeCode());
					catalogResult.setCapacity(BigDecimal.valueOf(alcohol.getVolume()));
					catalogResult.setAlcVolume(BigDecimal.valueOf(alcohol.getAlcoholicContent().doubleValue()));
					catalogResult.setUnitType((alcohol.getVolume() == 0) ? EgaisUnitType.UNPACKED : EgaisUnitType.PACKED);
					catalogResult.setBarcode(barcode);
					onFindProductByRests(catalogResult);
				}
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			getDialogs().showDialog(DialogsEgais.alertProductNotFound(getDialogs()::closeDialog));
		}
	}
	
	private String getNextIdentity() {
		return String.valueOf(act.getLastIdentity().intValue() + 1);
	}
	
	/**
	 * Defaults to the act's rests type; it decides which search hits keep their rest quantity.
	 */
	public RestsType getPreferRestsType() {
		return getRestsType();
	}
}
