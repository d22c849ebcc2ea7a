/*
 * Data access contract for product limits: reading alcohol limits, applying a batch of changed
 * limits, inserting one alcohol limit and wiping every limit, plus access to the underlying JDBC
 * mapper.
 */
package ru.vallera.pos.catalog.limits;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import ru.vallera.pos.datasource.jdbc.JDBCMapperGetter;
import ru.vallera.pos.exception.ProductLimitException;

public interface ILimitsDAO extends JDBCMapperGetter {
    List<AlcoholLimitEntity> getAllAlcoholLimits() throws ProductLimitException;

    /**
     * In LimitsDAO a true resetRemovedLimits deletes every stored limit first, so the list becomes
     * the full set.
     */
    void updateLimits(final List<? extends BaseLimitEntity> limits, final boolean resetRemovedLimits) throws IllegalArgumentException, SQLException,
            InstantiationException, IllegalAccessException, InvocationTargetException;

	void insertLimit(final AlcoholLimitEntity limit) throws IllegalArgumentException, SQLException,
    InstantiationException, IllegalAccessException, InvocationTargetException;

    void clear();

}
