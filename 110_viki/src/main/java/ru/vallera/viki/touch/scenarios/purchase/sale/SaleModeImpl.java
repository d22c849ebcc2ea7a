/*
 * Controls the sale screen of the purchase workflow. init builds the kebab-menu actions once.
 * onInitUI routes purchase-panel buttons to EventManager handlers. onActivateMode sets captions
 * and flags on purchaseManager. showMode and getKebabActions refresh which actions are visible or
 * enabled from the current check, cashSettings, egaisSettings and the fiscal printer. init must
 * run before showMode, getKebabActions or changeTaxMode, because those dereference action fields
 * that only init assigns.
 */
package ru.vallera.viki.touch.scenarios.purchase.sale;

import static ru.vallera.viki.core.base.ForbiddenState.*;
import static ru.vallera.viki.core.utils.UIMapper.createKebabAction;
import static ru.vallera.viki.gwt.entities.header.HeaderTools.DEFER;
import static ru.vallera.viki.gwt.entities.header.HeaderTools.SEARCH;
import static ru.vallera.viki.user.VikiRight.CLEAR_PURCHASE;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.TaxModeSelectType;
import ru.vallera.pos.key.Key;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.core.events.ReceiptBarcodeEventListener;
import ru.vallera.viki.core.scenarios.catalog.EditCatalogMode;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.scenarios.purchase.PurchaseActionsScenario;
import ru.vallera.viki.core.scenarios.purchase.PurchaseSearchScenario;
import ru.vallera.viki.core.scenarios.purchase.additional_requisite.AdditionalRequisiteScenario;
import ru.vallera.viki.core.scenarios.purchase.agent.AddAgentToCheckScenario;
import ru.vallera.viki.core.scenarios.purchase.defer.DeferParams;
import ru.vallera.viki.core.scenarios.purchase.defer.MakeDeferScenario;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.LegalEntitySelectionScenario;
import ru.vallera.viki.core.scenarios.purchase.openTare.OpenTareMode;
import ru.vallera.viki.core.scenarios.purchase.payments.FinalizePaidPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductOnSaleScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ApplyPrePaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ChangeSettlementTypeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionParams;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionScenario;
import ru.vallera.viki.core.scenarios.purchase.sale.SaleMode;
import ru.vallera.viki.core.scenarios.reports.ExcelExportProductsScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.ChangeTaxModeScenario;
import ru.vallera.viki.core.scenarios.shifts.PrintCopiesScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.vallera.viki.touch.scenarios.purchase.BasePurchaseMode;
import ru.vallera.viki.user.VikiRight;

@ForbiddenStates({
	OPERATION_LOCKED, CYNELIN_START_KEY_INACTIVE, CYNELIN_START_KEY_EXPIRED, REFUND_PURCHASE_EXISTS,
	REFUND_BY_CHECK_EXISTS, TARE_OPENING_PURCHASE_EXISTS, CHECK_FOR_DEFERRED_EXISTS, FN_NOT_REGISTERED,
	ARCHIVE_FN_CLOSED, SHIFT_IS_OVER, SHIFT_IS_CLOSED, FISCAL_PRINTER_NOT_AVAILABLE, NEED_CLOSE_SHIFT_TO_SYNC_TIME,
	NEED_RESTART_TO_SET_TIME
})
public class SaleModeImpl extends BasePurchaseMode implements SaleMode, ReceiptBarcodeEventListener {

	// Each action kept as a field is refreshed after init by showMode, getKebabActions or
	// changeTaxMode. Actions that are never refreshed stay local to init.
	private MenuServerAction openTareAction;
	private MenuServerAction changeSettlementTypeAction;
	private MenuServerAction applyPrePaymentAction;
	private MenuServerAction changeTaxModeAction;
	private MenuServerAction legalEntityAction;
	private MenuServerAction agentAction;
	private MenuServerAction manualDiscountsActions;
	private MenuServerAction additionalRequisiteAction;
	// Built with Arrays.asList, so the list has a fixed size and add or remove throws
	// UnsupportedOperationException. Its element order is the order returned to the menu.
	private List<MenuServerAction> kebabActions;
	// Returned as is by getHeaderTools when deferral is enabled.
	private final List<HeaderTools> headTools = Arrays.asList(DEFER, SEARCH);

	// Nothing in this class assigns these injected fields. They must already be set when init and
	// onActivateMode run.
	@UI private CommonPurchasePlaceManager placeManager;
	@UI private PurchaseManager purchaseManager;
	@UI private DialogManager dialogManager;

