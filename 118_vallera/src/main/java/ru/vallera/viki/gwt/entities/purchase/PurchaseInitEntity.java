/*
 * Server-side state of a purchase screen, built from a PurchaseInitInfo. It holds fixed captions,
 * flags, subtotal rows, customer and card items, and requisite properties. The constructor seeds
 * the properties from the info and turns its totals into subtotal rows, each with a caption, a
 * visibility flag and a value. generateTask registers every property with the shadow and asks each
 * item to create its client action with that same shadow. setCalculateDiscountsAction must be
 * called before generateTask, because that field is dereferenced there and is not set by the
 * constructor. The setters write into the same properties that the task was registered with.
 */
package ru.vallera.viki.gwt.entities.purchase;

import ru.vallera.viki.gwt.core.client.dto.PurchaseInitInfo;
import ru.vallera.viki.gwt.core.client.dto.PurchaseTotals;
import ru.vallera.viki.gwt.core.client.tasks.PurchaseInitTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.settings.CheckboxSettingsItem;

public class PurchaseInitEntity extends Entity<PurchaseInitTask, BaseShadow, PurchaseInitInfo> {

    private final VikiProperty<String> emptyTitle;
    private final VikiProperty<String> emptyDescription;
    private final VikiProperty<String> emptyImage;
    private final VikiProperty<String> payButtonCaption;
    private final VikiProperty<String> deferButtonCaption;
    private final VikiProperty<String> deferDescription;
    private final VikiProperty<String> clearPurchaseCaption;
    private final VikiProperty<String> confirmClearButton;
    private final VikiProperty<Boolean> clearButtonVisible;
    private final VikiProperty<Boolean> hasCard;
    /**
     * Holds a string taken from info.getPurchaseActions(). Its getter is named
     * getHasPurchaseActions.
     */
    private final VikiProperty<String> purchaseActions;

    private final PurchaseSubtotalItem subtotalItem;
    private final PurchaseSubtotalItem appliedPrepaymentSum;
    private final PurchaseSubtotalItem discountSum;
    private final PurchaseSubtotalItem withoutDiscountSum;
    private final PurchaseSubtotalItem settlementTypeItem;
    private final PurchaseSubtotalItem totalItem;
    private final PurchaseAddCustomerItem addCustomerItem;
    private final PurchaseAddCustomerItem activateCardItem;

    private final VikiProperty<Boolean> deferProperty;

    private final VikiProperty<String> legalEntity;
    private final VikiProperty<String> additionalRequisite;
    private final VikiProperty<String> paymentAgentEntity;

    /**
     * Not final and left null by the constructor. It is assigned only through
     * setCalculateDiscountsAction.
     */
    private CheckboxSettingsItem calculateDiscountsAction;

