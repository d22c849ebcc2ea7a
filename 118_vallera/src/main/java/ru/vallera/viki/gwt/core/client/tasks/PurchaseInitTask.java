/*
 * Describes how the purchase screen is set up, over a PurchaseInitInfo payload. It holds texts and
 * flags for the header, the pay and clear buttons, the deferred check and the legal entity
 * details. It also holds six subtotal-type actions, a customer action and a card action, and a
 * discount calculation switch. It implements TaskWithGwtProxyEvent, so createGwtEvent comes from
 * that interface's default and returns the PurchaseInitEvent built in createGwtProxyEvent. Every
 * setter stores the given object unchanged, and each field stays null until it is set. Only the
 * discount-sum, without-discount-sum and calculate-discounts setters return this; the rest return
 * void.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;
import ru.vallera.viki.gwt.core.client.dto.PurchaseInitInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.purchase.PurchaseAddCustomerAction;
import ru.vallera.viki.gwt.core.client.purchase.PurchaseSubtotalAction;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.proxyevents.GwtProxyEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.proxyevents.PurchaseInitEvent;

/**
 * Задача на установление параметров кнопки оплаты и работу с клиентом
 */
public class PurchaseInitTask extends Task<PurchaseInitInfo> implements TaskWithGwtProxyEvent {

    private VikiClientProperty<String> title; // Заголовок
    private VikiClientProperty<String> image; // Имя файла с изображением
    private VikiClientProperty<String> description; // Описание
    private VikiClientProperty<String> payButtonCaption; // Надпись на кнопке "Оплата"
    private VikiClientProperty<String> clearCaption; // Надпись на кнопке "Отмена чека"
    private VikiClientProperty<String> confirmClearCaption; // Надпись на кнопке при подтверждении отмены чека
    private VikiClientProperty<Boolean> clearButtonVisible; // Видимость кнопки "Отмена чека"
    private VikiClientProperty<Boolean> hasCard; // Обработка карты клиента
    /**
     * Boolean property for the deferred check; its button text and description are the
     * deferButtonCaption and deferDescription fields further down.
     */
    private VikiClientProperty<Boolean> defer;
    /**
     * Six fields share the PurchaseSubtotalAction type, so the type alone does not tell them
     * apart; each is read only through its own getter.
     */
    private PurchaseSubtotalAction subtotalAction;
    private PurchaseSubtotalAction totalAction;
    private PurchaseSubtotalAction applyPrePaymentAction;
    private PurchaseSubtotalAction discountSumAction;
    private PurchaseSubtotalAction withoutDiscountSumAction;
    private PurchaseSubtotalAction settlementTypeAction;
    /**
     * Adding a customer and activating a card share PurchaseAddCustomerAction; only the field that
     * holds an action tells them apart.
     */
    private PurchaseAddCustomerAction customerAction;
    private PurchaseAddCustomerAction activateCardAction;
    /**
     * The only BooleanSettingsAction here, and its setter returns this.
     */
    private BooleanSettingsAction calculateDiscountsAction;
    private VikiClientProperty<String> deferButtonCaption; // Надпись на кнопке "Отложенный чек"
    /**
     * Description text that pairs with deferButtonCaption above.
     */
    private VikiClientProperty<String> deferDescription;
    private VikiClientProperty<String> legalEntity; // Название юрлица
    private VikiClientProperty<String> additionalRequisite; // сокращенный дополнительный реквизит юрлица
    private VikiClientProperty<String> paymentAgentEntity; // Платежный агент
    /**
     * Kept as a single String property, not a collection; any splitting into separate actions is
     * left to whoever reads it.
     */
    private VikiClientProperty<String> purchaseActions; // Список доступных действий на покупке

    public VikiClientProperty<String> getTitle() {
        return title;
    }

    public VikiClientProperty<String> getImage() {
        return image;
    }

    public void setTitle(VikiClientProperty<String> title) {
        this.title = title;
    }

    public void setImage(VikiClientProperty<String> image) {
        this.image = image;
    }

    public void setDescription(VikiClientProperty<String> description) {
        this.description = description;
    }

    public VikiClientProperty<String> getDescription() {
        return description;
    }

    public VikiClientProperty<String> getPayButtonCaption() {
        return payButtonCaption;
    }

    public void setPayButtonCaption(VikiClientProperty<String> payButtonCaption) {
        this.payButtonCaption = payButtonCaption;
    }

    public VikiClientProperty<String> getClearCaption() {
        return clearCaption;
    }

    public void setClearCaption(VikiClientProperty<String> clearCaption) {
        this.clearCaption = clearCaption;
    }

    /**
     * Kept apart from clearCaption so the confirmation label can differ from the first one.
     */
    public VikiClientProperty<String> getConfirmClearCaption() {
        return confirmClearCaption;
    }

    public void setConfirmClearCaption(VikiClientProperty<String> confirmClearCaption) {
        this.confirmClearCaption = confirmClearCaption;
    }

    /**
     * Visibility is a separate property from both clear captions, so hiding the button leaves
     * clearCaption and confirmClearCaption as they were.
     */
    public VikiClientProperty<Boolean> getClearButtonVisible() {
        return clearButtonVisible;
    }

