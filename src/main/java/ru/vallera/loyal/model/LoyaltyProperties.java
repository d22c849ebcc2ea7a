package ru.vallera.loyal.model;

/**
 * Settings of the loyalty calculation.
 */
public class LoyaltyProperties {

	/**
	 * How discounts of different actions on the same goods are resolved.
	 */
	public enum GeneralInteractionMethod {
		/** all discounts stay */
		WORKS_ANY,
		/** the actions giving the biggest discount win */
		MAXIMUM_DISCOUNT,
		/** the action of the highest priority wins */
		FIRST_ORDER
	}

	private GeneralInteractionMethod generalInteractionMethod = GeneralInteractionMethod.MAXIMUM_DISCOUNT;

	/** set rows alike but for count and value are joined before sets are formed */
	private boolean fairSets;

	public GeneralInteractionMethod getGeneralInteractionMethod() {
		return generalInteractionMethod;
	}

	public void setGeneralInteractionMethod(GeneralInteractionMethod generalInteractionMethod) {
		this.generalInteractionMethod = generalInteractionMethod;
	}

	public boolean isFairSets() {
		return fairSets;
	}

	public void setFairSets(boolean fairSets) {
		this.fairSets = fairSets;
	}
}
