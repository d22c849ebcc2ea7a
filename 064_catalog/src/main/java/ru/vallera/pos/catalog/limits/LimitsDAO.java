/*
 * Reads and writes age and alcohol limits through a JDBC mapper registered for both entity
 * classes. The batch update, single insert and wipe share one lock, so they do not interleave
 * within this instance, while reads take no lock. Read failures of any kind are wrapped in
 * ProductLimitException.
 */
package ru.vallera.pos.catalog.limits;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.datasource.jdbc.JDBCMapper;
import ru.vallera.pos.datasource.jdbc.JDBCMapperImpl;
import ru.vallera.pos.exception.ProductLimitException;
import ru.cynelin.start.services.db.DBService;

public class LimitsDAO implements ILimitsDAO {

    protected static final Logger log = LoggerFactory.getLogger(LimitsDAO.class);

    private final JDBCMapper jdbcMapper;

    /**
     * Лок для контроля корректного конкурентного обновления кеша ограничений
     */
    private final Lock updateLimitsCacheLock = new ReentrantLock();

    /**
     * Registration must come before any query, since every method below works through this mapper
     * on these classes.
     */
    LimitsDAO(DBService dbService) throws SecurityException {
        jdbcMapper = new JDBCMapperImpl(dbService);
        jdbcMapper.addEntities(AlcoholLimitEntity.class, AgeLimitEntity.class);
    }

    @Override
    public List<AlcoholLimitEntity> getAllAlcoholLimits() throws ProductLimitException {
        try {
            // Rows come ordered by create_date, which decides which limit ProductLimitsService
            // reports first when several match.
            return jdbcMapper.selectListByCondition(AlcoholLimitEntity.class, "ORDER BY create_date");
        } catch (Exception e) {
            throw new ProductLimitException(e);
        }
    }

    @Override
    public JDBCMapper getJDBCMapper() {
        return jdbcMapper;
    }

    @Override
    public void updateLimits(List<? extends BaseLimitEntity> limits, boolean resetRemovedLimits) throws IllegalArgumentException {
        try {
            updateLimitsCacheLock.lock();
            // With reset, limits absent from the list are gone afterwards; without it, rows the
            // list does not touch stay.
            if (resetRemovedLimits) {
                jdbcMapper.deleteFrom(BaseLimitEntity.class);
            }
            // A null list still lets the reset above run, leaving no limits when reset was
            // requested.
            if (limits != null) {
                for (BaseLimitEntity limit : limits) {
                    // Entries flagged deleted are removed by guid; the rest are written with
                    // replace keyed on the same guid.
                    if (limit.isDeleted()) {
                        jdbcMapper.deleteFrom(BaseLimitEntity.class, "WHERE guid = :guid", limit.getGuid());
                    } else {
                        jdbcMapper.replace(limit, "WHERE guid = :guid", limit.getGuid());
                    }
                }
            }
        } finally {
            updateLimitsCacheLock.unlock();
        }
    }

	@Override
	public void insertLimit(AlcoholLimitEntity limit)
			throws IllegalArgumentException, SQLException, InstantiationException, IllegalAccessException,
			InvocationTargetException {
        try {
            updateLimitsCacheLock.lock();
            // A null limit is ignored, though the lock is still taken and released.
            if (limit != null) {
            	jdbcMapper.insert(limit);
            }
        } finally {
            updateLimitsCacheLock.unlock();
        }
	}

    @Override
    public void clear() {
        // Removes limits of every kind, the same step as the reset in updateLimits.
        try {
            updateLimitsCacheLock.lock();
            jdbcMapper.deleteFrom(BaseLimitEntity.class);
        } finally {
            updateLimitsCacheLock.unlock();
        }
    }

}
