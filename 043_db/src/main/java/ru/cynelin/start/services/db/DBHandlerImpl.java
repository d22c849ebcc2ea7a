/*
 * Opens a pooled Postgres connection and exposes it through three Spring JDBC helpers that all
 * share that pool. The constructor first makes sure a Postgres driver is registered with
 * DriverManager. It then builds a Hikari pool from the URL, credentials and pool sizes, and wraps
 * that pool in a transaction template, a JdbcTemplate and a NamedParameterJdbcTemplate. Callers
 * run queries through the getters and must call close to release the pool's connections.
 */
package ru.cynelin.start.services.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 *
 * Общая работа с БД Postgres
 *
 */
public class DBHandlerImpl implements DBHandler {
    private static final Logger log = LoggerFactory.getLogger(DBHandlerImpl.class);

    private final SimpleTransactionTemplate transactionTemplate;
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedTemplate;
    private final HikariDataSource ds;

    private final String dbUrl;

    private final String dbName;

    public DBHandlerImpl(String dbName, String dbUrl, String username, String password) {
        // The short form builds a pool of exactly one connection (minimum idle 1, maximum 1) with
        // auto-commit on. A second concurrent borrower waits until the first connection is
        // returned.
        this(dbName, dbUrl, username, password, 1, 1, true);
    }

    public DBHandlerImpl(String dbName, String dbUrl, String username, String password,
                         int minPoolSize, int maxPoolSize, boolean useAutoCommit) {
        // The driver check runs before the pool is built, so a DriverManager lookup for the
        // jdbc:postgresql URL can find a driver.
        initPostgresJDBCDriver();
        this.dbName = dbName;
        this.dbUrl = dbUrl;
        log.debug("Connecting to {}...", dbUrl);

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(dbUrl);
        config.setUsername(username);
        config.setPassword(password);
        config.setAutoCommit(useAutoCommit);
        config.setMinimumIdle(minPoolSize);
        config.setMaximumPoolSize(maxPoolSize);
        // The pool name is derived from the database name, so "start" gives "start-db-pool".
        config.setPoolName(dbName + "-db-pool");
        // Hikari starts the pool here and by default opens a connection at once, so a wrong URL or
        // password fails in this constructor rather than at the first query.
        ds = new HikariDataSource(config);
        log.debug("Connected to {}, autoCommit={}, poolSize={}..{}",
                dbUrl, config.isAutoCommit(), config.getMinimumIdle(), config.getMaximumPoolSize());

        // All three helpers wrap the same ds. JdbcTemplate calls made inside a transaction from
        // transactionTemplate therefore use that transaction's connection.
        transactionTemplate = new SimpleTransactionTemplateImpl(ds);
        jdbcTemplate = new JdbcTemplate(ds);
        namedTemplate = new NamedParameterJdbcTemplate(ds);

    }

    /**
     * Scans the already registered drivers and returns at the first org.postgresql.Driver
     * instance; otherwise it registers a new one. A SQLException is rethrown unchecked, which
     * aborts the constructor.
     */
    private static void initPostgresJDBCDriver() {
        try {
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                if (drivers.nextElement() instanceof org.postgresql.Driver) {
                    return;
                }
            }

            log.warn("Suitable driver for Postgres has absent - Register");
            DriverManager.registerDriver(new org.postgresql.Driver());
            log.warn("Suitable driver for Postgres has completely registered");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SimpleTransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public NamedParameterJdbcTemplate getNamedTemplate() {
        return namedTemplate;
    }

    @Override
    public void close() {
        // The isClosed check makes repeated close calls, including those from nested
        // try-with-resources, do nothing after the first.
        if (ds != null && !ds.isClosed()) {
            log.debug("Closing connection to {}...", dbUrl);
            ds.close();
            log.debug("Connection closed");
        }
    }

    public String getDbUrl() {
        return dbUrl;
    }

    @Override
    public String getDBName() {
        return dbName;
    }

    public DataSource getDataSource() {
        return ds;
    }
}