    public PurchaseInitEntity(PurchaseInitInfo info) {
        super(info);
        emptyTitle = VikiStringProperty.of("");
        emptyDescription = VikiStringProperty.of("");
        emptyImage = VikiStringProperty.of("");
        payButtonCaption = VikiStringProperty.of("Расчет");
        deferButtonCaption = VikiStringProperty.of("Заказ");
        deferDescription = VikiStringProperty.of("Заказ");
        clearPurchaseCaption = VikiStringProperty.of("ОЧИСТИТЬ ЧЕК");
        confirmClearButton = VikiStringProperty.of("ПОДТВЕРДИТЬ ОЧИСТКУ");
        clearButtonVisible = VikiBooleanProperty.of(true);
        // These flags and the purchase-actions text take their first values from the info.
        // Everything above them uses fixed captions, and clearButtonVisible starts as true.
        hasCard = VikiBooleanProperty.of(info.hasCard());
        purchaseActions = VikiStringProperty.of(info.getPurchaseActions());
        deferProperty = VikiBooleanProperty.of(info.isDefer());
        addCustomerItem = new PurchaseAddCustomerItem("Добавить покупателя", info.getCustomerIcon(),
                info.getCustomerAddress(), info.getCustomerDiscount(), true);
        // The card item reuses its caption as the third argument and passes an empty string as the
        // fourth, where the customer item passes an address and a discount from the info.
        activateCardItem = new PurchaseAddCustomerItem("Выдать карту", info.getActivateCardIcon(),
                "Выдать карту", "", true);
        legalEntity = VikiStringProperty.of(info.getLegalEntity());
        additionalRequisite = VikiStringProperty.of(info.getAdditionalRequisite());
        paymentAgentEntity = VikiStringProperty.of(info.getPaymentAgentEntity());

        // The totals are read without a null check, so info must supply them.
        PurchaseTotals subtotal = info.getTotals();
        // A null sum gives a hidden row with value 0. A sum of 1500 gives a visible row with 1500,
        // taken through longValue().
        subtotalItem = new PurchaseSubtotalItem("Сумма чека", subtotal.getSum() != null,
                subtotal.getSum() != null ? subtotal.getSum().longValue() : 0L);
        // The settlement row uses the settlement type itself as its caption and is visible only
        // when that type is non-null. Its value is passed through unchanged.
        settlementTypeItem = new PurchaseSubtotalItem(subtotal.getSettlementType(), subtotal.getSettlementType() != null,
                subtotal.getSettlement());
        // The prepayment and discount rows follow the same rule as the sum: visible only when the
        // amount is non-null, and 0 when it is absent.
        appliedPrepaymentSum = new PurchaseSubtotalItem("Зачет предоплаты", subtotal.getPrepayment() != null,
                subtotal.getPrepayment() != null ? subtotal.getPrepayment().longValue() : 0L);
        discountSum = new PurchaseSubtotalItem("Итого скидка", subtotal.getDiscount() != null,
                subtotal.getDiscount() != null ? subtotal.getDiscount().longValue() : 0L);
        // Visible only when the discount is non-null and non-zero. A discount of 0 therefore shows
        // the discount row with 0 but hides this row.
        withoutDiscountSum = new PurchaseSubtotalItem("Сумма без скидки", subtotal.getDiscount() != null
                && subtotal.getDiscount().longValue() != 0L, subtotal.getSumWithoutDiscount());
        // The total row is always visible.
        totalItem = new PurchaseSubtotalItem("Итого", true, subtotal.getTotal());
    }

    @Override
    protected PurchaseInitTask generateTask(BaseShadow shadow) {
        // Every property is registered with the same shadow, and each item builds its client
        // action from that shadow, so all handles in the task belong to one shadow.
        PurchaseInitTask task = new PurchaseInitTask();

        task.setTitle(shadow.registerClientProperty(emptyTitle));
        task.setImage(shadow.registerClientProperty(emptyImage));
        task.setDescription(shadow.registerClientProperty(emptyDescription));
        task.setPayButtonCaption(shadow.registerClientProperty(payButtonCaption));
        task.setDeferButtonCaption(shadow.registerClientProperty(deferButtonCaption));
        task.setDeferDescription(shadow.registerClientProperty(deferDescription));
        task.setClearCaption(shadow.registerClientProperty(clearPurchaseCaption));
        task.setConfirmClearCaption(shadow.registerClientProperty(confirmClearButton));
        task.setClearButtonVisible(shadow.registerClientProperty(clearButtonVisible));
        task.setHasCard(shadow.registerClientProperty(hasCard));
        task.setPurchaseActions(shadow.registerClientProperty(purchaseActions));
        task.setDefer(shadow.registerClientProperty(deferProperty));
        task.setSubtotalAction(subtotalItem.createClientAction(shadow));
        task.setTotalAction(totalItem.createClientAction(shadow));
        task.setSettlementTypeAction(settlementTypeItem.createClientAction(shadow));
        task.setApplyPrePaymentAction(appliedPrepaymentSum.createClientAction(shadow));
        task.setDiscountSumAction(discountSum.createClientAction(shadow));
        task.setWithoutDiscountSumAction(withoutDiscountSum.createClientAction(shadow));
        // Throws NullPointerException if setCalculateDiscountsAction has not been called with a
        // non-null item.
        task.setCalculateDiscountsAction(calculateDiscountsAction.createClientAction(shadow));
        task.setCustomerAction(addCustomerItem.createClientAction(shadow));
        task.setActivateCardAction(activateCardItem.createClientAction(shadow));
        task.setLegalEntity(shadow.registerClientProperty(legalEntity));
        task.setAdditionalRequisite(shadow.registerClientProperty(additionalRequisite));
        task.setPaymentAgentEntity(shadow.registerClientProperty(paymentAgentEntity));

        return task;
    }

