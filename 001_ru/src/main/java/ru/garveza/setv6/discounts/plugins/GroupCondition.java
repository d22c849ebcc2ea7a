/*
 * Requires every configured group to be met by the purchase. For each group, positions whose
 * product group, or any of its super groups, has the same code are totalled by count and by
 * amount. Both totals must pass that group's comparisons. errors() must return null before any
 * check runs, and the session is neither read nor written.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;
import ru.vallera.loyal.product.LoyalGroupEntity;
import ru.vallera.loyal.product.LoyalProductEntity;

/**
 * Плагин условия "Условие по группам"
 */
public class GroupCondition implements IExternalConditionPlugin {

	private static final long serialVersionUID = -6271878367108054381L;

	private List<Group> conditions; // набор условий

	public GroupCondition() {
	}

	public GroupCondition(List<Group> groups) {
		this.conditions = groups;
	}

	@Override
	public List<String> errors() {
		List<String> errors = new ArrayList<String>();
		if (conditions != null) {
			for (Group group : conditions) {
				// A group passes this check with only a name, though matching in isTrue uses only
				// the code.
				if (group.getName() == null && group.getCode() == null) {
					errors.add("Not define group");
				}

				if (group.getCount() < 0) {
					errors.add("Negative count");
				}

				// Comparison types are demanded only when the count is positive.
				if (group.getTypeOfComparison() == null && group.getCount() > 0) {
					errors.add("Not specified type of comparison");
				}

				if (group.getTypeOfSumComparison() == null && group.getCount() > 0) {
					errors.add("Not specified type of sum comparison");
				}

				if (group.getAmount() < 0) {
					errors.add("Negative amount");
				}
			}
		} else {
			errors.add("Not define conditions");
		}
		return errors.isEmpty() ? null : errors;
	}

	@Override
	public boolean isConditionExecuted(CalculateSession session, Purchase purchase,
			AdvertisingActionEntity advertisingAction) {
		if (purchase != null && errors() == null && purchase.getPositions() != null) {
			// Starts true, so an empty group list passes; null groups are skipped.
			boolean result = true;
			for (Group group : conditions) {
				if (group != null) {
					long totalCount = 0;
					long totalAmount = 0;
					for (Position position : purchase.getPositions()) {

						if (isTrue(position.getGoods(), group)) {
							// For unique goods each matching position adds 1000 to the count and
							// its cost, not its sum, to the amount. Otherwise, its own count and
							// sum are added.
							if (group.isUniqueGoods()) {
								// each unique good counts as one piece
								totalCount = totalCount + 1000L;
								totalAmount = totalAmount + position.getCost();
							} else {
								totalCount = totalCount + position.getCount();
								totalAmount = totalAmount + position.getSum();
							}

						}
					}
					// After the first failing group, the && skips later comparisons, but their
					// totals are still computed.
					result = result
							&& compare(totalCount, group.getCount(), group.getTypeOfComparison(), totalAmount,
									group.getAmount(), group.getTypeOfSumComparison());
				}
			}
			return result;
		}
		return false;
	}

	private boolean isTrue(LoyalProductEntity good, Group group) {
		if (good != null && good.getGroup() != null) {
			LoyalGroupEntity goodsGroup = good.getGroup();
			// Walks from the product's group up through super groups and matches codes ignoring
			// case; a product in group B under group A matches a condition with code A.
			do {
				if (goodsGroup.getCode() != null && group != null && group.getCode() != null
						&& group.getCode().equalsIgnoreCase(goodsGroup.getCode())) {
					return true;
				}
				goodsGroup = goodsGroup.getSuperGroup();
			} while (goodsGroup != null);
		}
		return false;
	}

	private boolean compare(long countInPurchase, long countInCondition, Group.TypeOfComparison typeOfComparison,
			long amountInPurchase, long amountInCondition, Group.TypeOfSumComparison typeOfSumComparison) {
		boolean countCompare;

		switch (typeOfComparison) {
			case MORE:
				// A purchase with no matching goods fails MORE even when the threshold is zero.
				countCompare = countInPurchase != 0 && countInPurchase >= countInCondition;
				break;
			case LESS:
				countCompare = countInPurchase < countInCondition;
				break;
			case EQUAL:
				countCompare = typeOfComparison == Group.TypeOfComparison.EQUAL && countInPurchase == countInCondition;
				break;
			default:
				countCompare = false;
				break;
		}

		boolean amountCompare;

		switch (typeOfSumComparison) {
			case MORE:
				amountCompare = amountInPurchase >= amountInCondition;
				break;
			case LESS:
				// Unlike the count check, LESS for the amount includes equality.
				amountCompare = amountInPurchase <= amountInCondition;
				break;
			default:
				amountCompare = false;
				break;
		}

		// Both parts must pass; MORE 2000 with sum MORE 10000 needs a count of at least 2000 and
		// an amount of at least 10000.
		return countCompare && amountCompare;
	}

	@Override
	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.CONDITION_GROUP;
	}
}
