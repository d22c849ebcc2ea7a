package ru.garveza.setv6.discounts.plugins;

import java.io.Serializable;

/**
 * One condition of GroupCondition: how many goods of the group (count at 1000 per piece) for how
 * much (amount, kopecks) the purchase must hold.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum TypeOfComparison {
		MORE, LESS, EQUAL
	}

	public enum TypeOfSumComparison {
		MORE, LESS
	}

	private String name;
	private String code;
	private long count;
	private long amount;
	private boolean uniqueGoods;
	private TypeOfComparison typeOfComparison;
	private TypeOfSumComparison typeOfSumComparison;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public long getCount() {
		return count;
	}

	public long getAmount() {
		return amount;
	}

	public boolean isUniqueGoods() {
		return uniqueGoods;
	}

	public TypeOfComparison getTypeOfComparison() {
		return typeOfComparison;
	}

	public TypeOfSumComparison getTypeOfSumComparison() {
		return typeOfSumComparison;
	}
}
