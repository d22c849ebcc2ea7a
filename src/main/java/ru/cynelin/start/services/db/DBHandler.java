/*
 * Exposes one database's data source with JDBC, named-parameter and transaction templates over it.
 */
package ru.cynelin.start.services.db;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * A connection pool to one database with its templates.
 */
public interface DBHandler extends AutoCloseable {
	SimpleTransactionTemplate getTransactionTemplate();

	JdbcTemplate getJdbcTemplate();

	NamedParameterJdbcTemplate getNamedTemplate();

	DataSource getDataSource();

	String getDBName();

	/**
	 * Redeclared without AutoCloseable's checked Exception, so try-with-resources over a handler
	 * needs no catch.
	 */
	@Override
	void close();
}
