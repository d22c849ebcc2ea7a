/*
 * Declares a hub for tech-process events. Lower layers call its event methods. Upper layers
 * register listeners through its add methods, read them back through the matching get methods and,
 * for most kinds, drop them through remove methods. Because it also extends six listener
 * interfaces, one object implementing it can itself be registered wherever those listener types
 * are expected, while holding its own sets of listeners of the same types. How an event reaches
 * the registered listeners, and on which thread, is left to the implementation.
 */
package ru.vallera.pos.techprocess;

import java.util.Set;

import ru.vallera.cash.CashStateListener;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.barcodescanner.BarcodeScannerOperationsListener;
import ru.vallera.pos.cards.events.CardsOperationsListener;
import ru.vallera.pos.cashdrawer.CashDrawerListener;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.events.CashOperationsListener;
import ru.vallera.pos.check.events.GoodsStateListener;
import ru.vallera.pos.check.events.PaymentOperationsListener;
import ru.vallera.pos.check.events.PositionOperationsListener;
import ru.vallera.pos.check.events.PurchaseOperationsListener;
import ru.vallera.pos.check.events.PurchaseStateListener;
import ru.vallera.pos.check.events.ReadyToStartNewCheckListener;
import ru.vallera.pos.check.events.ServiceDocumentsEventsListener;
import ru.vallera.pos.check.events.ShowCustomerMessageListener;
import ru.vallera.pos.loyal.DiscountOperationsListener;
import ru.vallera.pos.loyal.LoyalProcessingListener;
import ru.vallera.pos.scales.ScalesEvent;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.user.events.UserLoginListener;

/**
 * События, посылаемые с нижних уровней на верхние
 */