    @Override
    protected BaseShadow generateShadow(int key) {
        return new BaseShadow(key);
    }

    public VikiProperty<String> getEmptyTitle() {
        return emptyTitle;
    }

    public VikiProperty<String> getEmptyImage() {
        return emptyImage;
    }

    public VikiProperty<String> getEmptyDescription() {
        return emptyDescription;
    }

    public VikiProperty<String> getPayButtonCaption() {
        return payButtonCaption;
    }

    public VikiProperty<String> getDeferButtonCaption() {
        return deferButtonCaption;
    }

    public VikiProperty<String> getDeferDescription() {
        return deferDescription;
    }

    public VikiProperty<String> getClearPurchaseCaption() {
        return clearPurchaseCaption;
    }

    public VikiProperty<String> getConfirmClearButton() {
        return confirmClearButton;
    }

    public VikiProperty<Boolean> getClearButtonVisible() {
        return clearButtonVisible;
    }

    public VikiProperty<Boolean> getHasCard() {
        return hasCard;
    }

    public VikiProperty<String> getHasPurchaseActions() {
        return purchaseActions;
    }

    public VikiProperty<Boolean> getDeferProperty() {
        return deferProperty;
    }

    /**
     * The item getters return the live rows built in the constructor, not copies of their values.
     */
    public PurchaseSubtotalItem getAppliedPrepaymentSumItem() {
        return appliedPrepaymentSum;
    }

    public PurchaseSubtotalItem getSettlementTypeItem() {
        return settlementTypeItem;
    }

    public PurchaseSubtotalItem getTotalItem() {
        return totalItem;
    }

    public PurchaseSubtotalItem getSubtotalItem() {
        return subtotalItem;
    }

    public PurchaseSubtotalItem getDiscountSum() {
        return discountSum;
    }

    public PurchaseSubtotalItem getWithoutDiscountSum() {
        return withoutDiscountSum;
    }

    public PurchaseAddCustomerItem getAddCustomerItem() {
        return addCustomerItem;
    }

    public PurchaseAddCustomerItem getActivateCardItem() {
        return activateCardItem;
    }

    /**
     * Must be called before generateTask. Returns this so it can be chained after the constructor.
     */
    public PurchaseInitEntity setCalculateDiscountsAction(CheckboxSettingsItem calculateDiscountsAction) {
        this.calculateDiscountsAction = calculateDiscountsAction;
        return this;
    }

    public CheckboxSettingsItem getCalculateDiscountsAction() {
        return calculateDiscountsAction;
    }

    /**
     * Writes into the property registered by generateTask. The matching getter reads its current
     * value.
     */
    public void setLegalEntity(String legalEntity) {
        this.legalEntity.set(legalEntity);
    }

    public String getLegalEntity() {
        return legalEntity.get();
    }

    public void setAdditionalRequisite(String additionalRequisite) {
        this.additionalRequisite.set(additionalRequisite);
    }

    public String getAdditionalRequisite() {
        return additionalRequisite.get();
    }

    /**
     * Writes the agent name into paymentAgentEntity, the same property that generateTask registers
     * as the payment agent.
     */
    public void setPaymentAgent(String agentName) {
        this.paymentAgentEntity.set(agentName);
    }
}
