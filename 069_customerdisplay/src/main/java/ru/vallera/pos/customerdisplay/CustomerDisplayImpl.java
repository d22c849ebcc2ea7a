/*
 * Drives a customer-facing display from point-of-sale events. During start it registers as a
 * listener for position, goods, loyalty, login, purchase, payment, new-check and customer-message
 * events on TechProcessEvents. It turns each event into a display call, choosing the refund or
 * sale variant from purchase.isRefund(). Most display calls are wrapped as tasks and submitted to
 * a single-thread executor, so the event thread does not wait on the device. Each task checks that
 * the module is started and that a plugin is set, then hands the plugin the entities plus a map
 * built by Dataset. The constructor must select the plugin through init before start opens it;
 * stop closes it and returns the state to LOADED.
 */
package ru.vallera.pos.customerdisplay;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.vallera.pos.HardwareModuleState;
import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.events.GoodsStateListener;
import ru.vallera.pos.check.events.PaymentOperationsListener;
import ru.vallera.pos.check.events.PositionOperationsListener;
import ru.vallera.pos.check.events.PurchaseOperationsListener;
import ru.vallera.pos.check.events.PurchaseStateListener;
import ru.vallera.pos.check.events.ReadyToStartNewCheckListener;
import ru.vallera.pos.check.events.ShowCustomerMessageListener;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayConfigException;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayException;
import ru.vallera.pos.customerdisplay.plugin.CustomerDisplayPluginAbstract;
import ru.vallera.pos.loyal.LoyalProcessingListener;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.user.events.UserLoginListener;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;

/**
 * Implementation modules {@link CustomerDisplay}
 */
