/*
 * Maps entity classes to SQL over JDBC. Each class is resolved to an EntityDescriptor, which
 * drives a cached EntitySQLHandler that builds the entity's SQL. Named-parameter SQL is parsed
 * once into cached PreparedStatementData, then bound from entity fields or from positional
 * arguments. Result rows become new entity instances, or raw column values when no class is given.
 * While transactions are managed, statements run on a per-thread connection opened by
 * startTransaction and closed by the outermost commit or rollback; otherwise each statement
 * borrows its own connection and releases it afterwards. Entities whose descriptor has a
 * superclass are written in two steps, the superclass table first and then their own.
 */
package ru.vallera.pos.datasource.jdbc;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.Entity;
import javax.persistence.GenerationType;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.datasource.jdbc.model.DiscriminatorDescriptor;
import ru.vallera.pos.datasource.jdbc.model.EntityDescriptor;
import ru.vallera.pos.datasource.jdbc.model.FieldDescriptor;
import ru.vallera.pos.datasource.jdbc.sql.EntitySQLFactory;
import ru.vallera.pos.datasource.jdbc.sql.EntitySQLHandler;
import ru.vallera.pos.datasource.jdbc.sql.PreparedStatementData;
import ru.cynelin.start.services.db.DBService;

public class JDBCMapperImpl implements JDBCMapper {

    protected static final Logger log = LoggerFactory.getLogger(JDBCMapperImpl.class);

