package ru.vallera.loyal.interfaces;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.model.LoyaltyProperties;
import ru.vallera.loyal.product.LoyalBaseRestrictionEntity;
import ru.vallera.loyal.product.LoyalProductEntity;

/**
 * What the discount calculation needs of its surroundings: the actions and their plugins, the
 * sale restrictions of the goods and the settings.
 */
public interface ILoyTechProcess {

	CalculateSession getProcessingSession();

	LoyaltyProperties getLoyaltyProperties();

	/**
	 * Sets the actions of the calculation; their plugins are created here.
	 */
	void setAdvertisingActions(List<AdvertisingActionEntity> actions);

	AdvertisingActionEntity getAdvertisingAction(String guid);

	List<IApplyObjectPlugin> getApplyObjectPlugins(String actionGuid);

	List<IExternalConditionPlugin> getExternalConditionPlugins(String actionGuid);

	/**
	 * The restrictions of the goods and of its groups in force at the date.
	 */
	Set<LoyalBaseRestrictionEntity> getRestrictions(LoyalProductEntity goods, Date date);
}
