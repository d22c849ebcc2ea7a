/*
 * Connects purchase-screen logic to a client event source. Callers register handlers through
 * fluent setters, and the client fires them through the do* methods, each of which does nothing
 * when no handler is set. Display state lives in the PurchaseInitEntity stored by init, so init
 * must run before any setter, updateSubtotal or doPurchaseComplete, all of which dereference it.
 * Position changes and purchase lifecycle events go to the event source from getEventSourceSync.
 * Raw keys go either to the subtotal handler or to the stored SummarizeEntity, depending on the
 * flag set by setSummarizeShown.
 */
package ru.vallera.viki.gwt.ui;

import java.util.List;
import java.util.function.Consumer;

import ru.vallera.pos.key.Key;
import ru.vallera.utils.PhoneUtils;
import ru.vallera.viki.gwt.core.client.dto.Position;
import ru.vallera.viki.gwt.core.client.dto.PurchaseTotals;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.eventsources.PurchaseEventSource;
import ru.vallera.viki.gwt.core.client.tasks.SummarizeTask;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.purchase.PurchaseInitEntity;
import ru.vallera.viki.gwt.entities.purchase.PurchaseSubtotalItem;
import ru.vallera.viki.gwt.entities.settings.CheckboxSettingsItem;
import ru.vallera.viki.gwt.entities.summarize.SummarizeEntity;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.sale.Purchase;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;

class PurchaseImpl extends HasEventSourceClientImpl<PurchaseEventSource> implements Purchase {

	private Runnable onSubtotal;
	private Runnable onDefer;
	private Runnable onAddCustomer;
	private Runnable onActivateCard;
	private Runnable onClearPurchase;
    private Consumer<Long> onSelectPosition;

	/**
	 * Both flags are cleared by init and by doPurchaseComplete, so a confirmation holds only until
	 * the next purchase starts or ends.
	 */
	private boolean ageConfirmed;
	private boolean tax20Confirmed;

	private PurchaseInitEntity initData;
	private SummarizeEntity summarizeEntity;

	/**
	 * Set only by setSummarizeShown; applyRawKey reads it first, so summarizeEntity is touched
	 * only while it is true.
	 */
	private boolean isSummarizeTab;

	/**
	 * Returns this so handler registrations can be chained; a later call replaces the earlier
	 * handler.
	 */
	@Override
	public PurchaseManager onSubtotal(Runnable onSubtotal) {
		this.onSubtotal = onSubtotal;
		return this;
	}

	@Override
	public PurchaseManager onDefer(Runnable onDefer) {
		this.onDefer = onDefer;
		return this;
	}

	@Override
	public PurchaseManager onAddCustomer(Runnable onAddCustomer) {
		this.onAddCustomer = onAddCustomer;
		return this;
	}

	@Override
	public PurchaseManager onActivateCard(Runnable onActivateCard) {
		this.onActivateCard = onActivateCard;
		return this;
	}

	@Override
	public PurchaseManager onClear(Runnable onClearPurchase) {
		this.onClearPurchase = onClearPurchase;
		return this;
	}

    @Override
    public PurchaseImpl setOnSelectPosition(Consumer<Long> onSelectPosition) {
        this.onSelectPosition = onSelectPosition;
        return this;
    }

	@Override
	public void insert(Position position, boolean moveToEnd) {
		getEventSourceSync().doInsertPosition(position, moveToEnd);
	}

	/**
	 * Removes the position, then refreshes the totals rows from the supplied subtotal, which must
	 * be non-null because updateSubtotal reads its getters.
	 */
	@Override
	public void delete(Long id, PurchaseTotals subtotal) {
		getEventSourceSync().doDeletePosition(id);
		updateSubtotal(subtotal);
	}

	/**
	 * Stores the entity that every other setter writes into, sends its task to the client and
	 * clears both confirmation flags for the new purchase.
	 */
	@Override
	public void init(PurchaseInitEntity initData) {
		this.initData = initData;
		getEventSourceSync().doInitPurchase(initData.getTask());
		ageConfirmed = false;
		tax20Confirmed = false;
	}

	/**
	 * Returns the shared display state to empty: customer, card and actions are cleared, the
	 * summarize entity is re-initialized if one is set, both discount rows are hidden with sums of
	 * zero and the total is zeroed. The event source is told of completion only after this reset.
	 */
	@Override
	public void doPurchaseComplete() {
		ageConfirmed = false;
		tax20Confirmed = false;

		setCustomerAddress(null, false, null);
		setCardExists(false);
		setPurchaseActions(null);

		if (summarizeEntity != null) {
			summarizeEntity.init();
		}

		initData.getCalculateDiscountsAction().set(false);

		PurchaseSubtotalItem action = initData.getWithoutDiscountSum();
		action.setVisible(false);
		action.setSum(0L);

		PurchaseSubtotalItem action2 = initData.getDiscountSum();
		action2.setVisible(false);
		action2.setSum(0L);

		initData.getTotalItem().setSum(0L);
		setLegalEntity(null);
		setAdditionalRequisite(null);
		setPaymentAgent(null);
		getEventSourceSync().doPurchaseComplete();
	}