    public void setClearButtonVisible(VikiClientProperty<Boolean> clearButtonVisible) {
        this.clearButtonVisible = clearButtonVisible;
    }

    public VikiClientProperty<Boolean> getHasCard() {
        return hasCard;
    }

    public void setHasCard(VikiClientProperty<Boolean> hasCard) {
        this.hasCard = hasCard;
    }

    public VikiClientProperty<Boolean> getDefer() {
        return defer;
    }

    public void setDefer(VikiClientProperty<Boolean> defer) {
        this.defer = defer;
    }

    /**
     * The customer action and the card activation action are set independently, and either may be
     * left null.
     */
    public PurchaseAddCustomerAction getCustomerAction() {
        return customerAction;
    }

    public void setCustomerAction(PurchaseAddCustomerAction customerAction) {
        this.customerAction = customerAction;
    }

    public PurchaseAddCustomerAction getActivateCardAction() {
        return activateCardAction;
    }

    public void setActivateCardAction(PurchaseAddCustomerAction activateCardAction) {
        this.activateCardAction = activateCardAction;
    }

    /**
     * Total and subtotal are separate actions; setting one leaves the other untouched.
     */
    public PurchaseSubtotalAction getTotalAction() {
        return totalAction;
    }

    public void setTotalAction(PurchaseSubtotalAction totalAction) {
        this.totalAction = totalAction;
    }

    public PurchaseSubtotalAction getSubtotalAction() {
        return subtotalAction;
    }

    public void setSubtotalAction(PurchaseSubtotalAction subtotalAction) {
        this.subtotalAction = subtotalAction;
    }

    /**
     * Applying a prepayment is one more subtotal-type action.
     */
    public PurchaseSubtotalAction getApplyPrePaymentAction() {
        return applyPrePaymentAction;
    }

    public void setApplyPrePaymentAction(PurchaseSubtotalAction applyPrePaymentAction) {
        this.applyPrePaymentAction = applyPrePaymentAction;
    }

    /**
     * Settlement type shares the subtotal action type with the sum actions.
     */
    public PurchaseSubtotalAction getSettlementTypeAction() {
        return settlementTypeAction;
    }

    public void setSettlementTypeAction(PurchaseSubtotalAction settlementTypeAction) {
        this.settlementTypeAction = settlementTypeAction;
    }

    public PurchaseSubtotalAction getWithoutDiscountSumAction() {
        return withoutDiscountSumAction;
    }

    /**
     * Returns this so it can chain with setDiscountSumAction and setCalculateDiscountsAction, the
     * other two setters here that do.
     */
    public PurchaseInitTask setWithoutDiscountSumAction(PurchaseSubtotalAction withoutDiscountSumAction) {
        this.withoutDiscountSumAction = withoutDiscountSumAction;
        return this;
    }

    public PurchaseSubtotalAction getDiscountSumAction() {
        return discountSumAction;
    }

    public PurchaseInitTask setDiscountSumAction(PurchaseSubtotalAction discountSumAction) {
        this.discountSumAction = discountSumAction;
        return this;
    }

    /**
     * Returns a PurchaseInitEvent wrapping this task; createGwtEvent from TaskWithGwtProxyEvent
     * calls this method, so both paths give the same kind of event.
     */
    @Override
    public GwtProxyEvent createGwtProxyEvent() {
        return new PurchaseInitEvent(this);
    }

    public BooleanSettingsAction getCalculateDiscountsAction() {
        return calculateDiscountsAction;
    }

    public PurchaseInitTask setCalculateDiscountsAction(BooleanSettingsAction calculateDiscountsAction) {
        this.calculateDiscountsAction = calculateDiscountsAction;

        return this;
    }

    public VikiClientProperty<String> getDeferButtonCaption() {
        return deferButtonCaption;
    }

    public void setDeferButtonCaption(VikiClientProperty<String> deferButtonCaption) {
        this.deferButtonCaption = deferButtonCaption;
    }

    public VikiClientProperty<String> getDeferDescription() {
        return deferDescription;
    }

    public void setDeferDescription(VikiClientProperty<String> deferDescription) {
        this.deferDescription = deferDescription;
    }

    /**
     * Legal entity name, its short extra requisite and the payment agent are three independent
     * String properties; nothing here requires them to be set together.
     */
    public VikiClientProperty<String> getLegalEntity(){
        return legalEntity;
    }

    public void setLegalEntity(VikiClientProperty<String> legalEntity){
        this.legalEntity = legalEntity;
    }

    public VikiClientProperty<String> getAdditionalRequisite() {
        return additionalRequisite;
    }

    public void setAdditionalRequisite(VikiClientProperty<String> additionalRequisite) {
        this.additionalRequisite = additionalRequisite;
    }

    public VikiClientProperty<String> getPaymentAgentEntity() {
        return paymentAgentEntity;
    }

    public void setPaymentAgentEntity(VikiClientProperty<String> paymentAgentEntity) {
        this.paymentAgentEntity = paymentAgentEntity;
    }

    public VikiClientProperty<String> getPurchaseActions() {
        return purchaseActions;
    }

    public void setPurchaseActions(VikiClientProperty<String> purchaseActions) {
        this.purchaseActions = purchaseActions;
    }
}
