/*
 * Fans out point-of-sale events to listeners registered by kind, each kind held in its own set
 * that is created on first use. Most event methods submit one task to a shared thread pool, and
 * that task loops over the matching set when it runs, so the caller returns at once. Scale events
 * and cash switch-off are delivered on the caller's thread instead. start() must run before any
 * pooled event, because the executor is null until then; it also publishes this instance through
 * BundleManager as TechProcessEvents. Pooled events run as separate tasks, so no delivery order is
 * kept between two events.
 */
package ru.vallera.pos.techprocess;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import ru.vallera.bundles.BundleManager;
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
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.scales.ScalesEvent;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.user.events.UserLoginListener;

/**
 * Because the class implements several of the listener interfaces it forwards, it can be handed to
 * a producer wherever one of those listeners is expected. Each such call is then passed on to
 * every listener registered for that kind.
 */
public class TechProcessEventsImpl implements TechProcessEvents,
		UserLoginListener,
		PurchaseStateListener,
		GoodsStateListener,
		PurchaseOperationsListener,
		LoyalProcessingListener,
		CashOperationsListener
{
	/**
	 * Each set below stays null until its getter first runs. Code should go through the getter
	 * rather than the field, or it may meet null.
	 */
	private Set<UserLoginListener> userLoginListeners;
	/**
	 * Scale listeners are called synchronously by the scale event methods below, not through the
	 * executor.
	 */
	private Set<ScalesEvent> scaleListeners;
	private Set<PurchaseStateListener> purchaseStateListeners;
	private Set<GoodsStateListener> positionStateListeners;
	private Set<PurchaseOperationsListener> purchaseOperationsListeners;
	private Set<LoyalProcessingListener> loyalProcessingListeners;
	private Set<CashDrawerListener> cashDrawerListeners;
	private Set<PositionOperationsListener> positionOperationsListeners;
	private Set<PaymentOperationsListener> paymentOperationsListeners;
	private Set<ReadyToStartNewCheckListener> readyToStartNewCheckListeners;
	private Set<ShowCustomerMessageListener> showCustomerMessageListeners;
	private Set<BarcodeScannerOperationsListener> barcodeScannerOperationsListeners;
	private Set<CardsOperationsListener> cardsOperationsListeners;
	private Set<DiscountOperationsListener> discountOperationsListeners;
	private Set<CashOperationsListener> cashOperationsListeners;
	/**
	 * Cash state listeners are also called synchronously, by eventCashSwitchOff.
	 */
	private Set<CashStateListener> cashStateListeners;
	/**
	 * Built in start(). Any pooled event fired before start() fails with a NullPointerException on
	 * this field.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Only a private getter reaches this set. Outside code can add and remove listeners but cannot
	 * read the set.
	 */
	private Set<ServiceDocumentsEventsListener> serviceDocumentsEventListeners;
	
	@PostConstruct
	public void start() {
		boolean testMode = SettingsManager.getSettings( TestSettings.class ).isTestMode();
		// Outside test mode the pool holds at most 100 threads. In test mode there is no practical
		// limit, so a burst of events is never refused.
		int maximumPoolSize = testMode? Integer.MAX_VALUE : 100;
		// This is the idle time, in seconds, after which threads above the single core thread are
		// ended. In test mode such threads end as soon as they are idle. Otherwise they linger for
		// 10 seconds and can be reused.
		long keepAliveTime = testMode? 0 : 10;
		// A SynchronousQueue stores no tasks. Each submit either hands the task to an idle thread
		// or starts a new one, up to maximumPoolSize. Beyond that, the default abort policy throws
		// RejectedExecutionException back to the caller of the event method. For example, outside
		// test mode, with 100 listener loops still running, the 101st event is refused.
		executor = new ThreadPoolExecutor( 1, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new SynchronousQueue<>(), new EventsThreadFactory());
		// Registration comes after the executor exists, so anyone who finds this instance through
		// BundleManager can fire events at once without reaching a null executor.
		BundleManager.add( TechProcessEvents.class, this );
	}
	
	/**
	 * Returns the live set, not a copy. Adding to or removing from the returned set changes who
	 * receives later events.
	 */
	public Set<UserLoginListener> getUserLoginListeners() {
		if( userLoginListeners == null ) {
			userLoginListeners = new HashSet<>();
		}
		return userLoginListeners;
	}
	
	@Override
	public void addUserLoginListener( UserLoginListener userLoginListener ) {
		// The set is a HashSet, so registering the same listener twice (by equals and hashCode)
		// has no effect, and it is still called only once per event.
		getUserLoginListeners().add( userLoginListener );
	}
	
	public Set<ScalesEvent> getScaleListeners() {
		if( scaleListeners == null ) {
			scaleListeners = new HashSet<>();
		}
		return scaleListeners;
	}
	
	public void addScaleListener( ScalesEvent scaleListener ) {
		getScaleListeners().add( scaleListener );
	}
	
	@Override
	public void eventAccessDenied() {
		// submit() returns a Future that is discarded here. If a listener throws, the loop stops,
		// the remaining listeners miss this event, and the exception never reaches the caller.
		executor.submit( ()->{
			for( UserLoginListener listener : getUserLoginListeners() ) {
				listener.eventAccessDenied();
			}			
		} );
	}
	
	@Override
	public void eventUserLogin( UserEntity loggedUser ) {
		// The lambda captures the reference to loggedUser. Listeners see the object's state at the
		// moment the task runs, which may be later than the moment the event was fired.
		executor.submit( ()->{
			for( UserLoginListener listener : getUserLoginListeners() ) {
				listener.eventUserLogin( loggedUser );
			}			
		} );
	}
	
	@Override
	public void eventUserLogout( UserEntity loggedUser ) {
		executor.submit( ()->{
			for( UserLoginListener listener : getUserLoginListeners() ) {
				listener.eventUserLogout( loggedUser );
			}			
		} );
	}
	
	@Override
	public void eventPurchaseStart( PurchaseEntity purchase ) {
		// Start and end are separate tasks that may run on different pool threads at the same
		// time. A listener can therefore receive eventPurchaseEnd before its eventPurchaseStart
		// has finished.
		executor.submit( ()->{
			for( PurchaseStateListener listener : getPurchaseListeners() ) {
				listener.eventPurchaseStart( purchase );
			}			
		} );
	}
	
	@Override
	public void eventPurchaseEnd( PurchaseEntity purchase ) {
		executor.submit( ()->{
			for( PurchaseStateListener listener : getPurchaseListeners() ) {
				listener.eventPurchaseEnd( purchase );
			}			
		} );
	}
	
	public Set<PurchaseStateListener> getPurchaseListeners() {
		if( purchaseStateListeners == null ) {
			purchaseStateListeners = new HashSet<>();
		}
		return purchaseStateListeners;
	}
	
	public void addPurchaseStateListener( PurchaseStateListener eventPurchase ) {
		getPurchaseListeners().add( eventPurchase );
	}
	
	public Set<GoodsStateListener> getGoodsStateListeners() {
		if( positionStateListeners == null ) {
			positionStateListeners = new HashSet<>();
		}
		return positionStateListeners;
	}
	
	public void addGoodsStateListener( GoodsStateListener positionState ) {
		getGoodsStateListeners().add( positionState );
	}
	
	@Override
	public void eventAddGoods( PurchaseEntity purchase, PositionEntity position ) {
		executor.submit( ()->{
			for( GoodsStateListener listener : getGoodsStateListeners() ) {
				listener.eventAddGoods( purchase, position );
			}			
		} );
	}
	
	@Override
	public void eventCancelGoods( PurchaseEntity purchase, PositionEntity position ) {
		executor.submit( ()->{
			for( GoodsStateListener listener : getGoodsStateListeners() ) {
				listener.eventCancelGoods( purchase, position );
			}			
		} );
	}
	
	@Override
	public void eventGoodInfo( ProductEntity product ) {
		executor.submit( ()->{
			for( GoodsStateListener listener : getGoodsStateListeners() ) {
				listener.eventGoodInfo( product );
			}			
		} );
	}
	
	@Override
	public void eventReturnGoodChangeQuantity( PositionEntity position, Long newQuantity ) {
		executor.submit( ()->{
			for( GoodsStateListener listener : getGoodsStateListeners() ) {
				listener.eventReturnGoodChangeQuantity( position, newQuantity );
			}			
		} );
	}
	
	/**
	 * This goods-related event is delivered to the position operations set, not to the goods state
	 * set used by the methods above.
	 */
	@Override
	public void eventWaitGoods( PurchaseEntity purchase ) {
		executor.submit( ()->{
			for( PositionOperationsListener listener : getPositionOperationsListeners() ) {
				listener.eventWaitGoods( purchase );
			}			
		} );
	}
	
	public Set<PurchaseOperationsListener> getPurchaseOperationsListeners() {
		if( purchaseOperationsListeners == null ) {
			purchaseOperationsListeners = new HashSet<>();
		}
		return purchaseOperationsListeners;
	}
	
	public void addPurchaseOperationsListener( PurchaseOperationsListener purchaseOperation ) {
		getPurchaseOperationsListeners().add( purchaseOperation );
	}
	
	@Override
	public void eventPurchaseStartAnnul( PurchaseEntity purchase ) {
		executor.submit( ()->{
			for( PurchaseOperationsListener listener : getPurchaseOperationsListeners() ) {
				listener.eventPurchaseStartAnnul( purchase );
			}			
		} );
	}
	
	@Override
	public void eventPurchaseAnnul( PurchaseEntity purchase ) {
		executor.submit( ()->{
			for( PurchaseOperationsListener listener : getPurchaseOperationsListeners() ) {
				listener.eventPurchaseAnnul( purchase );
			}			
		} );
	}
	
	@Override
	public void eventPurchaseStartDefer( PurchaseEntity purchase ) {
		executor.submit( ()->{
			for( PurchaseOperationsListener listener : getPurchaseOperationsListeners() ) {
				listener.eventPurchaseStartDefer( purchase );
			}			
		} );
	}
	
	@Override
	public void eventPurchaseDefer( PurchaseEntity purchase ) {
		// Deferral is split across two sets. eventPurchaseStartDefer goes to purchase operations
		// listeners, while this event and the restore event go to purchase state listeners.
		executor.submit( ()->{
			for( PurchaseStateListener listener : getPurchaseListeners() ) {
				listener.eventPurchaseDefer( purchase );
			}			
		} );
	}
	
	@Override
	public void eventPurchaseRestoreDefer( PurchaseEntity purchase ) {
		executor.submit( ()->{
			for( PurchaseStateListener listener : getPurchaseListeners() ) {
				listener.eventPurchaseRestoreDefer( purchase );
			}			
		} );
	}
	
	@Override
	public void eventPurchasePrint( PurchaseEntity purchase ) {
		executor.submit( ()->{
			for( PurchaseOperationsListener listener : getPurchaseOperationsListeners() ) {
				listener.eventPurchasePrint( purchase );
			}			
		} );
	}
	
	
	public Set<LoyalProcessingListener> getLoyalProcessingListeners() {
		if( loyalProcessingListeners == null ) {
			loyalProcessingListeners = new HashSet<>();
		}
		return loyalProcessingListeners;
	}
	
	public void addLoyalProcessingListener( LoyalProcessingListener loyalProcessingListener ) {
		getLoyalProcessingListeners().add( loyalProcessingListener );
	}
	
	@Override
	public void eventPurchaseDiscount( PurchaseEntity purchase, Long purchaseDiscountValueTotal ) {
		// The discount total is passed on as given and may be null; this class does not check it.
		executor.submit( ()->{
			for( LoyalProcessingListener listener : getLoyalProcessingListeners() ) {
				listener.eventPurchaseDiscount( purchase, purchaseDiscountValueTotal );
			}			
		} );
	}
	
	public Set<CashDrawerListener> getCashDrawerListeners() {
		if( cashDrawerListeners == null ) {
			cashDrawerListeners = new HashSet<>();
		}
		return cashDrawerListeners;
	}
	
	public void addCashDrawerListener( CashDrawerListener cashDrawerListener ) {
		getCashDrawerListeners().add( cashDrawerListener );
	}
	
	/**
	 * Drawer events run on the pool like the others, so the drawer producer is not held up by slow
	 * listeners.
	 */
	public void eventOpenDrawer() {
		executor.submit( ()->{
			for( CashDrawerListener listener : getCashDrawerListeners() ) {
				listener.eventOpenDrawer();
			}
		} );
	}
	
	public void eventCloseDrawer() {
		executor.submit( ()->{
			for( CashDrawerListener listener : getCashDrawerListeners() ) {
				listener.eventCloseDrawer();
			}
		} );
	}
	
	/**
	 * Runs on the caller's thread. A slow listener delays the scale producer, and an exception
	 * stops the loop and propagates to the caller.
	 */
	public void eventWeightChange( WeightInfo weight ) {
		for( ScalesEvent listener : getScaleListeners() ) {
			listener.eventWeightChange( weight );
		}
	}
	
	public void eventScalesError( String message ) {
		for( ScalesEvent listener : getScaleListeners() ) {
			listener.eventScalesError( message );
		}
	}
	
	public void eventScaleModuleOnline() {
		// Same synchronous delivery as the loops above, written with forEach. The first listener
		// that throws stops the rest.
		getScaleListeners().forEach( ScalesEvent::eventScaleModuleOnline );
	}
	
	public void eventScaleModuleOffline() {
		getScaleListeners().forEach( ScalesEvent::eventScaleModuleOffline );
	}
	
	public void eventAddPosition( PurchaseEntity purchase, PositionEntity position ) {
		// Position operation events use the pool, unlike the scale events just above.
		executor.submit( ()->{
			for( PositionOperationsListener listener : getPositionOperationsListeners() ) {
				listener.eventAddPosition( purchase, position );
			}
		} );
	}
	
	public void eventAddReturnPosition( PurchaseEntity purchase, PositionEntity position ) {
		executor.submit( ()->{
			for( PositionOperationsListener listener : getPositionOperationsListeners() ) {
				listener.eventAddReturnPosition( purchase, position );
			}
		} );
	}
	
	/**
	 * Shared by the position events and by eventWaitGoods and eventPositionQuantityChangeDenied.
	 */
	public Set<PositionOperationsListener> getPositionOperationsListeners() {
		if( positionOperationsListeners == null ) {
			positionOperationsListeners = new HashSet<>();
		}
		return positionOperationsListeners;
	}
	
	public void addPositionOperationsListener( PositionOperationsListener positionOperation ) {
		getPositionOperationsListeners().add( positionOperation );
	}
	
	public void eventDeletePosition( PurchaseEntity purchase, PositionEntity position ) {
		executor.submit( ()->{
			for( PositionOperationsListener listener : getPositionOperationsListeners() ) {
				listener.eventDeletePosition( purchase, position );
			}
		} );
	}
	
	public void eventChangePositionQuantity( PurchaseEntity purchase, PositionEntity position ) {
		executor.submit( ()->{
			for( PositionOperationsListener listener : getPositionOperationsListeners() ) {
				listener.eventChangePositionQuantity( purchase, position );
			}
		} );
	}
	
	public void eventChangePositionPrice( PurchaseEntity purchase, PositionEntity position ) {
		executor.submit( ()->{
			for( PositionOperationsListener listener : getPositionOperationsListeners() ) {
				listener.eventChangePositionPrice( purchase, position );
			}
		} );
	}
	
	/**
	 * Shared by the payment events below and by the two bank card events further down.
	 */
	public Set<PaymentOperationsListener> getPaymentOperationsListeners() {
		if( paymentOperationsListeners == null ) {
			paymentOperationsListeners = new HashSet<>();
		}
		return paymentOperationsListeners;
	}
	
	public void addPaymentOperationsListener( PaymentOperationsListener paymentOperations ) {
		getPaymentOperationsListeners().add( paymentOperations );
	}

	public void eventAddPayment( PurchaseEntity purchase, PaymentEntity payment ) {
		executor.submit( ()->{
			for( PaymentOperationsListener listener : getPaymentOperationsListeners() ) {
				listener.eventAddPayment( purchase, payment );
			}
		} );
	}
	
	public void eventAddCashlessPayment( PurchaseEntity purchase, PaymentEntity payment ) {
		executor.submit( ()->{
			for( PaymentOperationsListener listener : getPaymentOperationsListeners() ) {
				listener.eventAddCashlessPayment( purchase, payment );
			}
		} );
	}
	
	public void eventAddPaymentStart( PurchaseEntity purchase, PaymentEntity payment ) {
		executor.submit( ()->{
			for( PaymentOperationsListener listener : getPaymentOperationsListeners() ) {
				listener.eventAddPaymentStart( purchase, payment );
			}
		} );
	}
	
	public void eventAddPaymentEnd( PurchaseEntity purchase, PaymentEntity payment ) {
		executor.submit( ()->{
			for( PaymentOperationsListener listener : getPaymentOperationsListeners() ) {
				listener.eventAddPaymentEnd( purchase, payment );
			}
		} );
	}
	
	public void eventAddPaymentNotification( PaymentEntity payment, Boolean isInterrupted, String message ) {
		// isInterrupted is a Boolean object and is passed through as given, null included.
		executor.submit( ()->{
			for( PaymentOperationsListener listener : getPaymentOperationsListeners() ) {
				listener.eventAddPaymentNotification( payment, isInterrupted, message );
			}
		} );
	}
	
	public void eventPaymentsComplete( PurchaseEntity purchase, Long change ) {
		// The change amount is forwarded unchanged; its unit is whatever the caller uses.
		executor.submit( ()->{
			for( PaymentOperationsListener listener : getPaymentOperationsListeners() ) {
				listener.eventPaymentsComplete( purchase, change );
			}
		} );
	}
	
	public Set<ReadyToStartNewCheckListener> getReadyToStartNewCheckListeners() {
		if( readyToStartNewCheckListeners == null ) {
			readyToStartNewCheckListeners = new HashSet<>();
		}
		return readyToStartNewCheckListeners;
	}
	
	public void addReadyToStartNewCheckListener( ReadyToStartNewCheckListener listener ) {
		getReadyToStartNewCheckListeners().add( listener );
	}
	
	public void eventReadyToStartNewCheck() {
		// This goes through the pool, so a listener may run after the caller has already started
		// the next check.
		executor.submit( () -> {
			for( ReadyToStartNewCheckListener listener : getReadyToStartNewCheckListeners() ) {
				listener.eventReadyToStartNewCheck();
			}
		} );
	}
	
	/**
	 * Listeners can be registered in this set, but no method in this class sends an event to it.
	 */
	public Set<ShowCustomerMessageListener> getShowCustomerMessageListeners() {
		if( showCustomerMessageListeners == null ) {
			showCustomerMessageListeners = new HashSet<>();
		}
		return showCustomerMessageListeners;
	}
	
	public void addShowCustomerMessageListener( ShowCustomerMessageListener listener ) {
		getShowCustomerMessageListeners().add( listener );
	}
	
	public Set<BarcodeScannerOperationsListener> getBarcodeScannerOperationsListeners() {
		if( barcodeScannerOperationsListeners == null ) {
			barcodeScannerOperationsListeners = new HashSet<>();
		}
		return barcodeScannerOperationsListeners;
	}
	
	public void addBarcodeScannerOperationsListener( BarcodeScannerOperationsListener barcodeScannerOperations ) {
		getBarcodeScannerOperationsListeners().add( barcodeScannerOperations );
	}
	
	public void eventNotFoundBarcode( String barcode ) {
		// The barcode string reaches the listeners exactly as given; it is neither normalised nor
		// checked for null.
		executor.submit( ()->{
			for( BarcodeScannerOperationsListener listener : getBarcodeScannerOperationsListeners() ) {
				listener.eventNotFoundBarcode( barcode );
			}
		} );
	}
	
	public void eventScanOutCheck( ProductEntity product ) {
		executor.submit( ()->{
			for( BarcodeScannerOperationsListener listener : getBarcodeScannerOperationsListeners() ) {
				listener.eventScanOutCheck( product );
			}
		} );
	}
	
	
	/**
	 * Adding before the getter has run is fine, because the getter creates the set on demand.
	 */
	public void addCardsOperationsListener( CardsOperationsListener cardsOperations ) {
		getCardsOperationsListeners().add( cardsOperations );
	}
	
	public Set<CardsOperationsListener> getCardsOperationsListeners() {
		if( cardsOperationsListeners == null ) {
			cardsOperationsListeners = new HashSet<>();
		}
		return cardsOperationsListeners;
	}
	
	public void eventInternalCardApplied( PurchaseEntity purchase, String cardNumber ) {
		// The card number is handed to every cards listener as a plain string.
		executor.submit( ()->{
			for( CardsOperationsListener listener : getCardsOperationsListeners() ) {
				listener.eventInternalCardApplied( purchase, cardNumber );
			}
		} );
	}
	
	/**
	 * Like the customer message set, this set has add and remove methods here but no event method
	 * that reads it.
	 */
	public Set<DiscountOperationsListener> getDiscountOperationListeners() {
		if( discountOperationsListeners == null ) {
			discountOperationsListeners = new HashSet<>();
		}
		return discountOperationsListeners;
	}
	
	public void addDiscountOperationListener( DiscountOperationsListener discountOperations ) {
		getDiscountOperationListeners().add( discountOperations );
	}
	
	public Set<CashOperationsListener> getCashOperationListeners() {
		if( cashOperationsListeners == null ) {
			cashOperationsListeners = new HashSet<>();
		}
		return cashOperationsListeners;
	}
	
	public void addCashOperationListener( CashOperationsListener cashOperation ) {
		getCashOperationListeners().add( cashOperation );
	}
	
	@Override
	public void eventCashInStart() {
		// Cash operations listeners also receive eventAttemptSaleDeniedGoods and
		// eventSubtotalCanceled, defined further down.
		executor.submit( ()->{
			for( CashOperationsListener events : getCashOperationListeners() ) {
				events.eventCashInStart();
			}
		} );
	}
	
	@Override
	public void eventCashInFinished( Long amount ) {
		executor.submit( ()->{
			for( CashOperationsListener events : getCashOperationListeners() ) {
				events.eventCashInFinished( amount );
			}
		} );
	}
	
	@Override
	public void eventCashOutStart() {
		executor.submit( ()->{
			for( CashOperationsListener events : getCashOperationListeners() ) {
				events.eventCashOutStart();
			}
		} );
	}
	
	@Override
	public void eventCashOutFinished( Long amount ) {
		executor.submit( ()->{
			for( CashOperationsListener events : getCashOperationListeners() ) {
				events.eventCashOutFinished( amount );
			}
		} );
		
	}

	public Set<CashStateListener> getCashStateListeners() {
		if( cashStateListeners == null ) {
			cashStateListeners = new HashSet<>();
		}
		return cashStateListeners;
	}
	
	public void addCashStateListener( CashStateListener cashStateListener ) {
		// Unlike every other add method, this one ignores null, so the synchronous loop in
		// eventCashSwitchOff never meets a null element added through here.
		if( cashStateListener != null ) {
			getCashStateListeners().add( cashStateListener );
		}		
	}
	
	public void eventCashSwitchOff() {
		// Runs on the caller's thread and returns only after every cash state listener has
		// returned.
		for( CashStateListener events : getCashStateListeners() ) {
			events.eventCashSwitchOff();
		}
	}
	
	/**
	 * Kept private, unlike the other getters. Registration happens through
	 * addServiceDocumentsEventListeners only.
	 */
	private Set<ServiceDocumentsEventsListener> getServiceDocumentsEventListeners() {
		if( serviceDocumentsEventListeners == null ) {
			serviceDocumentsEventListeners = new HashSet<>();
		}
		return serviceDocumentsEventListeners;
	}
	
	public void addServiceDocumentsEventListeners(ServiceDocumentsEventsListener listener) {
		getServiceDocumentsEventListeners().add( listener );
	}
	
	public void eventBankCardPaymentSuccess( AuthorizationData authorizationData ) {
		// Bank card results are delivered to the payment operations set. No separate bank listener
		// set exists.
		executor.submit( ()->{
			for( PaymentOperationsListener listener : getPaymentOperationsListeners() ) {
				listener.eventBankCardPaymentSuccess( authorizationData );
			}
		} );
	}
	
	public void eventBankCardPaymentFailed( AuthorizationData authorizationData ) {
		executor.submit( ()->{
			for( PaymentOperationsListener listener : getPaymentOperationsListeners() ) {
				listener.eventBankCardPaymentFailed( authorizationData );
			}
		} );
	}
	
	@Override
	public void eventPrintX() {
		// The X and Z report events go to service document listeners, each as its own pooled task.
		executor.submit( ()->{
			for( ServiceDocumentsEventsListener listener : getServiceDocumentsEventListeners() ) {
				listener.eventPrintX();
			}
		} );
	}
	
	@Override
	public void eventPrintZ() {
		executor.submit( ()->{
			for( ServiceDocumentsEventsListener listener : getServiceDocumentsEventListeners() ) {
				listener.eventPrintZ();
			}			
		} );
	}
	
	@Override
	public void eventAttemptSaleDeniedGoods( ProductEntity product ) {
		// The denied product goes to cash operations listeners rather than to the goods or barcode
		// sets.
		executor.submit( ()->{
			for( CashOperationsListener listener : getCashOperationListeners() ) {
				listener.eventAttemptSaleDeniedGoods( product );
			}
		} );
	}
	
	@Override
	public void eventSubtotalCanceled() {
		executor.submit( ()->{
			for( CashOperationsListener listener : getCashOperationListeners() ) {
				listener.eventSubtotalCanceled();
			}
		} );
	}
	
	@Override
	public void eventPurchaseCopyPrint( PurchaseEntity purchase ) {
		// Copy print shares the purchase operations set with the original print event above.
		executor.submit( ()->{
			for( PurchaseOperationsListener listener : getPurchaseOperationsListeners() ) {
				listener.eventPurchaseCopyPrint( purchase );
			}
		} );
	}

	public void eventPositionQuantityChangeDenied( PurchaseEntity purchase, PositionEntity position ) {
		// This goes to the position operations set even though it concerns quantity changes.
		executor.submit( ()->{
			for( PositionOperationsListener listener : getPositionOperationsListeners() ) {
				listener.eventPositionQuantityChangeDenied( purchase, position );
			}
		} );
	}
	
	@Override
	public void eventRepeatCheck( PurchaseEntity purchase ) {
		executor.submit( ()->{
			// Repeat check is delivered to goods state listeners, like the goods events near the
			// top.
			for( GoodsStateListener listener : getGoodsStateListeners() ) {
				listener.eventRepeatCheck( purchase );
			}
		} );		
	}
	
	/**
	 * Removing a listener that is absent does nothing. Tasks read the set when they run, not when
	 * they are submitted, so a listener removed after an event is fired but before its task starts
	 * is not called for it.
	 */
	public void removeUserLoginListener( UserLoginListener userLoginListener ) {
		getUserLoginListeners().remove( userLoginListener );
	}
	
	public void removePurchaseStateListener( PurchaseStateListener purchaseStateListener ) {
		getPurchaseListeners().remove( purchaseStateListener );
	}
	
	public void removeGoodsStateListener( GoodsStateListener goodsStateListener ) {
		getGoodsStateListeners().remove( goodsStateListener );
	}
	
	public void removePurchaseOperationsListener( PurchaseOperationsListener purchaseOperationsListener ) {
		getPurchaseOperationsListeners().remove( purchaseOperationsListener );
	}
	
	public void removeLoyalProcessingListener( LoyalProcessingListener loyalProcessingListener ) {
		getLoyalProcessingListeners().remove( loyalProcessingListener );
	}
	
	public void removeCashDrawerListener( CashDrawerListener cashDrawerListener ) {
		getCashDrawerListeners().remove( cashDrawerListener );
	}
	
	public void removePositionOperationsListener( PositionOperationsListener positionOperationsListener ) {
		getPositionOperationsListeners().remove( positionOperationsListener );
	}
	
	public void removePaymentOperationsListener( PaymentOperationsListener paymentOperationsListener ) {
		getPaymentOperationsListeners().remove( paymentOperationsListener );
	}
	
	public void removeBarcodeScannerOperationsListener( BarcodeScannerOperationsListener barcodeScannerOperationsListener ) {
		getBarcodeScannerOperationsListeners().remove( barcodeScannerOperationsListener );
	}
	
	public void removeCardsOperationsListener( CardsOperationsListener cardsOperationsListener ) {
		getCardsOperationsListeners().remove( cardsOperationsListener );
	}
	
	public void removeDiscountOperationListener( DiscountOperationsListener discountOperationsListener ) {
		getDiscountOperationListeners().remove( discountOperationsListener );
	}
	
	public void removeCashOperationListener( CashOperationsListener cashOperationsListener ) {
		getCashOperationListeners().remove( cashOperationsListener );
	}
	
	/**
	 * This removes from the private service documents set; removal has the same timing as the
	 * other remove methods.
	 */
	public void removeServiceDocumentsEventListenrs( ServiceDocumentsEventsListener serviceDocumentsEventsListener ) {
		getServiceDocumentsEventListeners().remove( serviceDocumentsEventsListener );
	}
	
	/**
	 * Names pool threads so that event delivery threads can be told apart in thread dumps and
	 * logs.
	 */
	private static class EventsThreadFactory implements ThreadFactory {
		
		/**
		 * Shared by every thread this factory creates. The first thread is named
		 * TechProcessEventsImpl_0, the next TechProcessEventsImpl_1, and so on.
		 */
		AtomicInteger threadIndex = new AtomicInteger( 0 );
		
		@Override
		public Thread newThread( Runnable r ) {
			String nameCommon = "TechProcessEventsImpl_" + threadIndex.getAndIncrement();
			// If the runnable is itself a Thread, that object is renamed and returned instead of
			// being wrapped, with its class name appended, for example TechProcessEventsImpl_3_
			// followed by that class name.
			if( r instanceof Thread ) {
				Thread thread = (Thread) r;
				thread.setName( nameCommon + "_" + r.getClass().getName() );
				return thread;
			}
			// Otherwise a new thread wraps the runnable, carrying only the numbered common name.
			return new Thread( r, nameCommon );
		}
		
	}
}
