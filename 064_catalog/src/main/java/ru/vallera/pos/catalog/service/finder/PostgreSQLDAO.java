/*
 * Base for JDBC access to PostgreSQL, with subclasses supplying the connection. Parameterized
 * calls go through prepareStatement, which keeps one PreparedStatement per SQL string. It reuses
 * that statement while it is open and tied to the current connection, and an ArgsSetter binds
 * values on each use. The plain-SQL helpers create a new Statement on every call instead.
 */
package ru.vallera.pos.catalog.service.finder;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** методы для работы с PostgreSQL */
public abstract class PostgreSQLDAO{
    protected static final Logger log = LoggerFactory.getLogger(PostgreSQLDAO.class);
    /**
     * Keyed by exact SQL text; entries are replaced by put but never removed.
     */
    private final Map<String, PreparedStatement> statementCache = new HashMap<>();


    public abstract Connection getConnection() throws SQLException ;

    Array createVarcharArray(Collection<String> collection) throws SQLException {
        return createArray(collection);
    }

    /** создание SQL-массива varchar из коллекции строк */
    private Array createArray(Collection<String> collection) throws SQLException {
        // Calls getConnection() again, so the array belongs to whichever connection it returns
        // now. A null collection fails with NullPointerException before reaching the driver.
        return getConnection().createArrayOf("varchar", collection.toArray());
    }

    /** исполнить SQL-запрос к БД и вернуть курсор (вызывающая процедура обязана сама позакрывать ResultSet) */
    public ResultSet runStatement(String sql, ArgsSetter argsSetter) throws SQLException {
		PreparedStatement statement = prepareStatement(sql, argsSetter);
    	// The statement stays open in the cache after this returns; only the ResultSet is the
    	// caller's to close.
    	return statement.executeQuery();
	}

	private PreparedStatement prepareStatement(String sql, ArgsSetter argsSetter) throws SQLException {
		Connection connection = getConnection();
		PreparedStatement statement = statementCache.get(sql);
		// Re-prepares when the entry is missing, closed, or was built on a different connection
		// than the current one, for example after getConnection() starts returning a new
		// connection.
		if (statement == null || statement.isClosed() || connection != statement.getConnection()) {
			statement = connection.prepareStatement(sql);
			statementCache.put(sql, statement);
		}
		// Binding runs on every call, so values left from a previous use of a cached statement are
		// overwritten.
		argsSetter.setArgs(statement);
		return statement;
	}

	/** исполнить SQL-запрос к БД без возврата курсора */
    public int execStatement(String sql, ArgsSetter argsSetter) throws SQLException {
		// Try-with-resources closes the cached statement, so the next call with the same SQL sees
		// isClosed() and prepares it again.
		try (PreparedStatement statement = prepareStatement(sql, argsSetter)) {
            return statement.executeUpdate();
        }
    }

	protected int[] execBatchStatement(String sql, ArgsSetter argsSetter) throws SQLException {
		try (PreparedStatement statement = prepareStatement(sql, argsSetter)) {
			// Only rows the setter queued with addBatch are executed; the array holds one update
			// count per row. The statement is then closed, as in execStatement.
			return statement.executeBatch();
		}
	}

    public ResultSet executeSQLAndGet(String sql) throws SQLException {
        // This Statement is not closed here; it stays open while the caller reads the returned
        // ResultSet.
        java.sql.Statement statement = getConnection().createStatement();
        return statement.executeQuery(sql);
    }

    public long executeSQLAndGetId(String sql) throws SQLException {
        try (PreparedStatement statement = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    // Takes the first column of the first generated row; an update that yields no
                    // key row raises SQLException instead.
                    return generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Executing \"" + sql +"\" failed, no ID obtained.");
                }
            }
        }
    }

    public void execSQL(String sql) throws SQLException {
        try (java.sql.Statement statement = getConnection().createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    public void logSQLException(String msg, SQLException e) {
        log.error(msg, e);
        // Follows the getNextException chain recursively, logging each linked exception under the
        // same message.
        if (e.getNextException() != null) {
            logSQLException(msg, e.getNextException());
        }
    }

    /** исполнить SQL-запрос и вернуть количество изменённых/удалённых строк */
    public int execSQLAndReturn(String sql) throws SQLException {
        try (java.sql.Statement statement = getConnection().createStatement()) {
            return statement.executeUpdate(sql);
        }
    }
}