	@Override
	public boolean isAgeConfirmed() {
		return ageConfirmed;
	}

	@Override
	public void setAgeConfirmed(boolean ageConfirmed) {
		this.ageConfirmed = ageConfirmed;
	}

	@Override
	public PurchaseManager setEmptyImage(String image) {
		initData.getEmptyImage().set(image);
		return this;
	}

	@Override
	public PurchaseManager setEmptyDescription(String value) {
		initData.getEmptyDescription().set(value);
		return this;
	}

	@Override
	public PurchaseManager setSubtotalCaption(String value) {
		initData.getSubtotalItem().setCaption(value);
		return this;
	}

	@Override
	public PurchaseManager setPayButtonCaption(String value) {
		initData.getPayButtonCaption().set(value);
		return this;
	}

	@Override
	public PurchaseManager setDeferButtonCaption(String value) {
		initData.getDeferButtonCaption().set(value);
		return this;
	}

	@Override
	public PurchaseManager setDeferDescription(String value) {
		initData.getDeferDescription().set(value);
		return this;
	}

	@Override
	public PurchaseManager setClearPurchaseCaption(String value) {
		initData.getClearPurchaseCaption().set(value);
		return this;
	}

	@Override
	public PurchaseManager setConfirmClearPurchaseCaption(String value) {
		initData.getConfirmClearButton().set(value);
		return this;
	}

	@Override
	public PurchaseManager setClearButtonVisible(boolean value) {
		initData.getClearButtonVisible().set(value);
		return this;
	}

	@Override
	public PurchaseManager setCardExists(boolean value) {
		initData.getHasCard().set(value);
		return this;
	}

	@Override
	public PurchaseManager setPurchaseActions(String value) {
		initData.getHasPurchaseActions().set(value);
		return this;
	}

	/**
	 * An open tare hides both the add-customer and activate-card items; passing false shows them
	 * again.
	 */
	@Override
	public PurchaseManager setOpenTare(boolean value) {
		initData.getAddCustomerItem().setVisible(!value);
		initData.getActivateCardItem().setVisible(!value);
		return this;
	}

	@Override
	public PurchaseManager setDefer(boolean value) {
		initData.getDeferProperty().set(value);
		return this;
	}

	/**
	 * The icon changes only for a non-null address, with the heart skin for a loyal customer. A
	 * null address leaves the previous icon in place but still rewrites the address and discount.
	 */
	@Override
	public void setCustomerAddress(String address, boolean isLoyal, String discount) {
		if (address != null) {
			initData.getAddCustomerItem().setIconSkin(isLoyal ? UISkins.CUSTOMER_HEART : UISkins.CUSTOMER_ADDED);
		}

		initData.getAddCustomerItem().setAddress(PhoneUtils.formatPhone(address)).setDiscount(discount);
	}

	/**
	 * The client is notified first, then the checkbox title and the total caption are both
	 * switched to match the calculated flag.
	 */
	@Override
	public void setDiscountsCalculated(boolean calculated) {
		CheckboxSettingsItem action = initData.getCalculateDiscountsAction();
		action.notifyClient(calculated);
		action.setTitle(calculated ? V.L("Purchase.HideDiscount") : V.L("Purchase.ShowDiscount"));
		initData.getTotalItem().setCaption(calculated ? V.L("Purchase.TotalWithDiscount") : V.L("Purchase.TotalWithoutDiscount"));
	}

