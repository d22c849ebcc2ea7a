/*
 * Contract for the purchase screen: callbacks for subtotal, defer, customer, card, clear and
 * position selection are registered through setters that return the manager for chaining, while
 * init, insert, delete, updatePositions and updateSubtotal push receipt data in. It also carries
 * confirmation flags for age and the 20 tax rate, a summarize entity, captions for empty and
 * button states, and raw key, copy and paste input.
 */
package ru.vallera.viki.gwt.places.sale;

import java.util.List;
import java.util.function.Consumer;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.Position;
import ru.vallera.viki.gwt.core.client.dto.PurchaseTotals;
import ru.vallera.viki.gwt.entities.purchase.PurchaseInitEntity;
import ru.vallera.viki.gwt.entities.summarize.SummarizeEntity;
import ru.vallera.viki.gwt.main.Manager;

public interface PurchaseManager extends Manager{
  
  public PurchaseManager onSubtotal(Runnable onSubtotal);

  public PurchaseManager onDefer(Runnable runnable);
  
  public PurchaseManager onAddCustomer(Runnable runnable);
  
  public PurchaseManager onActivateCard(Runnable runnable);

  public void setDiscountsCalculated(boolean discountsCalculated);

  public PurchaseManager onClear(Runnable runnable);

  /**
   * The consumer receives the id of the selected position, the same Long type that delete takes.
   */
  public PurchaseManager setOnSelectPosition(Consumer<Long> selectPosition);

  public PurchaseManager setEmptyTitle(String title);

  void insert(Position position, boolean scroll);

  /**
   * Passes the updated totals together with the id of the removed position.
   */
  void delete(Long positionId, PurchaseTotals totals);

  public void init(PurchaseInitEntity purchase);
  public void setSummarizeEntity(SummarizeEntity summarizeEntity);
  public SummarizeEntity getSummarizeEntity();

  void doPurchaseComplete();

  /**
   * Each confirmation flag is a getter and setter pair; setDiscountsCalculated has a setter only.
   */
  public boolean isAgeConfirmed();
  public void setAgeConfirmed(boolean ageConfirmed);

  public boolean isTax20Confirmed();
  public void setTax20Confirmed(boolean tax20Confirmed);

  public PurchaseManager setEmptyImage(String emptyImage);

  PurchaseManager setEmptyDescription(String descr);

  PurchaseManager setSubtotalCaption(String subtotalCaption);

  PurchaseManager setPayButtonCaption(String payButtonCaption);

  PurchaseManager setClearPurchaseCaption(String clearPurchaseCaption);

  PurchaseManager setConfirmClearPurchaseCaption(String confirmClearPurchaseCaption);

  PurchaseManager setClearButtonVisible(boolean clearButtonVisible);

  PurchaseManager setCardExists(boolean cardExists);

  PurchaseManager setPurchaseActions(String purchaseActions);

  PurchaseManager setOpenTare(boolean openTare);

  PurchaseManager setDefer(boolean defer);

  PurchaseManager setDeferButtonCaption(String deferButtonCaption);

  PurchaseManager setDeferDescription(String deferDesc);

  void setCustomerAddress(String hint, boolean activated, String onBtnCaption);

  void updateSubtotal(PurchaseTotals totals);

  void updatePositions(List<Position> positions);

  void applyRawKey(Key key);

  void copy();

  public void paste();

  public void setLegalEntity(String counterParty);

  void setAdditionalRequisite(String additionalRequisite);

  void setPaymentAgent(String paymentAgent);

}
