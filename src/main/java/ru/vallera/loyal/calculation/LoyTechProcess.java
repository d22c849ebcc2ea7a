/*
 * Holds, for one calculation, the loaded actions and the plugin objects built from them, plus the
 * session and properties the plugins share. setAdvertisingActions replaces all of this at once, so
 * the lookup methods answer only for the last list given. getRestrictions gathers the sale
 * restrictions in force at a moment from the goods and from its chain of groups, using isActive to
 * check dates, times of day and weekday.
 */
package ru.vallera.loyal.calculation;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.ActionPluginEntity;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.interfaces.IApplyObjectPlugin;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.loyal.model.LoyaltyProperties;
import ru.vallera.loyal.product.LoyalBaseRestrictionEntity;
import ru.vallera.loyal.product.LoyalGroupEntity;
import ru.vallera.loyal.product.LoyalProductEntity;
import ru.cynelin.utils.time.DateConverters;

/**
 * The cash's ILoyTechProcess: holds the actions of a calculation with their plugin objects.
 */
public class LoyTechProcess implements ILoyTechProcess {

	private static final Logger log = LoggerFactory.getLogger(LoyTechProcess.class);

	/**
	 * The session points back to this process, linking the two both ways from the start.
	 */
	private final CalculateSession processingSession = new CalculateSession();
	private final LoyaltyProperties loyaltyProperties = new LoyaltyProperties();
	/**
	 * The three maps are keyed by action guid and are filled together.
	 */
	private final Map<String, AdvertisingActionEntity> actions = new HashMap<>();
	private final Map<String, List<IApplyObjectPlugin>> applyObjectPlugins = new HashMap<>();
	private final Map<String, List<IExternalConditionPlugin>> conditionPlugins = new HashMap<>();

	public LoyTechProcess() {
		processingSession.setLoyTechProcess(this);
	}

	@Override
	public CalculateSession getProcessingSession() {
		return processingSession;
	}

	@Override
	public LoyaltyProperties getLoyaltyProperties() {
		return loyaltyProperties;
	}

	/**
	 * Creates the plugin objects of the actions; a plugin that can't be created is left out.
	 */
	@Override
	public void setAdvertisingActions(List<AdvertisingActionEntity> advertisingActions) {
		// Replaces rather than merges what an earlier call loaded.
		actions.clear();
		applyObjectPlugins.clear();
		conditionPlugins.clear();
		for (AdvertisingActionEntity action : advertisingActions) {
			// Of two actions with the same guid, the later one wins.
			actions.put(action.getGuid(), action);
			List<IApplyObjectPlugin> applyObjects = new ArrayList<>();
			List<IExternalConditionPlugin> conditions = new ArrayList<>();
			List<ActionPluginEntity> plugins = action.getPlugins() == null ? Collections.emptyList() : new ArrayList<>(action.getPlugins());
			// Plugins come from a Set, so sorting by class name keeps the plugin order the same
			// between calls; String.valueOf sorts a missing class name as "null".
			plugins.sort(Comparator.comparing(p -> String.valueOf(p.getClassName())));
			for (ActionPluginEntity plugin : plugins) {
				try {
					Object instance = plugin.newInstance();
					// An object implementing both interfaces is listed only as an apply-object
					// plugin; other objects are dropped.
					if (instance instanceof IApplyObjectPlugin) {
						applyObjects.add((IApplyObjectPlugin) instance);
					} else if (instance instanceof IExternalConditionPlugin) {
						conditions.add((IExternalConditionPlugin) instance);
					}
				} catch (Exception e) {
					log.error("Can't create plugin {} of action {}", plugin.getClassName(), action.getGuid(), e);
				}
			}
			// Every loaded action gets lists, possibly empty; a guid never loaded gets null from
			// the getters below.
			applyObjectPlugins.put(action.getGuid(), applyObjects);
			conditionPlugins.put(action.getGuid(), conditions);
		}
	}

	@Override
	public AdvertisingActionEntity getAdvertisingAction(String guid) {
		return actions.get(guid);
	}

	@Override
	public List<IApplyObjectPlugin> getApplyObjectPlugins(String actionGuid) {
		return applyObjectPlugins.get(actionGuid);
	}

	@Override
	public List<IExternalConditionPlugin> getExternalConditionPlugins(String actionGuid) {
		return conditionPlugins.get(actionGuid);
	}

	@Override
	public Set<LoyalBaseRestrictionEntity> getRestrictions(LoyalProductEntity goods, Date date) {
		// A null goods gives an empty set.
		Set<LoyalBaseRestrictionEntity> result = new HashSet<>();
		if (goods == null) {
			return result;
		}
		LocalDateTime time = DateConverters.toLocalDateTime(date);
		addActive(result, goods.getSaleRestrictions(), time);
		Set<String> seen = new HashSet<>();
		// Climbs through the super-groups; the set of seen codes stops the walk on a repeated
		// code, which guards against a cycle in the hierarchy.
		for (LoyalGroupEntity group = goods.getGroup(); group != null && seen.add(String.valueOf(group.getCode())); group = group.getSuperGroup()) {
			addActive(result, group.getSaleRestrictions(), time);
		}
		return result;
	}

	private static void addActive(Set<LoyalBaseRestrictionEntity> result, Set<LoyalBaseRestrictionEntity> restrictions, LocalDateTime time) {
		if (restrictions != null) {
			for (LoyalBaseRestrictionEntity restriction : restrictions) {
				if (isActive(restriction, time)) {
					result.add(restriction);
				}
			}
		}
	}

	/**
	 * In force: not deleted, within the dates, within the times of day, on a day of the days mask
	 * (bit 0 = Monday; no mask = every day).
	 */
	private static boolean isActive(LoyalBaseRestrictionEntity restriction, LocalDateTime time) {
		if (restriction.isDeleted()) {
			return false;
		}
		// The bounds are inclusive: at exactly the since or till instant the restriction is still
		// in force.
		if (restriction.getSinceDate() != null && time.isBefore(DateConverters.toLocalDateTime(restriction.getSinceDate().getTime()))) {
			return false;
		}
		if (restriction.getTillDate() != null && time.isAfter(DateConverters.toLocalDateTime(restriction.getTillDate().getTime()))) {
			return false;
		}
		LocalTime now = time.toLocalTime();
		// Only the time-of-day part of these values is compared with the current time.
		if (restriction.getSinceTime() != null && now.isBefore(DateConverters.toLocalDateTime(restriction.getSinceTime().getTime()).toLocalTime())) {
			return false;
		}
		if (restriction.getTillTime() != null && now.isAfter(DateConverters.toLocalDateTime(restriction.getTillTime().getTime()).toLocalTime())) {
			return false;
		}
		Short mask = restriction.getDaysMask();
		// getValue is 1 for Monday through 7 for Sunday, so Monday is bit 0 and Sunday bit 6; for
		// example mask 5 (bits 0 and 2) means Monday and Wednesday.
		return mask == null || mask == 0 || (mask & (1 << (time.getDayOfWeek().getValue() - 1))) != 0;
	}
}
