/*
 * Turns a calculated purchase into a LoyTransactionEntity with one row for each discount of each
 * position, then passes it to the subclass's saveOrUpdate. Each row refers to an action record
 * looked up by guid. The first lookup for a guid calls findAdvAction, and when that finds nothing
 * it builds a record and stores it through saveAdvAction. The record is then cached in a static
 * map that every instance shares until clearCache runs.
 */
package ru.vallera.loyal.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.vallera.discount.processing.entity.LoyAdvActionInPurchaseEntity;
import ru.vallera.discount.processing.entity.LoyDiscountPositionEntity;
import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;

/**
 * Stores the result of a calculation as a loyalty transaction: one row per discount of a position,
 * naming its action. The action records are kept in memory by guid once stored.
 */
public abstract class AdvResultPersistenceManager {

	/**
	 * A static ConcurrentHashMap, so computeIfAbsent runs the load-or-create step at most once per
	 * guid across all instances and threads.
	 */
	private static final Map<String, LoyAdvActionInPurchaseEntity> ADV_ACTIONS = new ConcurrentHashMap<>();

	/**
	 * Filled once in the constructor. When two actions share a guid, the later one replaces the
	 * earlier.
	 */
	private final Map<String, AdvertisingActionEntity> actions = new HashMap<>();

	protected AdvResultPersistenceManager(Collection<AdvertisingActionEntity> actions) {
		for (AdvertisingActionEntity action : actions) {
			this.actions.put(action.getGuid(), action);
		}
	}

	/**
	 * Forgets the action records kept in memory (the actions changed).
	 */
	public static void clearCache() {
		ADV_ACTIONS.clear();
	}

	/**
	 * @return the stored transaction, or null when the purchase got no discount
	 */
	public LoyTransactionEntity saveProcessedPurchase(Purchase purchase) {
		LoyTransactionEntity tx = new LoyTransactionEntity();
		Date now = new Date();
		// -1 is written for the cash and shift numbers, and for the purchase number when the
		// purchase has none.
		tx.setCashNumber(-1L);
		tx.setShiftNumber(-1L);
		tx.setPurchaseNumber(purchase.getNumber() == null ? -1L : purchase.getNumber());
		tx.setSaleTime(purchase.getDateCreate() == null ? now : purchase.getDateCreate());
		tx.setTransactionTime(now);
		tx.setOperationType(purchase.getOperationType());
		tx.setDiscountValueTotal(purchase.getDiscountValueTotal());
		// Adds up every position's sum, including positions without discounts. For example,
		// positions of 10000 and 5000 with only the first discounted give an amount of 15000.
		long amount = 0L;
		for (Position position : purchase.getPositions()) {
			amount += position.getSum();
			// A position without a discount batch adds to the amount but gives no rows.
			if (position.getDiscountBatch() == null) {
				continue;
			}
			for (DiscountPositionEntity discount : position.getDiscountBatch().getDiscounts()) {
				LoyDiscountPositionEntity row = new LoyDiscountPositionEntity();
				row.setAdvAction(getAdvAction(discount.getAdvertisingActionGUID()));
				row.setDiscountAmount(discount.getValueCalculated() == null ? 0L : discount.getValueCalculated());
				// The row is flagged as a purchase discount only when the description equals the
				// simple class name "DiscountPurchaseEntity".
				row.setDiscountPurchase(DiscountPurchaseEntity.class.getSimpleName().equals(discount.getDescription()));
				row.setGoodCode(position.getGoodsItem());
				row.setQnty(discount.getCount());
				// A position with no number gets order 0.
				row.setPositionOrder(position.getNumber() == null ? 0 : position.getNumber().intValue());
				row.setCardNumber(discount.getCardNumber());
				tx.getDiscountPositions().add(row);
			}
		}
		tx.setPurchaseAmount(amount);
		// When no position had a discount, nothing is saved and null is returned, and the
		// transaction built above is dropped.
		return tx.getDiscountPositions().isEmpty() ? null : saveOrUpdate(tx);
	}

	private LoyAdvActionInPurchaseEntity getAdvAction(String guid) {
		// A null guid throws NullPointerException, because ConcurrentHashMap accepts no null keys.
		return ADV_ACTIONS.computeIfAbsent(guid, g -> {
			LoyAdvActionInPurchaseEntity result = findAdvAction(g);
			if (result == null) {
				result = new LoyAdvActionInPurchaseEntity();
				result.setGuid(g);
				// A guid not passed to the constructor still gets a record, but it holds only the
				// guid.
				AdvertisingActionEntity action = actions.get(g);
				if (action != null) {
					result.setActionName(action.getName());
					result.setApplyMode(action.getMode());
				}
				// The cached object is whatever saveAdvAction returns, so later rows share that
				// instance.
				result = saveAdvAction(result);
			}
			return result;
		});
	}

	protected abstract LoyAdvActionInPurchaseEntity findAdvAction(String guid);

	protected abstract LoyAdvActionInPurchaseEntity saveAdvAction(LoyAdvActionInPurchaseEntity advAction);

	public abstract LoyTransactionEntity saveOrUpdate(LoyTransactionEntity tx);
}
