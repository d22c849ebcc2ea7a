/*
 * Implements CashAdvertisingActionDao with Hibernate, each call in its own transaction through
 * LoyTxDaoImpl.inTransaction. Reads use HQL on AdvertisingActionEntity; deletes are native SQL on
 * discounts_advertising_action, relying on the cascading foreign keys to drop plugins and
 * properties. The range delete uses PostgreSQL's regex match and ::bigint cast.
 * removeExistingAndSave deletes and inserts in one transaction, so a failure rolls both back.
 */
package ru.vallera.pos.loyal.cash.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.Query;
import org.hibernate.Session;

import ru.vallera.discounts.ActionPluginEntity;
import ru.vallera.discounts.ActionPluginPropertyEntity;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.ApplyMode;
import ru.vallera.pos.datasource.HibernateFactory;
import ru.vallera.pos.loyal.cash.persistence.LoyTxDaoImpl;
import ru.cynelin.start.catalog.DataSource;

/**
 * CashAdvertisingActionDao over the program's database (Hibernate). Removing an action removes
 * its plugins and their properties (foreign keys ON DELETE CASCADE).
 */
public class CashAdvertisingActionDaoImpl implements CashAdvertisingActionDao {

	private final HibernateFactory hibernateFactory;

	public CashAdvertisingActionDaoImpl(HibernateFactory hibernateFactory) {
		this.hibernateFactory = hibernateFactory;
	}

	private <T> T inTransaction(Function<Session, T> work) {
		return LoyTxDaoImpl.inTransaction(hibernateFactory.getSessionFactory(), work);
	}

	/** a stored action is saved anew: its plugins and properties too */
	private static void clearIds(AdvertisingActionEntity action) {
		// Clearing the generated keys makes session.save insert fresh rows for the action, its
		// plugins and their nested properties, instead of pointing at rows the preceding delete
		// removed.
		action.clearGeneratedPK();
		if (action.getPlugins() != null) {
			for (ActionPluginEntity plugin : action.getPlugins()) {
				plugin.clearGeneratedPK();
				clearIds(plugin.getProperties());
			}
		}
	}

	private static void clearIds(Set<ActionPluginPropertyEntity> properties) {
		if (properties != null) {
			for (ActionPluginPropertyEntity property : properties) {
				property.clearGeneratedPK();
				// Properties can hold properties, so the recursion follows them to any depth.
				clearIds(property.getProperties());
			}
		}
	}

	/**
	 * @param guids null for all actions
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, AdvertisingActionEntity> getActionsByGuids(Collection<String> guids) {
		return inTransaction(session -> {
			// The IN clause is added only when guids are given; null selects every action.
			Query query = session.createQuery("FROM AdvertisingActionEntity a" + (guids == null ? "" : " WHERE a.guid IN (:guids)"));
			if (guids != null) {
				// An empty collection returns an empty map without running a query.
				if (guids.isEmpty()) {
					return new HashMap<String, AdvertisingActionEntity>();
				}
				query.setParameterList("guids", guids);
			}
			Map<String, AdvertisingActionEntity> result = new HashMap<>();
			for (AdvertisingActionEntity action : (List<AdvertisingActionEntity>) query.list()) {
				// Keyed by guid; should two rows share a guid, the later one in the list wins.
				result.put(action.getGuid(), action);
			}
			return result;
		});
	}

	/**
	 * Replaces the stored actions of the same guids by these.
	 *
	 * @return the saved actions that are active, by guid
	 */
	@Override
	public Map<String, AdvertisingActionEntity> removeExistingAndSave(Collection<AdvertisingActionEntity> actions) {
		return inTransaction(session -> {
			Set<String> guids = actions.stream().map(AdvertisingActionEntity::getGuid).collect(Collectors.toSet());
			if (!guids.isEmpty()) {
				// The delete is skipped for an empty input, which would leave nothing to match.
				session.createSQLQuery("DELETE FROM discounts_advertising_action WHERE guid IN (:guids)").setParameterList("guids", guids).executeUpdate();
			}
			Map<String, AdvertisingActionEntity> result = new HashMap<>();
			for (AdvertisingActionEntity action : actions) {
				clearIds(action);
				session.save(action);
				// Inactive actions are stored but left out of the returned map.
				if (action.isActive()) {
					result.put(action.getGuid(), action);
				}
			}
			return result;
		});
	}

	@Override
	public void deleteAllByGuids(Set<String> actionGuids) {
		// An empty set returns at once, without opening a session.
		if (actionGuids.isEmpty()) {
			return;
		}
		inTransaction(session -> session.createSQLQuery("DELETE FROM discounts_advertising_action WHERE guid IN (:guids)")
				.setParameterList("guids", actionGuids).executeUpdate());
	}

	/**
	 * Deletes the actions whose guids are numbers from "from" to "to".
	 */
	@Override
	public void deleteAllByGuidsRange(long from, long to) {
		// Only guids of 1 to 18 digits are cast. 18 digits stay below the bigint maximum of about
		// 9.22e18, so the cast cannot overflow. With from 100 and to 200, guid "150" is deleted,
		// while "abc" and "1500" are kept.
		inTransaction(session -> session.createSQLQuery("DELETE FROM discounts_advertising_action WHERE guid ~ '^[0-9]{1,18}$' "
				+ "AND guid::bigint BETWEEN :from AND :to").setParameter("from", from).setParameter("to", to).executeUpdate());
	}

	/**
	 * Deletes the actions of the source except those in the modes of exclude.
	 */
	@Override
	public void deleteAll(DataSource source, ApplyMode... exclude) {
		inTransaction(session -> {
			// With no modes given, every action of the source is deleted. Otherwise, rows whose
			// mode is NULL are deleted too, because NOT IN alone would leave them out.
			Query query = session.createSQLQuery("DELETE FROM discounts_advertising_action WHERE source = :source"
					+ (exclude.length == 0 ? "" : " AND (mode IS NULL OR mode NOT IN (:modes))"));
			// The source and the modes are matched by their enum names.
			query.setParameter("source", source.name());
			if (exclude.length > 0) {
				query.setParameterList("modes", Arrays.stream(exclude).map(Enum::name).collect(Collectors.toList()));
			}
			return query.executeUpdate();
		});
	}
}