@Service
public class CustomerDisplayImpl implements CustomerDisplay, PositionOperationsListener, GoodsStateListener,
    LoyalProcessingListener, UserLoginListener, PurchaseStateListener, PurchaseOperationsListener, PaymentOperationsListener,
    ReadyToStartNewCheckListener, ShowCustomerMessageListener {

  private static final Logger Log = LoggerFactory.getLogger(CustomerDisplayImpl.class);

  /**
   * Passed to Dataset.textNotificationInfo together with the free text for a customer message.
   */
  private static final String SEPARATOR = "\n";

  // single worker; only the most recent pending display task is kept
  private final ExecutorService executor = ExecutorUtils.namedExecutor(getClass(),
      tf -> new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, ExecutorUtils.mostRecentQueue(), tf));

  /**
   * Becomes STARTED only after plugin.open returns in start, and goes back to LOADED in stop.
   * Every display operation checks it, so a call made before start or after stop logs a
   * not-started error and nothing is drawn.
   */
  private HardwareModuleState state = HardwareModuleState.LOADED;

  /**
   * Set once by init from the constructor. If it is null, every operation fails its plugin check,
   * and that failure is logged instead of thrown.
   */
  private CustomerDisplayPluginAbstract plugin;

  private TechProcessEvents techProcessEvents;

  /**
   * Read when the instance is created; defineJPE takes the shop name, INN and organization from it
   * for the welcome and service screens.
   */
  private CashSettings settings = SettingsManager.getSettings(CashSettings.class);

  @Autowired
  public CustomerDisplayImpl(TechProcessEvents techProcessEvents) {
    this.techProcessEvents = techProcessEvents;
    // Calling init here means the plugin is already chosen by the time the container calls start.
    init(new PluginsLoader<>("customerDisplay"));
  }

  /**
   * If the module is already started, or if plugin.open throws a CustomerDisplayException, the
   * state stays as it was and no listener is registered.
   */
  @PostConstruct
  public void start(){
    try {
      checkModuleAlreadyStarted();
      checkDisplayPluginDefined();
      plugin.open();
      state = HardwareModuleState.STARTED;
      // Listeners are added only after the state is STARTED, so the first event that arrives
      // already passes checkModuleStarted.
      techProcessEvents.addPositionOperationsListener(this);
      techProcessEvents.addGoodsStateListener(this);
      techProcessEvents.addLoyalProcessingListener(this);
      techProcessEvents.addUserLoginListener(this);
      techProcessEvents.addPurchaseStateListener(this);
      techProcessEvents.addPurchaseOperationsListener(this);
      techProcessEvents.addPaymentOperationsListener(this);
      techProcessEvents.addReadyToStartNewCheckListener(this);
      techProcessEvents.addShowCustomerMessageListener(this);
    } catch (CustomerDisplayException e) {
      log(e);
    }
    // This sits outside the try, so the service screen is queued even when starting failed; in
    // that case its task only logs that the module is not started.
    serviceNotification();
  }

  @Override
  public void init(PluginsLoader<CustomerDisplayPluginAbstract> pluginsLoader) {
    // The primary plugin comes from the loader's current provider.
    CustomerDisplayPluginAbstract primaryPlugin = pluginsLoader.loadPlugin(pluginsLoader.getCurrentProvider());
    // When the device reports a customer display, the plugin named "viki" becomes the active
    // provider and receives the primary plugin through setPrimaryPlugin. Otherwise the primary
    // plugin is used directly.
    if(DeviceInfo.getInfo().hasCustomerDisplay()) {
      CustomerDisplayPluginAbstract secondaryPlugin = pluginsLoader.loadPlugin("viki");
      secondaryPlugin.setPrimaryPlugin(primaryPlugin);
      setProvider(secondaryPlugin);
    } else {
      setProvider(primaryPlugin);
    }
  }

  @Override
  public void eventAddGoods(PurchaseEntity purchase, PositionEntity position) {
    // A null purchase takes the sale path. A refund purchase shows the position as a return, with
    // no base product id and no base check.
    if(purchase == null){
      addPositionEnd(position, purchase);
    } else if (purchase.isRefund()) {
      addPositionReturnEnd(position, null, null, purchase);
    } else {
      addPositionEnd(position, purchase);
    }
  }

  /**
   * Listeners registered in start are not removed here, so events that come later still queue
   * tasks, and each of those tasks logs a not-started error.
   */
  @Override
  public void stop(){
    try {
      checkModuleStarted();
      checkDisplayPluginDefined();
      plugin.close();
      state = HardwareModuleState.LOADED;
    } catch (CustomerDisplayException e) {
      log(e);
    }
  }

  /**
   * Runs synchronously on the caller's thread, not through the executor. Returns 0 when the module
   * is not started or no plugin is set.
   */
  @Override
  public synchronized int getColumnsCount(){
    try {
      checkModuleStarted();
      checkDisplayPluginDefined();
      return plugin.getColumnsCount();
    } catch (CustomerDisplayException e) {
      log(e);
      return 0;
    }
  }

  /**
   * Same rules as getColumnsCount: the call runs synchronously and falls back to 0 on a logged
   * error.
   */
  @Override
  public synchronized int getRowsCount() {
    try {
      checkModuleStarted();
      checkDisplayPluginDefined();
      return plugin.getRowsCount();
    } catch (CustomerDisplayException e) {
      log(e);
      return 0;
    }
  }

  @Override
  public void textNotification(String data){
    // The lambda captures the arguments, and the started and plugin checks run when the worker
    // executes the task, not when it is queued. A stop that happens between the two makes the task
    // log an error instead of drawing.
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.textNotification(new Dataset().textNotificationInfo(data, SEPARATOR));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPositionStart(PositionEntity position, PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            // Passes the raw entities and the Dataset map, so the plugin can use either one.
            plugin.addPositionStart(position, purchase, new Dataset().addPositionStartInfo(position, purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPositionEnd(PositionEntity position, PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.addPositionEnd(position, purchase, new Dataset().addPositionEndInfo(position, purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  /**
   * Unlike the other queued operations, this one passes no Dataset map; only the name, price and
   * weight reach the plugin.
   */
  @Override
  public void weightPosition(String productName, Long productPrice, WeightInfo weightInfo){
    setCurrentTask(() -> {
      try {
        checkModuleStarted();
        checkDisplayPluginDefined();
        plugin.weightPosition(productName, productPrice, weightInfo);
      } catch (CustomerDisplayException e) {
        log(e);
      }
    });
  }

  @Override
  public void addPositionReturnStart(PositionEntity position, Integer baseProductId, String baseCheck,
      PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.addPositionReturnStart(position, baseProductId, baseCheck, purchase, new Dataset()
                .addPositionReturnStartInfo(position, baseProductId, baseCheck, purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPositionReturnEnd(PositionEntity position, Integer baseProductId, String baseCheck,
      PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.addPositionReturnEnd(position, baseProductId, baseCheck, purchase, new Dataset()
                .addPositionReturnEndInfo(position, baseProductId, baseCheck, purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPositionReturnByPos(PositionEntity position, Integer baseProductId, String baseCheck,
      PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            // The Dataset map here is built from the position alone; the base ids, check and
            // purchase reach the plugin only as arguments.
            plugin.addPositionReturnByPos(position, baseProductId, baseCheck, purchase, new Dataset()
                .addPositionReturnByPosInfo(position));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void deletePosition(PositionEntity position, PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            // The map is built from the purchase only, not from the deleted position.
            plugin.deletePosition(position, purchase, new Dataset().deletePosition(purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void deletePositionReturn(PositionEntity position, Integer baseProductId, String baseCheck, PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            // Like deletePosition, the map for a deleted return position is built from the
            // purchase alone.
            plugin.deletePositionReturn(position, baseProductId, baseCheck, purchase,
                new Dataset().deletePositionReturn(purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPaymentStart(PaymentEntity payment, PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.addPaymentStart(payment, purchase, new Dataset().addPaymentStartInfo(payment, purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPaymentEnd(PaymentEntity payment, PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.addPaymentEnd(payment, purchase, new Dataset().addPaymentEndInfo(payment, purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPaymentReturnStart(PaymentEntity payment, Integer basePaymentId, String baseCheck, PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.addPaymentReturnStart(payment, basePaymentId, baseCheck, purchase,
                new Dataset().addPaymentReturnStartInfo(payment, basePaymentId, baseCheck, purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPaymentReturnEnd(PaymentEntity payment, PurchaseEntity purchase, Integer basePaymentId,
                                  PurchaseEntity basePurchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            // Argument order differs from addPaymentReturnStart: the purchase comes before the
            // base payment id, followed by the base purchase.
            plugin.addPaymentReturnEnd(payment, purchase, basePaymentId, basePurchase,
                new Dataset().addPaymentReturnEndInfo(payment, purchase, basePaymentId, basePurchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void productInformation(ProductEntity product){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.productInformation(product, new Dataset().productInformationInfo(product));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addProductNotification(ProductEntity product, Integer type, String message){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.addProductNotification(product, type, message, new Dataset()
                .addProductNotificationInfo(product, type, message));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void addPaymentNotification(PaymentEntity payment, Boolean isInterrupted, String message){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.addPaymentNotification(payment, isInterrupted, message, new Dataset()
                .addPaymentNotificationInfo(payment, isInterrupted, message));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void discountNotification(PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.discountNotification(purchase, new Dataset().discountNotificationInfo(purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void checkTotalNotification(Long changeSum, PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            // changeSum is the change to give, passed both as an argument and into the map.
            plugin.checkTotalNotification(changeSum, purchase, new Dataset().checkTotalNotificationInfo(changeSum, purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void checkTotalReturnNotification(PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.checkTotalReturnNotification(purchase, new Dataset().checkTotalReturnNotificationInfo(purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void checkCanceledNotification(PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.checkCanceledNotification(purchase, new Dataset().checkCanceledNotificationInfo(purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void checkDeferredNotification(PurchaseEntity purchase){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            plugin.checkDeferredNotification(purchase, new Dataset().checkDeferredNotificationInfo(purchase));
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void welcomeNotification(){
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            // Gets the shop identity from defineJPE and the map of a new Dataset that has had no
            // event-specific call.
            plugin.welcomeNotification(defineJPE(), new Dataset().getMap());
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  @Override
  public void serviceNotification() {
    setCurrentTask(() -> {
          try {
            checkModuleStarted();
            checkDisplayPluginDefined();
            // Same data as welcomeNotification; the plugin decides how the service screen differs.
            plugin.serviceNotification(defineJPE(), new Dataset().getMap());
          } catch (CustomerDisplayException e) {
            log(e);
          }
        });
  }

  /**
   * Synchronized and run immediately on the caller's thread, bypassing the queue, so it can take
   * effect before display tasks that are still pending.
   */
  @Override
  public synchronized void clearText(){
    try {
      checkModuleStarted();
      checkDisplayPluginDefined();
      plugin.clearText();
    } catch (CustomerDisplayException e) {
      log(e);
    }
  }

  /**
   * Also runs on the caller's thread, but it is not synchronized, unlike the other direct calls.
   */
  @Override
  public void verifyDevice() {
    try {
      checkModuleStarted();
      checkDisplayPluginDefined();
      plugin.verifyDevice();
    } catch (CustomerDisplayException e) {
      log(e);
    }
  }
  
  public CustomerDisplayPluginAbstract getProvider(){
    return plugin;
  }

  /**
   * Only replaces the reference and does not open or close any plugin; start opens whichever
   * plugin is set when it runs.
   */
  public void setProvider(CustomerDisplayPluginAbstract provider){
    this.plugin = provider;
  }

  /**
   * Used only by start, so that the plugin is not opened a second time.
   */
  private void checkModuleAlreadyStarted() throws CustomerDisplayException {
    if (state.isStarted()) {
      throw new CustomerDisplayException(ResBundleCustomerDisplay.getString("ERROR_MODULE_IS_ALREADY_STARTED"));
    }
  }

  /**
   * The guard run by every display operation, both queued and direct.
   */
  private void checkModuleStarted() throws CustomerDisplayException {
    if (!state.isStarted()) {
      throw new CustomerDisplayException(ResBundleCustomerDisplay.getString("ERROR_MODULE_IS_NOT_STARTED"));
    }
  }

  private void checkDisplayPluginDefined() throws CustomerDisplayConfigException {
    if (plugin == null) {
      throw new CustomerDisplayConfigException(ResBundleCustomerDisplay.getString("ERROR_CONFIG"));
    }
  }

  private void log(CustomerDisplayException e) {
    // Logs with an empty message and the full exception.
    Log.error("", e);
  }

  @Override
  public void eventAddPosition(PurchaseEntity purchase, PositionEntity position) {
    // Only positions flagged as added manually are redrawn here; for any other position this event
    // changes nothing on the display.
    if(position.isAddedToCheckManually()) {
      if (purchase.isRefund()) {
        addPositionReturnEnd(position, null, null, purchase);
      } else {
        addPositionEnd(position, purchase);
      }
    }
  }

  @Override
  public void eventAddReturnPosition(PurchaseEntity purchase, PositionEntity position) {
    // do nothing
  }

  @Override
  public void eventDeletePosition(PurchaseEntity purchase, PositionEntity position) {
    // When the purchase is null or its last position has been removed, the display returns to the
    // welcome screen instead of showing a deletion.
    if(purchase == null || CollectionUtils.isEmpty(purchase.getPositions())){
      welcomeNotification();
    } else if(purchase.isRefund()){
      deletePositionReturn(position, null, null, purchase);
    } else{
      deletePosition(position, purchase);
    }
  }

  @Override
  public void eventChangePositionQuantity(PurchaseEntity purchase, PositionEntity position) {
    // Uses the same manual-add rule as eventAddPosition and redraws the position with its new
    // quantity through the add-end path.
    if(position.isAddedToCheckManually()) {
      if (purchase.isRefund()) {
        addPositionReturnEnd(position, null, null, purchase);
      } else {
        addPositionEnd(position, purchase);
      }
    }
  }

  @Override
  public void eventChangePositionPrice(PurchaseEntity purchase, PositionEntity position) {
  }

  @Override
  public void eventCancelGoods(PurchaseEntity purchase, PositionEntity position) {
    // Assumes a non-null purchase. If no positions remain, the event is treated as an annulment,
    // which shows the welcome screen.
    if(purchase.getPositions().isEmpty()) {
      eventPurchaseAnnul(purchase);
    } else {
      deletePosition(position, purchase);
    }
  }

  @Override
  public void eventGoodInfo(ProductEntity product) {
    productInformation(product);
  }

  @Override
  public void eventReturnGoodChangeQuantity(PositionEntity position, Long newQuantity) {
    try {
      // Works on the copy from cloneLight. If cloning throws, the error is logged and the original
      // position is shown without the new return quantity.
      position =  position.cloneLight();
      position.setQntyForReturn(newQuantity);
    } catch (CloneNotSupportedException e) {
      Log.error("", e);
    }
    // Purchase and base ids are null; the plugin gets the position and a map built from it.
    addPositionReturnByPos(position, null, null, null);
  }

  @Override
  public void eventWaitGoods(PurchaseEntity purchase) {
    // Passes the purchase's total discount, but eventPurchaseDiscount ignores that value.
    eventPurchaseDiscount(purchase, purchase.getDiscountValueTotal());
  }

  @Override
  public void eventPurchaseDiscount(PurchaseEntity purchase, Long purchaseDiscountValueTotal) {
    // The discount amount argument is unused; the Dataset map and the plugin read what they need
    // from the purchase.
    discountNotification(purchase);
  }

  @Override
  public void eventAccessDenied() {
  }

  @Override
  public void eventUserLogin(UserEntity loggedUser) {
    // Logging in shows the welcome screen; logging out in eventUserLogout shows the service
    // screen.
    welcomeNotification();
  }

  @Override
  public void eventUserLogout(UserEntity loggedUser) {
    serviceNotification();
  }

  @Override
  public void eventPurchaseStart(PurchaseEntity purchase) {
    // Fires only when the purchase already holds positions. For example, with three positions the
    // one at index 2 is shown as the just-added position.
    if(purchase != null && purchase.getPositions() != null && !purchase.getPositions().isEmpty()) {
      PositionEntity lastPos = purchase.getPositions().get(purchase.getPositions().size() - 1);
      addPositionEnd(lastPos, purchase);
    }
  }

  @Override
  public void eventPurchaseEnd(PurchaseEntity purchase) {
  }

  @Override
  public void eventPurchaseStartAnnul(PurchaseEntity purchase) {
    // Announcing the start of an annulment shows the canceled message; the completed annulment in
    // eventPurchaseAnnul returns to the welcome screen.
    checkCanceledNotification(purchase);
  }

  @Override
  public void eventPurchaseAnnul(PurchaseEntity purchase) {
    welcomeNotification();
  }

  @Override
  public void eventPurchaseStartDefer(PurchaseEntity purchase) {
    // Same pattern for deferral: the deferred message first, then the welcome screen once
    // eventPurchaseDefer arrives.
    checkDeferredNotification(purchase);
  }

  @Override
  public void eventPurchaseDefer(PurchaseEntity purchase) {
    welcomeNotification();
  }

  @Override
  public void eventPurchasePrint(PurchaseEntity purchase) {
  }

  @Override
  public void eventAddPaymentStart(PurchaseEntity purchase, PaymentEntity payment) {
    // Refunds use the return variants with null base payment id and base check.
    if (purchase.isRefund()) {
      addPaymentReturnStart(payment, null, null, purchase);
    } else {
      addPaymentStart(payment, purchase);
    }
  }

  @Override
  public void eventAddPaymentEnd(PurchaseEntity purchase, PaymentEntity payment) {
    if (purchase.isRefund()) {
      // For refunds the base payment id and base purchase are null, so the plugin works from the
      // payment and purchase alone.
      addPaymentReturnEnd(payment, purchase, null, null);
    } else {
      addPaymentEnd(payment, purchase);
    }
  }

  @Override
  public void eventAddPaymentNotification(PaymentEntity payment, Boolean isInterrupted, String message) {
    addPaymentNotification(payment, isInterrupted, message);
  }

  @Override
  public void eventPaymentsComplete(PurchaseEntity purchase, Long change) {

    // A refund total carries no change; a sale passes the change amount on to the display.
    if (purchase.isRefund()) {
      checkTotalReturnNotification(purchase);
    } else {
      checkTotalNotification(change, purchase);
    }
  }

  @Override
  public void eventReadyToStartNewCheck() {
    // The welcome screen marks that the display is ready for the next check.
    welcomeNotification();
  }

  private JuristicPerson defineJPE(){
    // Built anew on every call from the settings object, filling shop name, INN and organization.
    JuristicPerson jpe = new JuristicPerson();
    jpe.setShopName(settings.getShopName());
    jpe.setINN(settings.getShopINN());
    jpe.setJuristicPersonName(settings.getShopOrganization());
    return jpe;
  }

  @Override
  public void eventAddPayment(PurchaseEntity purchase, PaymentEntity payment) {
    // do nothing
  }

  @Override
  public void eventAddCashlessPayment(PurchaseEntity purchase, PaymentEntity payment) {
    // do nothing
  }

  @Override
  public void eventPurchaseRestoreDefer(PurchaseEntity purchase) {
    // do nothing
  }

  @Override
  public void eventBankCardPaymentSuccess(AuthorizationData authorizationData) {
    // do nothing
  }

  @Override
  public void eventBankCardPaymentFailed(AuthorizationData authorizationData) {
    // do nothing
  }

  @Override
  public void eventShowCustomerMessage(String message) {
    // Free text from the event goes to textNotification and therefore through the executor.
    textNotification(message);
  }

  /**
   * Synchronized, so submissions from different event threads enter the executor one at a time.
   * The wrapper catches any Exception thrown by a task, including runtime errors from plugin code,
   * and logs it here instead of letting it escape to the executor's worker thread.
   */
  private synchronized void setCurrentTask(Runnable task) {
    executor.execute(() -> {
      try {
        task.run();
      } catch (Exception e) {
        Log.error("Unexpected error in display thread", e);
      }
    });
  }

  @Override
  public void eventPurchaseCopyPrint(PurchaseEntity purchase) {
    // do nothing
  }

  @Override
  public void eventPositionQuantityChangeDenied(PurchaseEntity purchase, PositionEntity position) {
    // do nothing
  }

  @Override
  public void eventRepeatCheck(PurchaseEntity purchase){
    //do nothing
  }

}
