package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.List;

/**
 * Checks the input items of a card before its data is used.
 */
public final class CardValidator {

	private CardValidator() {
	}

	public static boolean valid(CardDialogEntity entity) {
		return valid(entity.getItems());
	}

	/**
	 * Validates every visible item (groups included, depth-first), marking the invalid ones, and
	 * scrolls to the first invalid one.
	 *
	 * @return true if all are valid
	 */
	public static boolean valid(List<? extends CardItem<?>> items) {
		ValidationItem<?> firstInvalid = validate(items, null);
		if (firstInvalid != null) {
			firstInvalid.scrollTo();
			return false;
		}
		return true;
	}

	private static ValidationItem<?> validate(List<? extends CardItem<?>> items, ValidationItem<?> firstInvalid) {
		for (CardItem<?> item : items) {
			if (item instanceof CardGroup) {
				if (item.isVisible()) {
					firstInvalid = validate(((CardGroup) item).getItems(), firstInvalid);
				}
			} else if (item instanceof ValidationItem) {
				ValidationItem<?> validationItem = (ValidationItem<?>) item;
				if ((item.isVisible() || validationItem.isForceValidation()) && !validationItem.validate() && firstInvalid == null) {
					firstInvalid = validationItem;
				}
			}
		}
		return firstInvalid;
	}
}
