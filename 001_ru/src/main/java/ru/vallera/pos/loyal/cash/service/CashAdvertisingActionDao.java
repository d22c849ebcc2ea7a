/*
 * Declares storage operations for advertising actions keyed by GUID: bulk lookup returning a
 * GUID-to-action map, a replacing save, and deletion by a GUID set, by a numeric range, or by data
 * source minus excluded apply modes.
 */
package ru.vallera.pos.loyal.cash.service;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.ApplyMode;
import ru.cynelin.start.catalog.DataSource;

public interface CashAdvertisingActionDao {
	
	Map<String, AdvertisingActionEntity> getActionsByGuids(Collection<String> guids);
	Map<String, AdvertisingActionEntity> removeExistingAndSave(Collection<AdvertisingActionEntity> actions);
	void deleteAllByGuids(Set<String> actionGuids);
	void deleteAllByGuidsRange(long from, long to);
	void deleteAll(DataSource source, ApplyMode... exclude);

}