    /**
     * Parsed SQL keyed by its exact text. Entries are never removed, so every distinct SQL string,
     * including ones built from caller conditions, stays cached for the life of the mapper.
     */
    private Map<String, PreparedStatementData> statementDataCache = new ConcurrentHashMap();
    /**
     * One SQL handler per descriptor, created lazily by getEntitySQLHandler.
     */
    private Map<EntityDescriptor, EntitySQLHandler> entitySQLHandlersCache = new ConcurrentHashMap();
    /**
     * Registry of descriptors by class. It is filled by EntityDescriptor constructors that
     * addEntities hands this map to, and findEntityForClass reads it.
     */
    private Map<Class<?>, EntityDescriptor> entityWrappers = new ConcurrentHashMap();
    /**
     * Connection bound to the current thread while a managed transaction is open. Because it is
     * inheritable, a thread started inside a transaction begins with the same connection
     * reference.
     */
    private InheritableThreadLocal<Connection> threadConnection = new InheritableThreadLocal();
    /**
     * Nesting depth of startTransaction calls on the current thread, starting at 0. It is static,
     * so all mapper instances on a thread share one depth, while the connection itself is kept per
     * instance.
     */
    private static InheritableThreadLocal<Integer> recursCount = new InheritableThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };
    /**
     * When set, replace(Object) deletes and then inserts instead of selecting and then inserting
     * or updating.
     */
    private AtomicBoolean disableUpdateLogic = new AtomicBoolean(false);
    private DataSource dataSource;

    @Override
    public boolean isInTransaction() {
        // True only between the first startTransaction on this thread and the outermost commit or
        // rollback, which clears the thread's connection.
        return isManagingTransaction && threadConnection.get() != null;
    }

    private Connection getConnection() {
        // In managed mode every statement must run on the thread's transaction connection, so any
        // query issued before startTransaction fails here with "Transaction not started". In
        // unmanaged mode a new connection is borrowed per call and closed by releaseConnection.
        if (isManagingTransaction) {
            Connection conn = threadConnection.get();
            if (conn == null) {
                throw new RuntimeException("Transaction not started");
            }
            return conn;
        }
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void closeConnection(boolean commit) {
        if (!isManagingTransaction) {
            return;
        }
        // Each commit or rollback undoes one startTransaction. The connection is committed or
        // rolled back only when the depth returns to 0, so inner calls just lower the count and
        // the outermost call decides. Example: start, start, rollback, commit moves the depth 1,
        // 2, 1, 0, and the final step commits everything.
        recursCount.set(recursCount.get() - 1);
        if (recursCount.get() == 0) {
            log.info("Final close connection {}", threadConnection.get());
            try {
                Connection conn = threadConnection.get();
                if (commit) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
                // Auto-commit is restored before closing so the connection goes back to the data
                // source in its default mode. The thread slot is cleared so later calls see no
                // open transaction.
                conn.setAutoCommit(true);
                threadConnection.set(null);
                conn.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Without managed transactions every statement owns its own connection, so close it here
    private void releaseConnection(Statement statement) {
        if (!isManagingTransaction && statement != null) {
            try {
                // The connection is taken from the statement because callers never keep the
                // connection that prepareStatement borrowed.
                Connection connection = statement.getConnection();
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Deprecated
    JDBCMapperImpl(String pg_driver, String pg_url, String pg_login, String pg_password, int connectionPoolSize) {
        try {
            Class.forName(pg_driver);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Driver "+ pg_driver + " not found", e);
        }

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(pg_url);
        config.setUsername(pg_login);
        config.setPassword(pg_password);
        config.setMaximumPoolSize(connectionPoolSize);

        dataSource = new HikariDataSource(config);
    }

    @Override
    public void startTransaction() {
        if (!isManagingTransaction) {
            throw new IllegalArgumentException("JDBCMapper configured to no manage transaction");
        }
        try {
            // The depth rises on every call, nested or not. Only the first call on a thread (no
            // connection yet) opens a connection from the data source.
            recursCount.set(recursCount.get() != null ? recursCount.get() + 1 : 1);

            Connection conn = threadConnection.get();
            if (conn == null) {
                conn = dataSource.getConnection();
                threadConnection.set(conn);
            }
            log.info("Start transaction: {}    {}", threadConnection.get());
            // Auto-commit is switched off on each call, which repeats the setting for nested calls
            // on the same connection.
            getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void commitTransaction() {
        if (!isManagingTransaction) {
            throw new IllegalArgumentException("JDBCMapper configured to no manage transaction");
        }
        // getConnection throws when no transaction was started, so a commit without
        // startTransaction fails. By contrast, rollbackTransaction simply returns when
        // transactions are not managed.
        if (getConnection() != null) {
            closeConnection(true);
        }
        log.info("Commit transaction: ");
        log.info("");
    }

    @Override
    public void rollbackTransaction() {
        if (!isManagingTransaction) {
            return;
        }
        try {
            closeConnection(false);
            log.info("Rollback transaction: ");
        } catch (RuntimeException e) {
            log.error("Cannot rollback transaction", e);
            closeConnection(false);
        }

    }

    @Override
    public List<?> selectList(String sql, Object... args) {
        PreparedStatementData psd = getPreparedStatementData(sql);
        PreparedStatement statement = null;
        try {
            // The statement variable lives outside the try so finally can release its connection
            // even when preparing or executing fails.
            statement = prepareStatement(psd.getWrappedSql(), false);
            setStatementParams(statement, args);
            ResultSet rs = statement.executeQuery();
            List ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(getResultSetDataWithoutClass(rs));
            }
            return ret;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(statement);
        }

    }

    @Override
    public <T> List<T> selectList(Class<T> retClass, String sql, Object... args) {
        PreparedStatementData psd = getPreparedStatementData(sql);
        PreparedStatement statement = prepareStatement(psd.getWrappedSql(), false);
        statement = setStatementParams(statement, args);
        return readObjects(retClass, statement);
    }

    @NotNull
    private <T> List<T> readObjects(Class<T> retClass, PreparedStatement statement) {
        try {
            ResultSet rs = statement.executeQuery();
            List<T> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(retClass.cast(readObject(retClass, rs)));
            }
            return ret;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(statement);
        }
    }

    @Override
    public <T> List<T> selectList(Class<T> retClass) {
        EntitySQLHandler sqlHandler = getEntitySQLHandler(retClass);
        String customSQLByCondition = sqlHandler.getCustomSQLByCondition(EntitySQLHandler.SQL_TYPE.SELECT, "");
        return selectList(retClass, customSQLByCondition);
    }

    @Override
    public <T> List<T> selectListByCondition(Class<T> retClass, String conditionSqlAddon, Object... args) {
        EntitySQLHandler sqlHandler = getEntitySQLHandler(retClass);
        PreparedStatementData psd = getPreparedStatementData(sqlHandler.getCustomSQLByCondition(EntitySQLHandler.SQL_TYPE.SELECT,
                conditionSqlAddon));
        PreparedStatement statement = prepareStatement(psd.getWrappedSql(), false);
        statement = setStatementParams(statement, args);
        return readObjects(retClass, statement);
    }

    /**
     * Handlers are keyed by descriptor. An unregistered subclass that findEntityForClass resolves
     * to its superclass's descriptor therefore shares that superclass's handler.
     */
    private EntitySQLHandler getEntitySQLHandler(Class<?> entityClass) {
        EntityDescriptor ed = findEntityForClass(entityClass);
        if (ed == null) {
            throw new IllegalArgumentException("Cannot find mapped info about class " + entityClass.getName());
        }
        EntitySQLHandler handler = entitySQLHandlersCache.get(ed);
        if (handler == null) {
            handler = EntitySQLFactory.makeSQLHandler(ed);
            entitySQLHandlersCache.put(ed, handler);
        }

        return handler;
    }

    @Override
    public int deleteFrom(Class<?> entityClass) {
        EntitySQLHandler sqlHandler = getEntitySQLHandler(entityClass);
        String sql = sqlHandler.getCustomSQLByCondition(EntitySQLHandler.SQL_TYPE.DELETE, "");
        return execStatementInner(sql, null);
    }

    @Override
    public int deleteFrom(Class<?> entityClass, String condition, Object... args) {
        EntitySQLHandler sqlHandler = getEntitySQLHandler(entityClass);
        // With arguments, the condition SQL comes from the handler's get method and passes through
        // the named-parameter parser before binding. With none, makeCustomSQLByCondition builds it
        // and it is prepared as is, with nothing bound.
        if (args.length != 0) {
            PreparedStatementData psd = getPreparedStatementData(sqlHandler.getCustomSQLByCondition(EntitySQLHandler.SQL_TYPE.DELETE,
                    condition));
            return execStatementInner(psd.getWrappedSql(), args);
        } else {
            PreparedStatement statement = prepareStatement(sqlHandler.makeCustomSQLByCondition(EntitySQLHandler.SQL_TYPE.DELETE,
                    condition), false);
            try {
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                releaseConnection(statement);
            }
        }
    }

    @Override
    public int deleteFrom(Object entity) {
        EntitySQLHandler sqlHandler = getEntitySQLHandler(entity.getClass());
        EntityDescriptor ed = findEntityForClass(entity.getClass());
        PreparedStatementData psd = getPreparedStatementData(sqlHandler.getDeleteById());
        Object keys[] = ed.getID().read(entity);
        return execStatementInner(psd.getWrappedSql(), keys);
    }

    @Override
    public int[] deleteAll(Collection entities) {
        // A null or empty input returns an empty array without touching the database.
        if ((entities == null) || (entities.isEmpty())) {
            return new int[0];
        }
        // The first element's class chooses the descriptor for all elements. An entity with a
        // superclass is deleted through the superclass's delete-by-id SQL, while parameter values
        // are still read through the first element's descriptor.
        EntitySQLHandler sqlHandler = getEntitySQLHandler(entities.iterator().next().getClass());
        EntityDescriptor ed = findEntityForClass(entities.iterator().next().getClass());
        if (ed.getSuperClass() != null) {
            sqlHandler = getEntitySQLHandler(ed.getSuperClass().getEntityClass());
        }
        PreparedStatementData psd = getPreparedStatementData(sqlHandler.getDeleteById());
        PreparedStatement statement = prepareStatement(psd.getWrappedSql(), false);
        try {
            for (Object obj : entities) {
                // For each entity, every named parameter is filled from the field of the same name
                // before the row is queued. executeBatch returns one update count per queued
                // entity.
                for (Map.Entry<String, List<Integer>> paramEntry : psd.getParameters().entrySet()) {
                    FieldDescriptor field = ed.getFieldDescriptor(paramEntry.getKey());
                    field.setArgs(obj, statement, paramEntry.getKey(), paramEntry.getValue());
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(statement);
        }
    }

    @Override
    public int insert(Object entity) {
        Class<?> clazz = entity.getClass();
        // A collection would otherwise be looked up as an entity class; insertAll writes many
        // entities.
        if (entity instanceof Collection) {
            throw new RuntimeException("You try save List in single insert. There are insertAll(List) method for this!");
        }
        EntityDescriptor ed = findEntityForClass(entity.getClass());
        // For a subclass entity the discriminator is filled first and the superclass row is
        // inserted first. executeUpdate writes the generated ID into the entity before the
        // subclass row is bound from it. Only the second insert's count is returned.
        if (ed.getSuperClass() != null) {
            ed.getDiscriminator().checkAndFill(entity);
            EntitySQLHandler sqlHandler = getEntitySQLHandler(ed.getSuperClass().getEntityClass());
            executeUpdate(entity, sqlHandler.getInsertSQL());
        }
        return executeUpdate(entity, getEntitySQLHandler(clazz).getInsertSQL());
    }

    @Override
    public int replace(Object entity, String condition, Object... args) {
        EntitySQLHandler sqlHandler = getEntitySQLHandler(entity.getClass());
        return replaceBySQL(entity, sqlHandler.getCustomSQLByCondition(EntitySQLHandler.SQL_TYPE.SELECT, condition), args);
    }

    @Override
    public int update(Object entity) {
        EntityDescriptor ed = findEntityForClass(entity.getClass());
        if (ed.getSuperClass() != null) {
            ed.getDiscriminator().checkAndFill(entity);
            EntitySQLHandler sqlHandler = getEntitySQLHandler(ed.getSuperClass().getEntityClass());
            executeUpdate(entity, sqlHandler.getUpdateById());
        }
        return executeUpdate(entity, getEntitySQLHandler(entity.getClass()).getUpdateById());
    }

    @Override
    public int[] updateBatch(List entities) {
        if ((entities == null) || (entities.isEmpty())) {
            // Unlike deleteAll and insertAllBatch, an empty input yields a one-element array
            // holding 0.
            return new int[]{0};
        }
        EntityDescriptor ed = findEntityForClass(entities.get(0).getClass());
        PreparedStatementData psd = getPreparedStatementData(getEntitySQLHandler(entities.get(0).getClass())
                .getUpdateById());
        PreparedStatement ps = prepareStatement(psd.getWrappedSql(), false);
        // shift stays 0, so every batch row reuses the same parameter positions.
        // insertAllInOneQuery instead shifts positions because all of its rows share one
        // statement.
        int shift = 0;
        try {
            for (Object obj : entities) {
                for (Map.Entry<String, List<Integer>> paramEntry : psd.getParameters().entrySet()) {
                    FieldDescriptor field = ed.getFieldDescriptor(paramEntry.getKey());
                    field.setArgs(obj, ps, paramEntry.getKey(), paramEntry.getValue(), shift);
                }
                ps.addBatch();
            }
            return ps.executeBatch();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(ps);
        }
    }

    @Override
    public int replaceBySQL(Object entity, String sql, Object... args) {
        EntityDescriptor ed = findEntityForClass(entity.getClass());
        Object testEntity = getSingleInner(entity.getClass(), sql, args);
        if (testEntity == null) {
            return insert(entity);
        } else {
            ed.getID().copy(testEntity, entity);
            return update(entity);
        }
    }

    @Override
    public int replace(Object entity) {
        if (disableUpdateLogic.get()) {
            deleteFrom(entity);
            return insert(entity);
        } else {
            EntitySQLHandler sqlHandler = getEntitySQLHandler(entity.getClass());
            EntityDescriptor ed = findEntityForClass(entity.getClass());
            // The entity's own key values become the arguments of select-by-id, which turns the
            // existence check into a primary-key lookup.
            Object keys[] = ed.getID().read(entity);
            return replaceBySQL(entity, sqlHandler.getSelectById(), keys);
        }
    }

    @Override
    public int executeUpdate(Object obj, String sql) {
        EntityDescriptor ed = findEntityForClass(obj.getClass());
        PreparedStatementData psd = getPreparedStatementData(sql);
        PreparedStatement ps = prepareStatement(psd.getWrappedSql(), true);
        try {
            for (Map.Entry<String, List<Integer>> paramEntry : psd.getParameters().entrySet()) {
                FieldDescriptor field = ed.getFieldDescriptor(paramEntry.getKey());
                field.setArgs(obj, ps, paramEntry.getKey(), paramEntry.getValue());
            }
            int retVal = ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            if (rs.next()) {
                ed.getID().fill(obj, rs, null);
            }
            return retVal;

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(ps);
        }
    }

    @Override
    public int executeUpdate(String sql, Object... args) {
        PreparedStatementData psd = getPreparedStatementData(sql);
        PreparedStatement ps = prepareStatement(psd.getWrappedSql(), false);
        try {
            setStatementParams(ps, args);
            return ps.executeUpdate();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(ps);
        }
    }

    @Override
    public int insertAllInOneQuery(Collection objects, String sql) {
        if ((objects == null) || (objects.isEmpty())) {
            return 0;
        }
        EntityDescriptor ed = findEntityForClass(objects.iterator().next().getClass());
        PreparedStatementData psd = getPreparedStatementData(sql, objects.size());
        PreparedStatement ps = prepareStatement(psd.getWrappedSql(), true);
        int shift = 0;
        try {
            for (Object obj : objects) {
                for (Map.Entry<String, List<Integer>> paramEntry : psd.getParameters().entrySet()) {
                    FieldDescriptor field = ed.getFieldDescriptor(paramEntry.getKey());
                    if ((field.isID()) && (field.getGenerationType() == GenerationType.AUTO)) {
                        continue;
                    }
                    field.setArgs(obj, ps, paramEntry.getKey(), paramEntry.getValue(), shift);
                }
                shift += psd.getParamsCount();
            }
            int retVal = ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            // Key rows are handed out in the collection's iteration order, one per object, and
            // objects left over after the rows run out keep their IDs.
            for (Object obj : objects) {
                if (rs.next()) {
                    ed.getID().fill(obj, rs, null);
                }
            }
            return retVal;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(ps);
        }
    }

    private EntityDescriptor findEntityForClass(Class<?> clazz) {
        EntityDescriptor d = entityWrappers.get(clazz);
        if (d != null) {
            return d;
        }
        Class<?> superClazz = clazz;
        while ((superClazz = superClazz.getSuperclass()) != null) {
            d = entityWrappers.get(superClazz);
            if (d != null) {
                return d;
            }
        }
        if (clazz.isAnnotationPresent(Entity.class)) {
            // The lookup right after registration relies on the EntityDescriptor constructor
            // having stored the class in the shared registry it was given.
            addEntities(clazz);
            return entityWrappers.get(clazz);
        }

        throw new RuntimeException("Cannot find mapped info for class " + clazz);
    }

    @Override
    public int[] insertAllBatch(Collection objects, String sql) {
        if ((objects == null) || (objects.isEmpty())) {
            return new int[0];
        }
        EntityDescriptor ed = findEntityForClass(objects.iterator().next().getClass());
        PreparedStatementData psd = getPreparedStatementData(sql);
        PreparedStatement ps = prepareStatement(psd.getWrappedSql(), true);
        try {
            for (Object obj : objects) {
                for (Map.Entry<String, List<Integer>> paramEntry : psd.getParameters().entrySet()) {
                    FieldDescriptor field = ed.getFieldDescriptor(paramEntry.getKey());
                    if ((field.isID()) && (field.getGenerationType() == GenerationType.AUTO)) {
                        continue;
                    }
                    field.setArgs(obj, ps, paramEntry.getKey(), paramEntry.getValue());
                }
                ps.addBatch();
            }
            int[] retVal = ps.executeBatch();

            ResultSet rs = ps.getGeneratedKeys();
            for (Object obj : objects) {
                if (rs.next()) {
                    ed.getID().fill(obj, rs, null);
                }
            }
            return retVal;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(ps);
        }
    }

    @Override
    public int insertAll(Collection entities) {
        if ((entities == null) || (entities.isEmpty())) {
            return 0;
        }
        EntityDescriptor ed = findEntityForClass(entities.iterator().next().getClass());
        int ret;
        // Entities are grouped by their own descriptor and each group's discriminator is filled.
        // One insert then writes all superclass rows and fills the generated IDs, followed by one
        // insert per subclass group. The superclass is taken from the first element's descriptor.
        if (ed.getSuperClass() != null) {
            Map<EntityDescriptor, Collection<Object>> map = sortByType(entities);
            for (Map.Entry<EntityDescriptor, Collection<Object>> descriptorGroup : map.entrySet()) {
                DiscriminatorDescriptor discriminator = descriptorGroup.getKey().getDiscriminator();
                for (Object entity : descriptorGroup.getValue()) {
                    discriminator.checkAndFill(entity);
                }
            }
            ret = insertAllInOneQuery(entities, getEntitySQLHandler(ed.getSuperClass().getEntityClass()).getInsertSQL());
            // A row count that differs from the collection size aborts before any subclass rows
            // are written, so subclass inserts never run with IDs missing.
            if (ret != entities.size()) {
                throw new RuntimeException("Insert query return " + ret + " rows, but where is " + entities.size()
                        + " entities to save");
            }
            // ret is reset so that only subclass rows are counted. Example: 2 objects of A and 3
            // of B need the superclass insert to report 5, and then the method returns 2 + 3 = 5.
            ret = 0;
            for (Map.Entry<EntityDescriptor, Collection<Object>> descriptorEntity : map.entrySet()) {
                EntitySQLHandler sqlHandler = getEntitySQLHandler(descriptorEntity.getKey().getEntityClass());
                ret += insertAllInOneQuery(descriptorEntity.getValue(), sqlHandler.getInsertSQL());
            }
        } else {
            EntitySQLHandler sqlHandler = getEntitySQLHandler(entities.iterator().next().getClass());
            ret = insertAllInOneQuery(entities, sqlHandler.getInsertSQL());
        }
        return ret;
    }

    private PreparedStatementData getPreparedStatementData(String sql) {
        // Single-row form, which returns the cached parse itself.
        return getPreparedStatementData(sql, 1);
    }

    // For count > 1 the cached statement is expanded so that one query covers count rows
    private PreparedStatementData getPreparedStatementData(String sql, int count) {
        // Only the base parse is cached. Expanded forms are rebuilt on each call, never stored,
        // and share the base's parameter map and per-row count.
        PreparedStatementData ret = statementDataCache.get(sql);
        if (ret == null) {
            ret = PreparedStatementData.parse(sql, ':');
            statementDataCache.put(sql, ret);
        }
        if (count > 1) {
            String sqlW = ret.getWrappedSql();
            if (sqlW.startsWith("INSERT")) {
                // Example for a wrapped INSERT INTO t (a, b) VALUES (?, ?) with count 3: toCopy
                // runs from the last " (" to the last ")", which is " (?, ?)". Each pass inserts
                // it and then a comma right after the first group, giving VALUES (?, ?), (?, ?),
                // (?, ?).
                String toCopy = sqlW.substring(sqlW.lastIndexOf(" ("), sqlW.lastIndexOf(')') + 1);
                StringBuilder sb = new StringBuilder(sqlW);
                int idx = sqlW.lastIndexOf(')');
                for (int i = 0; i < count - 1; i++) {
                    sb.insert(idx + 1, toCopy);
                    sb.insert(idx + 1, ',');
                }
                return new PreparedStatementData(sb.toString(), ret.getParameters(), ret.getParamsCount());
            } else if (sqlW.startsWith("UPDATE")) {
                // Builds " UNION SELECT ?,?" with paramsCount placeholders and inserts count - 1
                // copies just before the last ')'. With paramsCount 2 and count 3, " UNION SELECT
                // ?,? UNION SELECT ?,?" lands there. SQL starting with neither word comes back
                // unexpanded.
                String toCopy = "SELECT " + StringUtils.repeat("?", ",", ret.getParamsCount());
                StringBuilder sb = new StringBuilder(sqlW);
                int idx = sqlW.lastIndexOf(')');
                for (int i = 0; i < count - 1; i++) {
                    sb.insert(idx, toCopy);
                    sb.insert(idx, " UNION ");
                }
                return new PreparedStatementData(sb.toString(), ret.getParameters(), ret.getParamsCount());
            }
        }
        return ret;
    }

    @Override
    public Object selectSingle(String sql, Object... args) {
        return getSingleInner(null, sql, args);
    }

    @Override
    public <T> T selectSingle(Class<T> retClass, String sql, Object... args) {
        return retClass.cast(getSingleInner(retClass, sql, args));
    }

    @Override
    public <T> T selectSingle(Class<T> retClass, Object key) {
        EntityDescriptor ed = findEntityForClass(retClass);
        EntitySQLHandler sqlHandler = getEntitySQLHandler(retClass);
        return retClass.cast(getSingleInner(retClass, sqlHandler.getSelectById(), ed.getID().readPK(key)));
    }

    @Override
    public <T> T selectSingleByCondition(Class<T> retClass, String conditionSqlAddon, Object... args) {
        EntitySQLHandler sqlHandler = getEntitySQLHandler(retClass);
        PreparedStatementData psd = getPreparedStatementData(sqlHandler.getCustomSQLByCondition(EntitySQLHandler.SQL_TYPE.SELECT,
                conditionSqlAddon));
        PreparedStatement statement = prepareStatement(psd.getWrappedSql(), false);
        statement = setStatementParams(statement, args);
        try {
            return retClass.cast(getSingleResult(statement.executeQuery(), retClass));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(statement);
        }
    }

    /**
     * retClass may be null, in which case readObject returns raw column values instead of an
     * entity.
     */
    private Object getSingleInner(Class retClass, String sql, Object[] args) {
        PreparedStatementData psd = getPreparedStatementData(sql);
        PreparedStatement statement = prepareStatement(psd.getWrappedSql(), false);
        statement = setStatementParams(statement, args);
        try {
            return getSingleResult(statement.executeQuery(), retClass);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(statement);
        }
    }

    /**
     * Returns null for an empty result and the mapped object for exactly one row. Reading a second
     * row raises SQLException, so uniqueness is checked by reading at most two rows.
     */
    private Object getSingleResult(ResultSet rs, Class retClass) throws SQLException {
        Object ret = null;
        if (rs.next()) {
            try {
                ret = readObject(retClass, rs);
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException(e); 
            }
        }

        if (rs.next()) {
            throw new SQLException("Objects per more than one");
        }
        return ret;
    }

    /**
     * Class.newInstance needs an accessible no-arg constructor; instantiation failures and other
     * reflective errors surface as SQLException.
     */
    public Object readObject(Class<?> retClass, ResultSet rs) throws SQLException {
        if (retClass == null) {
            return getResultSetDataWithoutClass(rs);
        }
        try {
            Object entity = retClass.newInstance();
            fillObjectFields(entity, rs);
            return entity;
        } catch (SQLException e) {
            throw e;
        } catch (InstantiationException e) {
            throw new SQLException("Where is no empty constructor for class", e);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * A single column returns its value alone, and several return a List in column order. Each
     * value is read by column name through the getter chosen for its SQL type.
     */
    private Object getResultSetDataWithoutClass(ResultSet rs) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        if (columnCount == 1) {
            int sqlType = rsmd.getColumnType(1);
            String name = rsmd.getColumnName(1);
            TypeGetterSetter tgs = JDBCTypes.getWrapperBySQLType(sqlType);
            return tgs.get(rs, name, null);
        }

        List<Object> returnList = new ArrayList();

        for(int i = 1; i<= columnCount; i++){
            int sqlType = rsmd.getColumnType(i);
            String name = rsmd.getColumnName(i);
            TypeGetterSetter tgs = JDBCTypes.getWrapperBySQLType(sqlType);
            returnList.add(tgs.get(rs, name, null));
        }
        return returnList;
    }

    /**
     * Each field, in the descriptor's field order, reads its own value from the current row. The
     * descriptor comes from the runtime class, so an unregistered subclass is filled through its
     * superclass's mapping.
     */
    private void fillObjectFields(Object entity, ResultSet rs) throws SQLException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, InstantiationException {
        Class<?> retClass = entity.getClass();
        EntityDescriptor ed = findEntityForClass(retClass);
        for (String fieldName : ed.getFieldsOrder()) {
            FieldDescriptor field = ed.getFieldDescriptor(fieldName);
            field.fillByResults(entity, rs, null);
        }
    }

    /**
     * getConnection supplies either the thread's transaction connection or a fresh one that
     * releaseConnection later closes. Generated keys are requested only by the entity writes that
     * read IDs back.
     */
    private PreparedStatement prepareStatement(String sql, boolean returnGeneratedKey) {
        Connection connection = getConnection();
        try {
            PreparedStatement prepareStatement = connection.prepareStatement(sql, returnGeneratedKey ? Statement.RETURN_GENERATED_KEYS
                    : Statement.NO_GENERATED_KEYS);
            log.debug("PreparedStatement = " + prepareStatement);
            return prepareStatement;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Placeholders are numbered from 1 in args order, and a null args array binds nothing. A null
     * value has no class to choose a setter, so it is bound as a BIGINT-typed null; other values
     * use the JDBCTypes wrapper for their runtime class.
     */
    private PreparedStatement setStatementParams(PreparedStatement statement, Object[] args) {
        if (args != null) {
            int count = 1;
            for (Object arg : args) {
                try {
                    if (arg == null) {
                        statement.setNull(count++, Types.BIGINT);
                    } else {
                        JDBCTypes.getWrapper(arg.getClass()).set(statement, count++, arg);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("Cannot set " + arg + " as parameter " + count + " in statement " + statement, e);
                }
            }
        }
        return statement;
    }

    @Override
    public int execStatement(String sql, Object... args) {
        return execStatementInner(sql, args);
    }

    private int execStatementInner(String sql, Object... args) {
        PreparedStatement preparedStatement = prepareStatement(sql, false);
        PreparedStatement statement = setStatementParams(preparedStatement, args);
        try {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(statement);
        }
    }

    /**
     * Binds args for one batch row and queues it on the statement.
     */
    private void addBatchInner(PreparedStatement statement, Object[] args) throws SQLException {
        setStatementParams(statement, args);
        statement.addBatch();
    }

    @Override
    public int execSQL(String sql) {
        Statement statement = null;
        try {
            statement = getConnection().createStatement();
            return statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(statement);
        }
    }

    /**
     * Groups entities by their resolved descriptor. The HashMap gives no group order, so the
     * per-group inserts in insertAll follow no fixed order.
     */
    private Map<EntityDescriptor, Collection<Object>> sortByType(Collection entities) {
        Map<EntityDescriptor, Collection<Object>> map = new HashMap<>();
        for (Object o : entities) {
            EntityDescriptor ed = findEntityForClass(o.getClass());
            Collection<Object> list = map.computeIfAbsent(ed, k -> new ArrayList<>());
            list.add(o);
        }
        return map;
    }

    @Override
    public void logSQLException(String msg, SQLException e) {
        log.error(msg, e);
        if (e.getNextException() != null) {
            logSQLException(msg, e.getNextException());
        }
    }

    @Override
    public void addEntities(Class<?>... entities) {
        try {
            for (Class<?> entity : entities) {
                new EntityDescriptor(entity, entityWrappers);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getInsertSql(Class<?> clazz) {
        EntitySQLHandler sqlHandler = getEntitySQLHandler(clazz);
        return sqlHandler == null ? null : sqlHandler.getInsertSQL();
    }

    @Deprecated
    JDBCMapperImpl(String pg_driver, String pg_url, String pg_login, String pg_password) {
        this(pg_driver, pg_url, pg_login, pg_password, 1);
    }

    /**
     * Selects the connection mode: true uses per-thread transactions through startTransaction, and
     * false uses a connection per statement. As a field initializer, it is set before any
     * constructor body runs.
     */
    private boolean isManagingTransaction = true;

    /**
     * Uses the data source of the given service; no pool is created here.
     */
    public JDBCMapperImpl(DBService dbService) {
        this.dataSource = dbService.getHandler().getDataSource();
    }
}
