package ru.vallera.pos.loyal.cash.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.ApplyMode;
import ru.vallera.discounts.TimestampPeriodEntity;
import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPurchaseAdvertisingActionEntity;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.start.catalog.DataSource;

/**
 * The active advertising actions in memory (by guid), loaded from the DAO in the background;
 * removals go to the DAO as well.
 */
public class AdvActionsCache {

	private static final Logger log = LoggerFactory.getLogger(AdvActionsCache.class);

	private final CashAdvertisingActionDao dao;
	private final Map<String, AdvertisingActionEntity> actions = new ConcurrentHashMap<>();
	private volatile boolean ready;

	public AdvActionsCache(CashAdvertisingActionDao dao) {
		this.dao = dao;
		CoreExecutor.runAsync(this::load, getClass());
	}

	private void load() {
		try {
			for (AdvertisingActionEntity action : dao.getActionsByGuids(null).values()) {
				if (action.isActive()) {
					actions.put(action.getGuid(), action);
				}
			}
			log.info("{} active advertising actions loaded", actions.size());
		} catch (Exception e) {
			log.error("Can't load advertising actions", e);
		} finally {
			ready = true;
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void update(AdvertisingActionEntity action) {
		actions.put(action.getGuid(), action);
	}

	public void remove(AdvertisingActionEntity action) {
		actions.remove(action.getGuid());
	}

	/**
	 * The actions working at the date: not manual ones, except those of manualActionGuids.
	 */
	public List<AdvertisingActionEntity> getActiveActions(Date date, Set<String> manualActionGuids) {
		List<AdvertisingActionEntity> result = new ArrayList<>();
		for (AdvertisingActionEntity action : actions.values()) {
			if (isWorking(action, date) && (action.getMode() != ApplyMode.MANUAL
					|| (manualActionGuids != null && manualActionGuids.contains(action.getGuid())))) {
				result.add(action);
			}
		}
		return result;
	}

	private static boolean isWorking(AdvertisingActionEntity action, Date date) {
		TimestampPeriodEntity period = action.getWorkPeriod();
		return action.isActive() && (period == null || ((period.getStart() == null || !date.before(period.getStart()))
				&& (period.getFinish() == null || date.before(period.getFinish()))));
	}

	/**
	 * The manual actions working now, as the cashier may put them on the check or on a position.
	 */
	public List<ManualAdvertisingActionEntity> getManualActions() {
		Date now = new Date();
		List<ManualAdvertisingActionEntity> result = new ArrayList<>();
		for (AdvertisingActionEntity action : actions.values()) {
			if (action.getMode() == ApplyMode.MANUAL && isWorking(action, now)) {
				ManualAdvertisingActionEntity manual = action.isPositional() ? new ManualPositionAdvertisingActionEntity()
						: new ManualPurchaseAdvertisingActionEntity();
				manual.setAction(action);
				result.add(manual);
			}
		}
		return result;
	}

	/**
	 * Removes the actions of the source in the given modes (all modes when none given).
	 */
	public void removeAll(DataSource source, ApplyMode... modes) {
		Set<ApplyMode> removed = modes.length == 0 ? EnumSet.allOf(ApplyMode.class) : EnumSet.of(modes[0], modes);
		dao.deleteAll(source, EnumSet.complementOf(EnumSet.copyOf(removed)).toArray(new ApplyMode[0]));
		actions.values().removeIf(a -> a.getSource() == source && removed.contains(a.getMode()));
	}

	public void removeByGuids(Set<String> guids) {
		dao.deleteAllByGuids(guids);
		actions.keySet().removeAll(guids);
	}

	/**
	 * Removes the actions whose guids are numbers from guidBegin to guidEnd.
	 */
	public void removeByGuidsRange(long guidBegin, long guidEnd) {
		dao.deleteAllByGuidsRange(guidBegin, guidEnd);
		actions.keySet().removeIf(guid -> {
			try {
				long value = Long.parseLong(guid);
				return value >= guidBegin && value <= guidEnd;
			} catch (NumberFormatException e) {
				return false;
			}
		});
	}
}
