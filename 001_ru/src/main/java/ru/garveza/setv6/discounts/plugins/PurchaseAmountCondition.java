/*
 * Action condition on the purchase check sum: at least summa, below summa, or in the half-open
 * range from summa up to maxValue. errors() validates the configuration, and isConditionExecuted
 * returns false while it reports anything.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;

public class PurchaseAmountCondition implements IExternalConditionPlugin {

	public static enum TypeOfComparison {
		MORE, LESS, BETWEEN;
	}

	/**
	 * Lower bound for MORE and BETWEEN, upper bound for LESS; must be positive.
	 */
	private long summa;
	/**
	 * Exclusive upper bound, read only in BETWEEN mode, where it must exceed summa.
	 */
	private long maxValue;
	private TypeOfComparison typeOfComparison = TypeOfComparison.MORE;

	/**
	 * Leaves summa at zero, so the condition stays invalid until the fields are set.
	 */
	public PurchaseAmountCondition() {

	}

	public PurchaseAmountCondition(long value, TypeOfComparison typeOfComparison) {
		this.summa = value;
		this.typeOfComparison = typeOfComparison;
	}

	public PurchaseAmountCondition(long minValue, long maxValue) {
		this.summa = minValue;
		this.maxValue = maxValue;
		this.typeOfComparison = TypeOfComparison.BETWEEN;
	}

	@Override
	public List<String> errors() {
		List<String> errors = new ArrayList<String>();
		if (summa <= 0) {
			errors.add("Value of the summa field is not defined.");
		}

		if (typeOfComparison == null) {
			errors.add("Not specified type of comparison.");
		}

		if (typeOfComparison == TypeOfComparison.BETWEEN) {
			if (maxValue <= 0) {
				errors.add("Value of the maxValue field is not defined.");
			} else if (maxValue <= summa) {
				errors.add("Value of the maxValue field is less than value of the summa (minValue) field.");
			}
		}

		return errors.isEmpty() ? null : errors;
	}

	@Override
	public boolean isConditionExecuted(CalculateSession session, Purchase purchase, AdvertisingActionEntity advertisingAction) {
		if (purchase == null) {
			return false;
		}

		if (errors() != null) {
			return false;
		}
		// A missing check sum counts as zero, which fails MORE and BETWEEN because summa must be
		// positive, and passes LESS.
		long sum = purchase.getCheckSum() == null ? 0 : purchase.getCheckSum();
		switch (typeOfComparison) {
		case MORE:
			return sum >= summa;
		case BETWEEN:
			// With summa 1000 and maxValue 5000, sums 1000 and 4999 match while 5000 does not.
			return sum >= summa && sum < maxValue;
		case LESS:
			return sum < summa;
		default:
			return false;
		}
	}

	@Override
	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.CONDITION_PURCHASE_AMOUNT;
	}
}