public interface TechProcessEvents extends GoodsStateListener, PositionOperationsListener, ServiceDocumentsEventsListener,
		UserLoginListener, CashOperationsListener, PaymentOperationsListener {

	/**
	 * Each get method returns a Set, so by the listeners' equals a listener appears at most once
	 * in what it returns.
	 */
	public Set<UserLoginListener> getUserLoginListeners();

	public void addUserLoginListener(UserLoginListener listener);

	public Set<ScalesEvent> getScaleListeners();

	public void addScaleListener(ScalesEvent listener);

	/**
	 * Start and end bracket one purchase; the annul, defer, print, discount and copy-print events
	 * below also take the PurchaseEntity they concern.
	 */
	public void eventPurchaseStart(PurchaseEntity purchase);

	public void eventPurchaseEnd(PurchaseEntity purchase);

	public Set<PurchaseStateListener> getPurchaseListeners();

	public void addPurchaseStateListener(PurchaseStateListener pListener);

	public Set<GoodsStateListener> getGoodsStateListeners();

	public void addGoodsStateListener(GoodsStateListener pListener);

	public void addPurchaseOperationsListener(PurchaseOperationsListener listener);

	public void eventPurchaseStartAnnul(PurchaseEntity purchase);

	public void eventPurchaseAnnul(PurchaseEntity purchase);

	public void eventPurchaseStartDefer(PurchaseEntity purchase);

	public void eventPurchasePrint(PurchaseEntity purchase);

	public Set<PurchaseOperationsListener> getPurchaseOperationsListeners();

	public void addLoyalProcessingListener(LoyalProcessingListener listener);

	public void eventPurchaseDiscount(PurchaseEntity purchase, Long discountPosId);

	public Set<LoyalProcessingListener> getLoyalProcessingListeners();

	/**
	 * Drawer and scales events carry no purchase: open and close take nothing, a weight change
	 * passes a WeightInfo, a scales error passes only a message string, and module online or
	 * offline carry no data.
	 */
	public void eventOpenDrawer();

	public void eventCloseDrawer();

	public void eventWeightChange(WeightInfo weightInfo);

	public void eventScalesError(String errorMessage);

	public void eventScaleModuleOnline();

	public void eventScaleModuleOffline();

	public void addCashDrawerListener(CashDrawerListener listener);

	public Set<CashDrawerListener> getCashDrawerListeners();

	public void addPositionOperationsListener(PositionOperationsListener listener);

	public Set<PositionOperationsListener> getPositionOperationsListeners();

	@Override
	void eventBankCardPaymentSuccess(AuthorizationData paycardData);

	@Override
	void eventBankCardPaymentFailed(AuthorizationData paycardData);

	public void addPaymentOperationsListener(PaymentOperationsListener listener);

	public Set<PaymentOperationsListener> getPaymentOperationsListeners();

	public void eventReadyToStartNewCheck();

	public void addReadyToStartNewCheckListener(ReadyToStartNewCheckListener listener);

	public Set<ReadyToStartNewCheckListener> getReadyToStartNewCheckListeners();

	public void addShowCustomerMessageListener(ShowCustomerMessageListener listener);

	public Set<ShowCustomerMessageListener> getShowCustomerMessageListeners();

	public void eventNotFoundBarcode(String barcode);

	public void eventScanOutCheck(ProductEntity scanOutCheckProduct);

	public void addBarcodeScannerOperationsListener(BarcodeScannerOperationsListener listener);

	public Set<BarcodeScannerOperationsListener> getBarcodeScannerOperationsListeners();

	public void eventInternalCardApplied(PurchaseEntity purchase, String cardNumber);

	public void addCardsOperationsListener(CardsOperationsListener listener);

	public Set<CardsOperationsListener> getCardsOperationsListeners();

	public void addDiscountOperationListener(DiscountOperationsListener listener);

	public Set<DiscountOperationsListener> getDiscountOperationListeners();

	public void addCashOperationListener(CashOperationsListener listener);

	public Set<CashOperationsListener> getCashOperationListeners();

	/**
	 * Unlike eventServiceMode below, this has no default body, so every implementation must handle
	 * it.
	 */
	void eventCashSwitchOff();

	/**
	 * The cash went to its service (shift) screen. No listener in these parts takes this event, so
	 * by default it goes nowhere.
	 */
	default void eventServiceMode() {
	}

	/**
	 * Members written here without public, such as this one and the remove methods, are still
	 * public, as every interface method is.
	 */
	void addCashStateListener(CashStateListener listener);

	public Set<CashStateListener> getCashStateListeners();

	/**
	 * Service-document listeners have add and remove methods in this interface but no getter.
	 */
	public void addServiceDocumentsEventListeners(ServiceDocumentsEventsListener service);

	@Override
	void eventSubtotalCanceled();

	public void eventPurchaseCopyPrint(PurchaseEntity purchase);

	@Override
	public void eventPositionQuantityChangeDenied(PurchaseEntity purchase, PositionEntity position);

	@Override
	public void eventRepeatCheck(PurchaseEntity purchase);

	/**
	 * Remove methods cover thirteen of the seventeen listener kinds that can be added; scales,
	 * ready-to-start-new-check, customer-message and cash-state listeners have no remove here, so
	 * those registrations cannot be undone through this interface.
	 */
	void removeUserLoginListener(UserLoginListener listener);

	void removePurchaseStateListener(PurchaseStateListener listener);

	void removeGoodsStateListener(GoodsStateListener listener);

	void removePurchaseOperationsListener(PurchaseOperationsListener listener);

	void removeLoyalProcessingListener(LoyalProcessingListener listener);

	void removeCashDrawerListener(CashDrawerListener listener);

	void removePositionOperationsListener(PositionOperationsListener listener);

	void removePaymentOperationsListener(PaymentOperationsListener listener);

	void removeBarcodeScannerOperationsListener(BarcodeScannerOperationsListener listener);

	void removeCardsOperationsListener(CardsOperationsListener listener);

	void removeDiscountOperationListener(DiscountOperationsListener listener);

	void removeCashOperationListener(CashOperationsListener listener);

	void removeServiceDocumentsEventListenrs(ServiceDocumentsEventsListener listener);

}