	/**
	 * Each optional row is shown only when its value is present, and a hidden row keeps its old
	 * sum. The settlement row takes its visibility and caption from the settlement type, but its
	 * sum from getSettlement.
	 */
	@Override
	public void updateSubtotal(PurchaseTotals purchase) {
		PurchaseSubtotalItem total = initData.getTotalItem();
		total.setSum(purchase.getTotal());

		PurchaseSubtotalItem subtotal = initData.getSubtotalItem();
		if (purchase.getSum() != null) {
			subtotal.setSum(purchase.getSum());
			subtotal.setVisible(true);
		} else {
			subtotal.setVisible(false);
		}

		PurchaseSubtotalItem prepayment = initData.getAppliedPrepaymentSumItem();
		if (purchase.getPrepayment() != null) {
			prepayment.setSum(purchase.getPrepayment());
			prepayment.setVisible(true);
		} else {
			prepayment.setVisible(false);
		}

		PurchaseSubtotalItem settlement = initData.getSettlementTypeItem();
		if (purchase.getSettlementType() != null) {
			settlement.setSum(purchase.getSettlement());
			settlement.setVisible(true);
			settlement.setCaption(purchase.getSettlementType());
		} else {
			settlement.setVisible(false);
		}

		PurchaseSubtotalItem discount = initData.getDiscountSum();
		PurchaseSubtotalItem withoutDiscount = initData.getWithoutDiscountSum();
		// A null or zero discount hides both discount rows. For example, a discount of 150 shows
		// 150 in the discount row and shows the sum without discount in the row beside it.
		if (purchase.getDiscount() == null || purchase.getDiscount() == 0) {
			discount.setVisible(false);
			withoutDiscount.setVisible(false);
		} else {
			discount.setSum(purchase.getDiscount());
			discount.setVisible(true);
			withoutDiscount.setSum(purchase.getSumWithoutDiscount());
			withoutDiscount.setVisible(true);
		}
	}

	@Override
	public void updatePositions(List<Position> positions) {
		getEventSourceSync().doUpdatePositions(positions);
	}

	/**
	 * Enter runs the subtotal handler unless the summarize tab is shown and its to-check action is
	 * enabled. On that tab, multiply executes the multiply action and any other key goes to the
	 * summarize entity. Off that tab, keys other than Enter are ignored. For example, Enter on the
	 * summarize tab with to-check enabled fails the first test and goes to
	 * summarizeEntity.applyRawKey.
	 */
	@Override
	public void applyRawKey(Key key) {
		if (key.isEnter() && (!isSummarizeTab || !summarizeEntity.getToCheckAction().isEnabled())) {
			doSubtotal();
		} else if (isSummarizeTab) {
			if (key.isMultiply()) {
				summarizeEntity.getMultiplyAction().execute();
			} else {
				summarizeEntity.applyRawKey(key);
			}
		}
	}

	/**
	 * Copy and paste delegate to the summarize entity, so setSummarizeEntity must have been called
	 * first.
	 */
	@Override
	public void copy() {
		summarizeEntity.copy();
	}

	@Override
	public void paste() {
		summarizeEntity.paste();
	}

	@Override
	public PurchaseManager setEmptyTitle(String title) {
		initData.getEmptyTitle().set(title);
		return this;
	}

	public void doSubtotal() {
		if(onSubtotal != null) {
			onSubtotal.run();
		}
	}

	public void doDefer() {
		if(onDefer != null) {
			onDefer.run();
		}
	}

	public void doAddCustomer() {
		if(onAddCustomer != null) {
			onAddCustomer.run();
		}
	}

	public void doActivateCard() {
		if(onActivateCard != null) {
			onActivateCard.run();
		}
	}

	public void doClearPurchase() {
		if(onClearPurchase != null) {
			onClearPurchase.run();
		}
	}

    public void doSelectPosition(Long positionId) {
        if (onSelectPosition != null) {
            onSelectPosition.accept(positionId);
        }
    }

	public SummarizeTask getSummarizeTask() {
		return summarizeEntity.getTask();
	}

	/**
	 * These three forward client keyboard input, addressed by entity id, to the static Entity
	 * dispatch.
	 */
	public void onSendKeyEvent(int entityId, char key) {
		Entity.onSendKeyEvent(entityId, key);
	}

	public void onBackspaceEvent(int entityId) {
		Entity.onSendBackspace(entityId);
	}

	public void onDelimiterEvent(int entityId, String delimiter) {
		Entity.onDelimiterEvent(entityId, delimiter);
	}

	public void setSummarizeShown(boolean isSummarizeTab) {
		this.isSummarizeTab = isSummarizeTab;
	}

	@Override
	public void setSummarizeEntity(SummarizeEntity summarizeEntity) {
		this.summarizeEntity = summarizeEntity;
	}

	@Override
	public SummarizeEntity getSummarizeEntity() {
		return this.summarizeEntity;
	}

	@Override
	public boolean isTax20Confirmed() {
		return this.tax20Confirmed;
	}

	@Override
	public void setTax20Confirmed(boolean tax20Confirmed) {
		this.tax20Confirmed = tax20Confirmed;
	}

	/**
	 * These three store their values on initData; doPurchaseComplete clears all three by passing
	 * null.
	 */
	@Override
	public void setLegalEntity(String legalEntityDescription) {
		this.initData.setLegalEntity(legalEntityDescription);
	}

	@Override
	public void setAdditionalRequisite(String additionalRequisite) {
		this.initData.setAdditionalRequisite(additionalRequisite);
	}

	@Override
	public void setPaymentAgent(String agentName) {
		this.initData.setPaymentAgent(agentName);
	}

}
