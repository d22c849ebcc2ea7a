/*
 * Runs the purchase screen while a deferred check is open, and lists the states in which this mode
 * may not start. On activation it finalizes any paid purchase and loads the current check. It
 * fills the screen with defer-specific captions and the check's data, or goes back at once when
 * there is no check. Kebab menu actions are built once in `init`, and their state is refreshed on
 * activation and each time the menu is requested. When the check disappears after subtotal, defer
 * or resume, or when the defer is deleted or abandoned, control returns to the mode given by
 * `setReturnMode`, or to sale mode if none was given.
 */
package ru.vallera.viki.touch.scenarios.purchase.defer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.TaxModeSelectType;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.scenarios.purchase.ClearPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.PurchaseActionsScenario;
import ru.vallera.viki.core.scenarios.purchase.additional_requisite.AdditionalRequisiteScenario;
import ru.vallera.viki.core.scenarios.purchase.agent.AddAgentToCheckScenario;
import ru.vallera.viki.core.scenarios.purchase.defer.DeferMode;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.LegalEntitySelectionScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.FinalizePaidPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.SubtotalScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductOnSaleScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ApplyPrePaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ChangeSettlementTypeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionParams;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionScenario;
import ru.vallera.viki.core.scenarios.purchase.sale.SaleMode;
import ru.vallera.viki.core.scenarios.settings.sale_rules.ChangeTaxModeScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.vallera.viki.touch.scenarios.purchase.BasePurchaseMode;
import ru.vallera.viki.user.VikiRight;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.formatters.Pattern;

@ForbiddenStates({
		ForbiddenState.CYNELIN_START_KEY_INACTIVE,
		ForbiddenState.CYNELIN_START_KEY_EXPIRED,
		ForbiddenState.REFUND_PURCHASE_EXISTS,
		ForbiddenState.REFUND_BY_CHECK_EXISTS,
		ForbiddenState.SALE_PURCHASE_EXISTS,
		ForbiddenState.FN_NOT_REGISTERED,
		ForbiddenState.ARCHIVE_FN_CLOSED,
		ForbiddenState.SHIFT_IS_OVER,
		ForbiddenState.SHIFT_IS_CLOSED,
		ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE,
		ForbiddenState.NEED_CLOSE_SHIFT_TO_SYNC_TIME,
		ForbiddenState.NEED_RESTART_TO_SET_TIME
})
public class DeferModeImpl extends BasePurchaseMode implements DeferMode {

	// Filled asynchronously through the callback registered in `init`, as are `hub` and `tpi`.
	private StartLoyalService ls;

	private HubServerBridge hub;
	private TechProcessInterface tpi;

	// Check cached in `onActivateMode` and read later by `getDeferDescription` and `deleteDefer`.
	// Other handlers read the check service directly instead.
	private PurchaseEntity check;

	// Mode to activate on leaving. If it is null, `getReturnMode` falls back to sale mode.
	private ModeScenario returnMode;

	private final List<HeaderTools> headTools = Collections.singletonList(HeaderTools.SEARCH);

	// Fixed-order menu list built in `init`. `getKebabActions` returns the same list instance each
	// time.
	private List<MenuServerAction> kebabActions;
	private MenuServerAction applyPrePaymentAction;
	private MenuServerAction changeSettlementTypeAction;
	private MenuServerAction changeTaxModeAction;
	private MenuServerAction legalEntityAction;
	private MenuServerAction agentAction;
	private MenuServerAction manualActions;
	private MenuServerAction additionalRequisiteAction;
	@UI
	private DialogManager dialogManager;
	@UI
	private PurchaseManager purchaseManager;
	@UI
	private CommonPurchasePlaceManager placeManager;
	@Use
	private SaleMode saleMode;
	@Use
	private FinalizePaidPurchaseScenario finalizePaidPurchaseScenario;
	@Use
	private EditPositionScenario editPosition;
	@Use
	private SubtotalScenario subtotalScenario;
	@Use
	private AddProductOnSaleScenario addProduct;
	@Use
	private CalculateDiscountsScenario calculateDiscounts;
	@Use
	private ClearPurchaseScenario clearPurchaseScenario;
	@Use
	private ChangeSettlementTypeScenario changeSettlementTypeScenario;
	@Use
	private ApplyPrePaymentScenario applyPrePaymentScenario;
	@Use
	private ChangeTaxModeScenario changeTaxModeScenario;
	@Use
	private AddAgentToCheckScenario addAgentToCheckScenario;
	@Use
	private LegalEntitySelectionScenario legalEntitySelectionScenario;
	@Use
	private PurchaseActionsScenario purchaseActionsScenario;
	@Use
	private AdditionalRequisiteScenario additionalRequisiteScenario;

