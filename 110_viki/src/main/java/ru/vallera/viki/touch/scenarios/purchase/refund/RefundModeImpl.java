/*
 * Runs the cashier's refund mode. On init it builds the kebab menu, binding each action to a
 * scenario: refund by check, prepayment, settlement type, tax mode, legal entity, agent, discounts
 * and additional requisites. When the mode is activated it finalizes any paid purchase, tells the
 * customer display about an open check and switches the purchase screen to refund captions.
 * showMode then opens the refund place and refreshes which actions are enabled. Refund by check
 * chains the search-parameters dialog, the document search and the refund scenario, while other
 * callbacks forward to the shared purchase manager or to scenarios.
 */
package ru.vallera.viki.touch.scenarios.purchase.refund;

import static ru.vallera.viki.core.base.ForbiddenState.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.TaxModeSelectType;
import ru.vallera.pos.key.Key;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.core.scenarios.documents.PrintDetailParams;
import ru.vallera.viki.core.scenarios.documents.SearchDocumentByNumberScenario;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.scenarios.purchase.PurchaseActionsScenario;
import ru.vallera.viki.core.scenarios.purchase.additional_requisite.AdditionalRequisiteScenario;
import ru.vallera.viki.core.scenarios.purchase.agent.AddAgentToCheckScenario;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.LegalEntitySelectionScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.FinalizePaidPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductOnRefundScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ApplyPrePaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ChangeSettlementTypeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionParams;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.MakeRefundScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundMode;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchParameters;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchResult;
import ru.vallera.viki.core.scenarios.settings.sale_rules.ChangeTaxModeScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.vallera.viki.touch.scenarios.purchase.BasePurchaseMode;
import ru.vallera.viki.user.VikiRight;

/**
 * Режим возврата продаж
 */
@ForbiddenStates({
	OPERATION_LOCKED,
	CYNELIN_START_KEY_INACTIVE,
	CYNELIN_START_KEY_EXPIRED,
	SALE_PURCHASE_EXISTS,
	TARE_OPENING_PURCHASE_EXISTS,
	REFUND_BY_CHECK_EXISTS,
	CHECK_FOR_DEFERRED_EXISTS,
	FN_NOT_REGISTERED,
	ARCHIVE_FN_CLOSED,
	SHIFT_IS_OVER,
	SHIFT_IS_CLOSED,
	FISCAL_PRINTER_NOT_AVAILABLE,
	NEED_CLOSE_SHIFT_TO_SYNC_TIME,
	NEED_RESTART_TO_SET_TIME
})
public class RefundModeImpl extends BasePurchaseMode implements RefundMode {
	
	// Built once in init and returned by getKebabActions; showMode and getKebabActions later
	// change the state of these same action objects rather than rebuilding the list.
	private List<MenuServerAction> kebabActions;
	private MenuServerAction refundByCheck, changeSettlementTypeAction, applyPrePaymentAction, changeTaxModeAction, legalEntityAction, agentAction, manualActions, additionalRequisiteAction;

	@UI private CommonPurchasePlaceManager placeManager;
	@UI private PurchaseManager purchaseManager;
	@UI private DialogManager dialogManager;

	@Use private AddProductOnRefundScenario addProduct;
	@Use private FinalizePaidPurchaseScenario finalizePaidPurchaseScenario;
	@Use private EditPositionScenario editPosition;
	@Use private ChangeSettlementTypeScenario changeSettlementTypeScenario;
	@Use private ApplyPrePaymentScenario applyPrePaymentScenario;
	@Use private RefundSearchParameters inputSearchParameters;
	@Use private SearchDocumentByNumberScenario search;
	@Use private MakeRefundScenario makeRefundScenario;
	@Use private CalculateDiscountsScenario calculateDiscounts;
	@Use private ChangeTaxModeScenario changeTaxModeScenario;
	@Use private AddAgentToCheckScenario addAgentToCheckScenario;
	@Use private LegalEntitySelectionScenario legalEntitySelectionScenario;
	@Use private PurchaseActionsScenario purchaseActionsScenario;
	@Use private AdditionalRequisiteScenario additionalRequisiteScenario;

