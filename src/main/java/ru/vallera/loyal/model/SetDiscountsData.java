package ru.vallera.loyal.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.interfaces.ILoyTechProcess;

/**
 * A goods set one plugin of an action formed: its discount on each position (by position number)
 * and the total discount of the set.
 */
public class SetDiscountsData {

	private final String advertisingActionGUID;
	private final Long pluginNumber;
	private final Map<Long, DiscountPositionEntity> positionDiscounts = new LinkedHashMap<>();
	private long setDiscount;
	private boolean deleted;

	public SetDiscountsData(String advertisingActionGUID, Long pluginNumber) {
		this.advertisingActionGUID = advertisingActionGUID;
		this.pluginNumber = pluginNumber;
	}

	/**
	 * Sets of the same action joined into one (a set standing alone for its action is kept as it is).
	 */
	public static List<SetDiscountsData> collapseByAdvertisingAction(List<SetDiscountsData> sets) {
		Map<String, SetDiscountsData> byAction = new LinkedHashMap<>();
		for (SetDiscountsData set : sets) {
			SetDiscountsData there = byAction.get(set.advertisingActionGUID);
			if (there == null) {
				byAction.put(set.advertisingActionGUID, set);
			} else {
				SetDiscountsData joined = new SetDiscountsData(there.advertisingActionGUID, there.pluginNumber);
				joined.positionDiscounts.putAll(there.positionDiscounts);
				joined.positionDiscounts.putAll(set.positionDiscounts);
				joined.setDiscount = there.setDiscount + set.setDiscount;
				byAction.put(set.advertisingActionGUID, joined);
			}
		}
		return new ArrayList<>(byAction.values());
	}

	/**
	 * Sets giving the bigger discount first; of equal ones, the set of the action with the higher
	 * priority (lower value).
	 */
	public static Comparator<SetDiscountsData> getComparator(ILoyTechProcess techProcess) {
		return Comparator.comparingLong((SetDiscountsData s) -> -s.setDiscount).thenComparingDouble(s -> {
			AdvertisingActionEntity action = techProcess.getAdvertisingAction(s.advertisingActionGUID);
			return action == null ? Double.MAX_VALUE : action.getPriority();
		});
	}

	/**
	 * True when the discount belongs to a set of the list that is not deleted.
	 */
	public static boolean isSetDiscountApplied(List<SetDiscountsData> sets, DiscountPositionEntity discount) {
		if (sets == null || discount == null) {
			return false;
		}
		for (SetDiscountsData set : sets) {
			if (!set.deleted && Objects.equals(set.advertisingActionGUID, discount.getAdvertisingActionGUID())
					&& Objects.equals(set.pluginNumber, discount.getPluginNumber())) {
				return true;
			}
		}
		return false;
	}

	public String getAdvertisingActionGUID() {
		return advertisingActionGUID;
	}

	public Long getPluginNumber() {
		return pluginNumber;
	}

	public void putPositionDiscount(Long positionNumber, DiscountPositionEntity discount) {
		positionDiscounts.put(positionNumber, discount);
	}

	public DiscountPositionEntity getPositionDiscount(Long positionNumber) {
		return positionDiscounts.get(positionNumber);
	}

	public long getSetDiscount() {
		return setDiscount;
	}

	public void setSetDiscount(long setDiscount) {
		this.setDiscount = setDiscount;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public String toString() {
		return "SetDiscountsData[action=" + advertisingActionGUID + ", plugin=" + pluginNumber + ", discount=" + setDiscount
				+ ", deleted=" + deleted + "]";
	}
}
