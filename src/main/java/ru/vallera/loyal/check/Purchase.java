/*
 * Holds one purchase for the loyalty calculation: its positions, purchase-level discounts, applied
 * action records, card and customer data and the manual action guids. The discount and
 * applied-action lists are created on first get, so their getters never return null even while the
 * field is still null. clone gives each calculation attempt its own positions and discounts, so
 * actions can be tried on a copy without changing the original, while the elements of the other
 * lists stay shared. The toString variants print the purchase at three levels of detail.
 */
package ru.vallera.loyal.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.vallera.loyal.check.discount.AdvertisingActionResultEntity;
import ru.vallera.loyal.check.discount.AppliedActionInfo;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;

/**
 * A purchase as the loyalty calculation sees it. Sums are in kopecks.
 */
public class Purchase implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long number;
	private Date dateCreate;
	/** true: sale, false: return */
	private boolean operationType = true;
	/** sum of the positions before the discounts */
	private Long checkSum;
	private long discountValue;
	private long discountValueTotal;
	private List<Position> positions = new ArrayList<>();
	private List<DiscountPurchaseEntity> discounts;
	private List<AppliedActionInfo> appliedActionsInfo;
	private List<AdvertisingActionResultEntity> advertisingActionResults = new ArrayList<>();
	private Customer customer;
	private List<CardInfo> cardsInfo = new ArrayList<>();
	/** guids of the manual actions the cashier chose */
	private Set<String> manualActionGuids = new HashSet<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getNumber() {
		return number;
	}

	public void setNumber(Long number) {
		this.number = number;
	}

	public Date getDateCreate() {
		return dateCreate;
	}

	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}

	public boolean getOperationType() {
		return operationType;
	}

	public void setOperationType(boolean operationType) {
		this.operationType = operationType;
	}

	public Long getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(Long checkSum) {
		this.checkSum = checkSum;
	}

	public long getDiscountValue() {
		return discountValue;
	}

	public void setDiscountValue(long discountValue) {
		this.discountValue = discountValue;
	}

	public long getDiscountValueTotal() {
		return discountValueTotal;
	}

	public void setDiscountValueTotal(long discountValueTotal) {
		this.discountValueTotal = discountValueTotal;
	}

	public List<Position> getPositions() {
		return positions;
	}

	public void setPositions(List<Position> positions) {
		this.positions = positions;
	}

	/**
	 * The position with the id, or else with the number.
	 */
	public Position getPositionById(Long id, Long number) {
		// A match by id wins over any match by number: all positions are searched by id first, and
		// only when none has the id (or id is null) are they searched by number. For example, id 7
		// with no such position and number 2 returns the position numbered 2, and null comes back
		// when neither matches.
		for (Position position : positions) {
			if (id != null && id.equals(position.getId())) {
				return position;
			}
		}
		for (Position position : positions) {
			if (number != null && number.equals(position.getNumber())) {
				return position;
			}
		}
		return null;
	}

	public List<DiscountPurchaseEntity> getDiscounts() {
		// Created lazily, so a purchase whose discounts were set to null gets a fresh empty list
		// here, and items added to the returned list stay on the purchase.
		if (discounts == null) {
			discounts = new ArrayList<>();
		}
		return discounts;
	}

	public void setDiscounts(List<DiscountPurchaseEntity> discounts) {
		this.discounts = discounts;
	}

	public void addPurchaseDiscount(DiscountPurchaseEntity discount) {
		getDiscounts().add(discount);
	}

	public List<AppliedActionInfo> getAppliedActionsInfo() {
		// Same lazy creation as the discounts list.
		if (appliedActionsInfo == null) {
			appliedActionsInfo = new ArrayList<>();
		}
		return appliedActionsInfo;
	}

	public AppliedActionInfo getAppliedActionsInfo(String actionGuid) {
		// Returns the first record with the guid; a null guid matches a record whose guid is null.
		for (AppliedActionInfo info : getAppliedActionsInfo()) {
			if (Objects.equals(actionGuid, info.getActionGuid())) {
				return info;
			}
		}
		return null;
	}

	public void setAppliedActionsInfo(List<AppliedActionInfo> appliedActionsInfo) {
		this.appliedActionsInfo = appliedActionsInfo;
	}

	public void deleteActionFromAppliedActionsInfo(String actionGuid) {
		getAppliedActionsInfo().removeIf(info -> Objects.equals(actionGuid, info.getActionGuid()));
	}

	public List<AdvertisingActionResultEntity> getAdvertisingActionResults() {
		return advertisingActionResults;
	}

	public void addAdvertisingActionResult(AdvertisingActionResultEntity result) {
		advertisingActionResults.add(result);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public List<CardInfo> getCardsInfo() {
		return cardsInfo;
	}

	public Set<String> getManualActionGuids() {
		return manualActionGuids;
	}

	/**
	 * A copy with copies of the positions (and their discounts) and of the lists.
	 */
	@Override
	public Purchase clone() {
		try {
			Purchase result = (Purchase) super.clone();
			// Positions are copied with cloneWithDisc so each copy gets its own discount batch and
			// discounts; otherwise discounts added on the copy would land on the original's
			// positions.
			result.positions = new ArrayList<>();
			for (Position position : positions) {
				result.positions.add(position.cloneWithDisc());
			}
			if (discounts != null) {
				result.discounts = new ArrayList<>();
				for (DiscountPurchaseEntity discount : discounts) {
					result.discounts.add(discount.clone());
				}
			}
			// These lists are new, but their elements (applied action records, results, cards) are
			// the same objects as in the original, as are customer and dateCreate through
			// super.clone.
			result.appliedActionsInfo = appliedActionsInfo == null ? null : new ArrayList<>(appliedActionsInfo);
			result.advertisingActionResults = new ArrayList<>(advertisingActionResults);
			result.cardsInfo = new ArrayList<>(cardsInfo);
			result.manualActionGuids = new HashSet<>(manualActionGuids);
			return result;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; it is rethrown unchecked so
			// clone need not declare it.
			throw new IllegalStateException(e);
		}
	}

	public String toStringShort() {
		return "Purchase[number=" + number + ", checkSum=" + checkSum + ", discount=" + discountValueTotal + ", positions=" + positions.size() + "]";
	}

	public String toStringDiscountsOnly() {
		// Prints the discounts field itself, so it shows null when the list was never created.
		StringBuilder sb = new StringBuilder("discounts: ").append(discounts);
		for (Position position : positions) {
			sb.append("\n").append(position.getNumber()).append(": ").append(position.getDiscountBatch());
		}
		return sb.toString();
	}

	public String toStringDetailed() {
		StringBuilder sb = new StringBuilder(toStringShort());
		for (Position position : positions) {
			sb.append("\n").append(position);
		}
		return sb.append("\ndiscounts: ").append(discounts).toString();
	}

	@Override
	public String toString() {
		return toStringShort();
	}
}
