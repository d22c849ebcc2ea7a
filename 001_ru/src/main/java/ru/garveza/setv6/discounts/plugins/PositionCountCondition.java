/*
 * Action condition comparing the number of positions in a purchase with a configured threshold.
 * The stored count is divided by 1000 before comparing, and the comparison mode picks at-least,
 * less-than or exact equality.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.Collections;
import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;

public class PositionCountCondition implements IExternalConditionPlugin {

	private static final long serialVersionUID = -7747151603059604604L;
	private Long count = 10L;
	private TypeOfComparison typeOfComparison = TypeOfComparison.MORE;

	public enum TypeOfComparison {
		MORE, LESS, EQUAL
	}

	public PositionCountCondition() {
		super();
	}

	public PositionCountCondition(Long count, TypeOfComparison typeOfComparison) {
		super();
		this.count = count;
		this.typeOfComparison = typeOfComparison;
	}

	@Override
	public List<String> errors() {
		// A null or non-positive count makes the condition fail for every purchase.
		if (count == null || count <= 0) {
			return Collections.singletonList("Incorrect count.");
		} else {
			return null;
		}
	}

	@Override
	public boolean isConditionExecuted(CalculateSession session, Purchase purchase, AdvertisingActionEntity advertisingAction) {
		if (purchase == null || errors() != null || purchase.getPositions() == null) {
			return false;
		}
		// Integer division: a count of 3000 gives a threshold of 3, and 3500 also gives 3.
		return compare(purchase.getPositions().size(), count / 1000L);
	}

	private boolean compare(long purchase, long condition) {
		switch (typeOfComparison) {
		case MORE:
			// MORE includes the threshold: 3 positions against a threshold of 3 match.
			return purchase >= condition;
		case LESS:
			return purchase < condition;
		case EQUAL:
			return purchase == condition;
		default:
			return false;
		}
	}
	
	@Override
	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.CONDITION_POSITION_COUNT;
	}
}