	@Use private AddProductOnSaleScenario addProduct;
	@Use private EditPositionScenario editPosition;
	@Use private EditCatalogMode editCatalogMode;
	@Use private FinalizePaidPurchaseScenario finalizePaidPurchaseScenario;
	@Use private OpenTareMode openTareMode;
	@Use private ExcelExportProductsScenario excelExportProducts;
	@Use private PrintCopiesScenario printCopies;
	@Use private ChangeSettlementTypeScenario changeSettlementTypeScenario;
	@Use private ApplyPrePaymentScenario applyPrePaymentScenario;
	@Use private CalculateDiscountsScenario calculateDiscounts;
	@Use private PurchaseSearchScenario purchaseSearchScenario;
	@Use private MakeDeferScenario makeDeferScenario;
	@Use private ChangeTaxModeScenario changeTaxModeScenario;
	@Use private AddAgentToCheckScenario addAgentToCheckScenario;
	@Use private PurchaseActionsScenario purchaseActionsScenario;
	@Use private LegalEntitySelectionScenario legalEntitySelectionScenario;
	@Use private AdditionalRequisiteScenario additionalRequisiteScenario;

	@Override
	public void init() {
		super.init();
		// A bound method reference such as openTareMode::activate reads its receiver immediately,
		// so a null scenario fails here in init. The lambdas used below read their fields only
		// when the action is clicked.
		openTareAction = createKebabAction(V.L("Purchase.OpenTare"), openTareMode::activate);
		MenuServerAction printCopiesAction = createKebabAction(V.L("Shifts.PrintCopy"), () -> printCopies.runWith(Boolean.TRUE));
		applyPrePaymentAction = createKebabAction(V.L("Purchase.Prepayment"), applyPrePaymentScenario::run);
		// applyPrePaymentAction is passed as an argument, so it must be created on the line above;
		// otherwise null would be passed.
		changeSettlementTypeAction = makeChangeSettlementTypeAction(changeSettlementTypeScenario, applyPrePaymentAction);
		changeTaxModeAction = UIMapper.createKebabAction(V.L("Settings.SaleRules.TaxMode"), this::onTaxModeEdit);
		legalEntityAction = createKebabAction(V.L("Purchase.LegalEntity"), ()-> legalEntitySelectionScenario.runWith("sale"));
		agentAction = createKebabAction(V.L("Purchase.Agent.Select"), addAgentToCheckScenario::run);
		// getCurrentCheck is called at click time, so the scenario gets whatever check is open
		// then, which may be null.
		additionalRequisiteAction = UIMapper.createKebabAction(V.L("Purchase.AddRequisite.Item"), ()-> additionalRequisiteScenario.runWith(getCurrentCheck()));
		manualDiscountsActions = UIMapper.createKebabAction(V.L("Purchase.Discounts"),
														   ()-> purchaseActionsScenario.runWith(getCurrentCheck()));
		// Separator entry whose visibility is bound to the discounts action, so it appears and
		// disappears together with that entry.
		MenuServerAction delimiter = new MenuServerAction();
		delimiter.visibleProperty().bind(
				manualDiscountsActions.visibleProperty()
		);
		kebabActions = Arrays.asList(
				createKebabAction(V.L("Export.Products"), excelExportProducts::run),
				openTareAction,
				printCopiesAction,
				changeSettlementTypeAction,
				applyPrePaymentAction,
				changeTaxModeAction,
				legalEntityAction,
				agentAction,
				delimiter,
				manualDiscountsActions,
				additionalRequisiteAction
		);
	}
	
	private void onTaxModeEdit() {
		// An empty Optional from the scenario leaves the tax mode and all captions unchanged.
		changeTaxModeScenario.run().ifPresent(this::changeTaxMode);
	}
	
	// Keeps three places in step: the default tax mode in cashSettings, the menu entry's text and
	// the summary caption's short label.
	private void changeTaxMode(TaxMode taxMode) {
		cashSettings.setDefaultTaxMode(taxMode);
		changeTaxModeAction.setForbiddenText(taxMode.getLabel());
		purchaseManager.getSummarizeEntity().setSelectedTaxModeCaption(taxMode.getShortLabel());
	}

	/**
	 * Инициализация слушателей активных элементов, активируемых пользователем в GUI.
	 * @param manager ссылка на менеджер
	 */
	@Override
	public void onInitUI(GwtUIManager manager) {
		// Each on* call returns the manager, so all five handlers are registered in one chain.
		purchaseManager
			.onSubtotal(EventManager::onSubtotal)
			.onDefer(EventManager::onDefer)
			.onAddCustomer(EventManager::onAddCustomer)
			.onActivateCard(EventManager::onActivateCard)
			.onClear(EventManager::onClearPurchase);
	}