	@Override
	public void init() {
		// The base class initializes first, before this class adds its own beans and actions.
		super.init();

		VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, it -> ls = it);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tpi = it);

		applyPrePaymentAction = UIMapper.createKebabAction(V.L("Purchase.Prepayment"), applyPrePaymentScenario::run);
		// The prepayment action is created first because the settlement type action is built with
		// it.
		changeSettlementTypeAction = makeChangeSettlementTypeAction(changeSettlementTypeScenario, applyPrePaymentAction);

		changeTaxModeAction = UIMapper.createKebabAction(V.L("Settings.SaleRules.TaxMode"), this::onTaxModeEdit);

		additionalRequisiteAction = UIMapper.createKebabAction(
				V.L("Purchase.AddRequisite.Item"),
				() -> additionalRequisiteScenario.runWith(getCurrentCheck())
		);
		// Opens legal entity selection with the "defer" key, the same place name that `showMode`
		// uses.
		legalEntityAction = UIMapper.createKebabAction(
				V.L("Purchase.LegalEntity"),
				() -> legalEntitySelectionScenario.runWith("defer")
		);
		agentAction = UIMapper.createKebabAction(V.L("Purchase.Agent.Select"), addAgentToCheckScenario::run);
		manualActions = UIMapper.createKebabAction(
				V.L("Purchase.Discounts"),
				() -> purchaseActionsScenario.runWith(getCurrentCheck())
		);
		// Separator is shown only together with the discounts action
		MenuServerAction delimiter = new MenuServerAction();
		// The separator has no action of its own. Its visibility follows the discounts action.
		delimiter.visibleProperty().bind(manualActions.visibleProperty());

		// The list order is the order in which the items appear in the kebab menu.
		kebabActions = Arrays.asList(
				changeSettlementTypeAction,
				applyPrePaymentAction,
				changeTaxModeAction,
				legalEntityAction,
				agentAction,
				delimiter,
				manualActions,
				additionalRequisiteAction
		);

	}

	private void onTaxModeEdit() {
		// The tax mode changes only when the scenario returns a value. A cancelled selection
		// leaves everything unchanged.
		changeTaxModeScenario.run().ifPresent(this::changeTaxMode);
	}

	// Updates the default tax mode in the cash settings, the menu item's caption and the short
	// caption on the summary panel.
	private void changeTaxMode(TaxMode taxMode) {
		cashSettings.setDefaultTaxMode(taxMode);
		changeTaxModeAction.setForbiddenText(taxMode.getLabel());
		purchaseManager.getSummarizeEntity().setSelectedTaxModeCaption(taxMode.getShortLabel());
	}

	@Override
	public List<MenuServerAction> getKebabActions() {
		// Recomputed on every request so that settings changes show up. The item is visible only
		// when the tax mode is chosen before subtotal, the firmware supports several tax modes and
		// the printer reports more than one. It is enabled only for users with the tax system
		// change right.
		changeTaxModeAction
				.setForbiddenText(cashSettings.getDefaultTaxMode().getLabel())
				.setVisible(
						cashSettings.getTaxModeSelectType() == TaxModeSelectType.BEFORE_SUBTOTAL
								&& fiscalPrinter.getInfo().getFirmware().isManyTaxModes()
								&& fiscalPrinter.getInfo().getTaxModes().size() > 1
				)
				.setEnabled(userService.checkUserRight(VikiRight.TAX_SYSTEM_CHANGE))
		;
		return kebabActions;
	}

	@Override
	public void onActivateMode() {
		// A paid purchase is finalized before the check is read. If no check remains after that,
		// the mode goes back at once.
		finalizePaidPurchaseScenario.run();
		check = checkService.getCheck();

		if (check == null) {
			backToOldMode();
			return;
		}

		purchaseManager.updateSubtotal(UIMapper.toPurchaseSubtotal(check));
		purchaseManager.updatePositions(UIMapper.mapPurchaseToUIPositions(check, ls.getLoyTransactionEntity(check)));
		// Discounts count as calculated only when the tech-process state of the current purchase
		// is DISCOUNT.
		purchaseManager.setDiscountsCalculated(checkService.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
		purchaseManager.setCardExists(check.containsCard());
		// The legal entity label is shown only when the check carries an INN.
		purchaseManager.setLegalEntity(check.getLegalEntityInn() == null
				? null
				: check.getLegalEntityDescription());
		purchaseManager.setAdditionalRequisite(check.hasAdditionalRequisite()
				? V.L("Purchase.AddRequisite.Hint", check.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME), check.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE))
				: null);
		// A check with no matching agent in settings shows no agent name.
		Agent agent = agentSettings.getAgentById(check.getAgentId());

		purchaseManager.setPaymentAgent(agent == null
				? null
				: agent.getName());

		PurchaseCustomerEntity customer = check.getCustomer();
		// Customer data is pushed only when the check has a customer. Otherwise the screen's
		// customer field is not touched.
		if (customer != null) {
			purchaseManager.setCustomerAddress(customer.getInsertValue(), customer.isLoyal(), customer.getFormattedDiscount());
		}

		// Replaces the sale captions with defer captions. The delete button appears only for users
		// with the DEFER_DELETE right.
		purchaseManager.setEmptyTitle("")
				.setEmptyDescription("")
				.setPayButtonCaption(V.L("Purchase.Defer.SubtotalButton"))
				.setDeferButtonCaption(V.L("Purchase.Defer.DeferButton"))
				.setDeferDescription(getDeferDescription())
				.setSubtotalCaption(V.L("Purchase.Defer.TotalSum"))
				.setClearPurchaseCaption(V.L("Purchase.DoubtingButton.DeleteDefer"))
				.setConfirmClearPurchaseCaption(V.L("Purchase.DoubtingButton.ConfirmDeleteDefer"))
				.setClearButtonVisible(userService.checkUserRight(VikiRight.DEFER_DELETE))
				.setOpenTare(false)
				.setDefer(true)
		;
		catalogTileModel.useSummarizeModeProperty().set(cashSettings.isUseSummarizeCash());

		// If the catalog is in a sub-mode, it is closed through the base finish handler.
		if (catalogTileModel.isSubMode()) {
			super.onFinishEvent();
		}

		// Refreshes the state of the shared menu actions for the newly loaded check.
		updateCommonActions(changeSettlementTypeAction, applyPrePaymentAction, legalEntityAction, additionalRequisiteAction);
		updateAgentAction(agentAction);
		updatePurchaseDiscountAction(manualActions);

	}

	// With a linked sale purchase, the text shows that purchase's number and creation time as
	// day.month.year hours:minutes. Otherwise a generic defer label is used.
	private String getDeferDescription() {
		if (check != null && check.getSalePurchase() != null) {
			return V.L(
					"Purchase.Defer.ByShiftAndNumber",
					check.getSalePurchase().getNumber(),
					Pattern.DDMMYYYY_HHmm_dots_colon.formatter().format(check.getSalePurchase().getLocalDateTimeCreate())
			);
		}
		return V.L("Purchase.Defer");
	}

	@Override
	public void onResumeMode() {
		// On resume, it goes back if the check was removed while this mode was in the background.
		if (checkService.checkIsAbsent()) {
			backToOldMode();
		}
	}

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.BACKWARD;
	}

	@Override
	public void onFinishEvent() {
		// In a catalog sub-mode, finishing only leaves the sub-mode. Otherwise the current
		// purchase is cleared and the previous mode is restored.
		if (catalogTileModel.isSubMode()) {
			super.onFinishEvent();
		} else {
			clearPurchaseScenario.run();
			backToOldMode();
		}
	}

	@Override
	public void showMode() {
		placeManager.show("defer");
	}

	@Override
	public void onSubtotal() {
		// The subtotal may finish the check. When no check is left, control returns to the
		// previous mode.
		subtotalScenario.run();

		if (checkService.checkIsAbsent()) {
			backToOldMode();
		}
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		return headTools;
	}

	@Override
	public void afterClearPurchase() {
		deleteDefer();
		backToOldMode();
	}

	// Works on the sale purchase linked to the check cached at activation. The defer document is
	// printed only when the firmware supports defers, and the spinner is shown only in that case.
	// After that, the defer is deleted and documents and counters are sent to the hub.
	private void deleteDefer() {
		PurchaseEntity originalPurchase = check.getSalePurchase();
		if (fiscalPrinter.getInfo().getFirmware().isDeferSupported()) {
			dialogManager.showSpinner(V.L("Purchase.Defer.Delete", originalPurchase.getNumber()));
			tpi.printDeferCheck(originalPurchase, true, true);
		}

		checkService.deleteDefer(originalPurchase);
		hub.sendDocumentsAndCounters();

		dialogManager.hideSpinner();
	}

	private void backToOldMode() {
		// Marks the purchase complete on screen before activating the return mode.
		purchaseManager.doPurchaseComplete();
		getReturnMode().activate();
	}

	@Override
	public void onSelectPurchasePosition(long positionId) {
		// Any exception from position editing is wrapped and passed to the scenario's error
		// handler, so it does not propagate to the caller.
		try {
			editPosition.runWith(new EditPositionParams().setId(positionId));
		} catch (Exception e) {
			editPosition.onFinishWithError(ScenarioException.wrap(e));
		}

	}

	@Override
	public void onDocumentNumberBarcode(ModeScenario returnMode, DocumentNumber documentNumber) {
		// Document number barcodes are not processed in this mode. Only an error dialog is shown,
		// and its button does nothing.
		dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.Defer.FinishRefundMessage"), () -> {}));
	}

	@Override
	public void onDiscountCard(String cardNumber) {
		// Runs the discount scenario with `false` first, then attaches the card and marks on
		// screen that a card is present.
		calculateDiscounts.runWith(false);
		checkService.addCard(cardNumber, this::getBlankPurchase);
		purchaseManager.setCardExists(true);
	}

	@Override
	public VoidResultScenario<ProductHandler> getAddProductScenario() {
		return addProduct;
	}

	@Override
	public PurchaseEntity getCurrentCheck() {
		return checkService.getCheck();
	}

	@Override
	public void setReturnMode(ModeScenario returnMode) {
		this.returnMode = returnMode;
	}

	private ModeScenario getReturnMode() {
		return returnMode != null
			   ? returnMode
			   : saleMode;
	}

	@Override
	public void onCalculateDiscounts(Boolean calculateDiscounts) {
		this.calculateDiscounts.runWith(calculateDiscounts);
	}

	@Override
	protected PurchaseManager getPurchaseManager() {
		return purchaseManager;
	}

	@Override
	public DialogManager getDialogManager() {
		return dialogManager;
	}

	@Override
	public void onDefer() {
		// After the base defer handling, it goes back if the check no longer exists.
		super.onDefer();
		if (checkService.checkIsAbsent()) {
			backToOldMode();
		}
	}

	@Override
	public void onRawKey(Key key) {
		purchaseManager.applyRawKey(key);
	}

	@Override
	public void onCopy() {
		purchaseManager.copy();
	}

	@Override
	public void onPaste() {
		purchaseManager.paste();
	}

}