	@Override
	public void init() {
		super.init();
		refundByCheck = UIMapper.createKebabAction(V.L("Purchase.RefundByCheck"), this::searchCheck);
		applyPrePaymentAction = UIMapper.createKebabAction(V.L("Purchase.Prepayment"), applyPrePaymentScenario::run);
		// The settlement-type action is built by the base-class helper and receives the prepayment
		// action, so applyPrePaymentAction must be created before this line.
		changeSettlementTypeAction = makeChangeSettlementTypeAction(changeSettlementTypeScenario, applyPrePaymentAction);
		changeTaxModeAction = UIMapper.createKebabAction(V.L("Settings.SaleRules.TaxMode"), this::onTaxModeEdit);
		// The lambda fetches the current check when the action is clicked, not during init, so it
		// sees whichever check is open at that moment.
		additionalRequisiteAction = UIMapper.createKebabAction(V.L("Purchase.AddRequisite.Item"), () -> additionalRequisiteScenario.runWith(getCurrentCheck()));
		// The legal entity scenario gets the mode key "refund", the same key that showMode passes
		// to placeManager.show.
		legalEntityAction = UIMapper.createKebabAction(V.L("Purchase.LegalEntity"), () -> legalEntitySelectionScenario.runWith("refund"));
		agentAction = UIMapper.createKebabAction(V.L("Purchase.Agent.Select"), addAgentToCheckScenario::run);
		manualActions = UIMapper.createKebabAction(V.L("Purchase.Discounts"), () -> purchaseActionsScenario.runWith(getCurrentCheck()));
		// The delimiter has no label or callback. Its visibility is bound to the discounts action,
		// so the separator disappears whenever that action is hidden and no stray divider is left.
		MenuServerAction delimiter = new MenuServerAction();
		delimiter.visibleProperty().bind(manualActions.visibleProperty());
		// Arrays.asList gives a fixed-size list, so callers can change the actions' state but
		// cannot add or remove entries.
		kebabActions = Arrays.asList(
			refundByCheck,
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
		// The tax mode dialog may return nothing. Only a chosen mode updates the stored default,
		// the action's caption and the summary caption.
		changeTaxModeScenario.run().ifPresent(this::changeTaxMode);
	}

	private void changeTaxMode(TaxMode taxMode) {
		cashSettings.setDefaultTaxMode(taxMode);
		// The chosen mode's label becomes the action's forbidden text, matching what
		// getKebabActions sets from the stored default.
		changeTaxModeAction.setForbiddenText(taxMode.getLabel());
		purchaseManager.getSummarizeEntity().setSelectedTaxModeCaption(taxMode.getShortLabel());
	}

	private void searchCheck() {
		// If the search dialog is cancelled it returns an empty result, which ends the flow with
		// no document search.
		inputSearchParameters.run().ifPresent(this::doRefund);
	}

	private void doRefund(RefundSearchResult searchResult) {
		// The refund scenario runs only if the search finds a purchase. It receives this mode, the
		// found purchase, the document number from the search result and an empty list.
		search.runWith(searchResult).ifPresent(purchase -> makeRefundScenario.executeWith(new PrintDetailParams(this, purchase, searchResult.getDocumentNumber(), Collections.emptyList())));
	}

	@Override
	public void afterClearPurchase() {
		updateHead();
	}

	@Override
	public void onActivateMode() {
		super.onActivateMode();
		// Any already-paid purchase is finalized before the screen is reconfigured for refunds.
		finalizePaidPurchaseScenario.run();
		// The customer display is optional. It is notified only when it exists and a check is
		// already open.
		if (customerDisplay != null) {
			if (checkService.checkIsPresent()) {
				customerDisplay.eventPurchaseStart(checkService.getCheck());
			}
		}
		// Switches the shared purchase screen to refund wording and turns off the open-tare and
		// defer options.
		purchaseManager
		.setEmptyTitle(V.L("Purchase.Refund.ScanProductToRefund"))
		.setEmptyDescription("")
		.setPayButtonCaption(V.L("Purchase.Refund.SubtotalButton"))
		.setSubtotalCaption(V.L("Purchase.Refund.TotalSum"))
		.setEmptyImage("products")
		.setOpenTare(false)
		.setDefer(false);
		catalogTileModel.useSummarizeModeProperty().set(cashSettings.isUseSummarizeCash());
	}

	@Override
	public List<MenuServerAction> getKebabActions() {
		// Recomputed on every request so it reflects current settings and printer info. The tax
		// mode action is visible only when the select type is BEFORE_SUBTOTAL, the firmware
		// supports many tax modes and the printer reports more than one mode. It is enabled only
		// for users with the TAX_SYSTEM_CHANGE right.
		changeTaxModeAction.setForbiddenText(cashSettings.getDefaultTaxMode().getLabel())
			.setVisible(cashSettings.getTaxModeSelectType() == TaxModeSelectType.BEFORE_SUBTOTAL
				&& fiscalPrinter.getInfo().getFirmware().isManyTaxModes()
				&& fiscalPrinter.getInfo().getTaxModes().size() > 1)
			.setEnabled(userService.checkUserRight(VikiRight.TAX_SYSTEM_CHANGE));
		return kebabActions;
	}

	@Override
	public void showMode() {
		placeManager.show("refund");
		// Refund by check is enabled only while no check is open, so a document-based refund is
		// never started on top of an existing check.
		refundByCheck.enabledProperty().set(checkService.checkIsAbsent());
		updateCommonActions(changeSettlementTypeAction, applyPrePaymentAction, legalEntityAction, additionalRequisiteAction);
		updateAgentAction(agentAction);
		updatePurchaseDiscountAction(manualActions);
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
	public void onSelectPurchasePosition(long positionId) {
		try {
			editPosition.runWith(new EditPositionParams().setId(positionId));
		} catch (Exception e) {
			// A failure while editing a position is wrapped and passed to the edit scenario's
			// error handler instead of propagating to the caller.
			editPosition.onFinishWithError(ScenarioException.wrap(e));
		}
	}

	@Override
	public PurchaseEntity getBlankPurchase() {
		PurchaseEntity result = new PurchaseEntity();
		// Blank purchases carry the refund flag, so any check this mode creates through the
		// supplier, for example in addCard, is a refund check.
		result.setRefund(true);
		return result;
	}

	@Override
	public void onDiscountCard(String cardNumber) {
		// Discounts are recalculated with false before the card is attached. getBlankPurchase is
		// passed as a supplier so that any check created for the card is a refund check.
		calculateDiscounts.runWith(false);
		checkService.addCard(cardNumber, this::getBlankPurchase);
		purchaseManager.setCardExists(true);
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		return Collections.singletonList(HeaderTools.SEARCH);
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