	@Override
	public void onActivateMode() {
		super.onActivateMode();

		// Runs on every activation, before the customer display is notified or any captions are
		// set.
		finalizePaidPurchaseScenario.run();

		// The customer display is optional. It is notified only when a check already exists.
		if (customerDisplay != null && checkService.checkIsPresent()) {
			customerDisplay.eventPurchaseStart(checkService.getCheck());
		}

		purchaseManager
			.setEmptyTitle(V.L("Purchase.PurchaseIsEmpty"))
			.setEmptyDescription("")
			.setPayButtonCaption(V.L("Purchase.ToPay"))
			.setDeferButtonCaption(V.L("Purchase.DeferButton"))
			.setSubtotalCaption(V.L("Purchase.TotalSum"))
			.setEmptyImage("emptyPurchase")
			.setOpenTare(false)
			.setDefer(cashSettings.isUseDefer())
			.setClearButtonVisible(userService.checkUserRight(CLEAR_PURCHASE));
		// Copies the summarize-cash setting into the catalog tile model on every activation, so
		// settings changed since the last activation take effect.
		catalogTileModel.useSummarizeModeProperty().set(cashSettings.isUseSummarizeCash());
	}

	@Override
	public void showMode() {
		placeManager.show("sale");
		// The entry is visible whenever tare opening is enabled, but enabled only while no check
		// is open. With an open check it is shown but disabled.
		openTareAction.setVisible(egaisSettings.isUseTareOpening());
		PurchaseEntity check = checkService.getCheck();
		openTareAction.enabledProperty().set(egaisSettings.isUseTareOpening() && check == null);
		updateCommonActions(changeSettlementTypeAction, applyPrePaymentAction, legalEntityAction,
				additionalRequisiteAction);
		updateAgentAction(agentAction);
		updatePurchaseDiscountAction(manualDiscountsActions);

	}

	@Override
	public void onSelectPurchasePosition(long positionId) {
		// Any exception from editing is wrapped and handed to the scenario's error handler instead
		// of reaching the caller.
		try {
			editPosition.runWith(new EditPositionParams().setId(positionId)); 
		} catch (Exception e) {
			editPosition.onFinishWithError(ScenarioException.wrap(e));
		}
	}

	@Override
	public VoidResultScenario<ProductHandler> getAddProductScenario() {
		return addProduct;
	}

	@Override
	public void onDiscountCard(String cardNumber) {
		// Runs the discount calculation with FALSE before the card is added to the check.
		calculateDiscounts.runWith(Boolean.FALSE);
		// getBlankPurchase is passed as a supplier that yields a new inflow purchase.
		checkService.addCard(cardNumber, this::getBlankPurchase);
		// The card flag is set to true whenever addCard returns without throwing.
		purchaseManager.setCardExists(true);
	}

	@Override
	public void onCatalogEditModeActivated() {
		editCatalogMode.activate();
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		// For example, with deferral on this returns [DEFER, SEARCH]; with it off it returns an
		// immutable single-element list holding only SEARCH.
		return cashSettings.isUseDefer() ? headTools : Collections.singletonList(SEARCH);
	}

	@Override
	public List<MenuServerAction> getKebabActions() {
		// Recomputed on each call. The entry is visible only if the tax mode is chosen
		// BEFORE_SUBTOTAL, the firmware supports many tax modes and the printer reports more than
		// one. A printer reporting exactly one mode hides the entry even when the other two
		// conditions hold. The enabled state follows the TAX_SYSTEM_CHANGE right.
		changeTaxModeAction
				.setForbiddenText(cashSettings.getDefaultTaxMode().getLabel())
				.setVisible(cashSettings.getTaxModeSelectType() == TaxModeSelectType.BEFORE_SUBTOTAL
						&& fiscalPrinter.getInfo().getFirmware().isManyTaxModes()
						&& fiscalPrinter.getInfo().getTaxModes().size() > 1)
				.setEnabled(userService.checkUserRight(VikiRight.TAX_SYSTEM_CHANGE));
		return kebabActions;
	}

	@Override
	public PurchaseEntity getBlankPurchase() {
		// Returns a new inflow purchase on each call rather than a shared instance.
		return PurchaseEntity.inflow();
	}

	@Override
	public void onCalculateDiscounts(Boolean calculateDiscounts) {
		// The parameter shadows the field of the same name, so the field must be reached through
		// this.
		this.calculateDiscounts.runWith(calculateDiscounts);
	}

	@Override
	public void onDeferSearch() {
		// If the search returns no purchase, nothing is deferred. Otherwise the found purchase and
		// this mode go into DeferParams.
		purchaseSearchScenario.run().ifPresent(p-> makeDeferScenario.runWith(new DeferParams(this, p)));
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
	public PurchaseEntity getCurrentCheck() {
		// May return null when no check is open, as the null test in showMode expects.
		return checkService.getCheck();
	}

	@Override
	public void onRawKey(Key key) {
		// Hands the raw key straight to the purchase panel without filtering it.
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
