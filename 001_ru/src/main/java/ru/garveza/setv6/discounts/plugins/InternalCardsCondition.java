/*
 * Action condition that matches when the purchase carries a card in one of the configured card
 * categories, and records that card as used by the action. The first matching card is added to the
 * purchase's applied-action info for the action's guid, creating the entry when absent, so a
 * successful check changes the purchase.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.AppliedActionInfo;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;
import ru.vallera.utils.CSStringUtils;

/**
 * Условие для акции на категории бонусных карт
 */
public class InternalCardsCondition implements IExternalConditionPlugin {

	private List<String> categories;

	public InternalCardsCondition() {
		super();
	}

	public InternalCardsCondition(List<String> categories) {
		super();
		this.categories = categories;
	}

	@Override
	public boolean isConditionExecuted(CalculateSession session, Purchase purchase, AdvertisingActionEntity action) {
		// Null or empty categories, or a purchase without cards, never match and leave the
		// purchase untouched.
		if (categories != null && !categories.isEmpty() && !purchase.getCardsInfo().isEmpty()) {
			return purchase.getCardsInfo().stream().filter(cardInfo -> CSStringUtils.containsAny(categories, cardInfo.getApplicableCategories())).findFirst()
					.map(appliedCard -> {
						AppliedActionInfo actionInfo = purchase.getAppliedActionsInfo(action.getGuid());
						if (actionInfo == null) {
							actionInfo = new AppliedActionInfo(action.getGuid(), appliedCard);
							purchase.getAppliedActionsInfo().add(actionInfo);
						} else {
							actionInfo.getAppliedCards().add(appliedCard);
						}
						return true;
					}).orElse(false);
		}
		return false;
	}

	@Override
	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.CONDITION_INTERNAL_CARDS;
	}
}
