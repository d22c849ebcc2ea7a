package ru.vallera.pos.start.loyal;

import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPurchaseAdvertisingActionEntity;
import ru.cynelin.utils.formatters.PriceFormatter;

/**
 * A manual discount action the cashier may apply to the check or to one position.
 */
public class ManualAction implements Comparable<ManualAction> {

	private final ManualAdvertisingActionEntity action;

	public ManualAction(ManualAdvertisingActionEntity action) {
		this.action = action;
	}

	/**
	 * Name of a new action with its discount appended: a percent (hundredths of a percent) when
	 * percent is given, else a sum (kopecks).
	 */
	public static String makeNameForNewAction(String name, Long percent, Long sum) {
		Long value = percent != null ? percent : sum;
		if (value == null) {
			return name;
		}
		String text = value % 100 == 0 ? Long.toString(value / 100) : new PriceFormatter().format(value);
		return name + " " + text + (percent != null ? "%" : "₽");
	}

	public ManualAdvertisingActionEntity getAction() {
		return action;
	}

	public String getActionGuid() {
		return action.getActionGuid();
	}

	public String getNameForList() {
		return action.getActionName();
	}

	/**
	 * A new copy of the action to put on the check.
	 */
	public ManualPurchaseAdvertisingActionEntity convertToPurchaseAction() {
		return ((ManualPurchaseAdvertisingActionEntity) action).clone();
	}

	/**
	 * A new copy of the action to put on a position.
	 */
	public ManualPositionAdvertisingActionEntity convertToPositionAction() {
		return ((ManualPositionAdvertisingActionEntity) action).clone();
	}

	@Override
	public int compareTo(ManualAction o) {
		return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getNameForList()), String.valueOf(o.getNameForList()));
	}
}
