package ru.vallera.pos.datasource.jdbc;

/**
 * A DAO working through a {@link JDBCMapper}; see {@link TransactionHandler}.
 */
public interface JDBCMapperGetter {
	JDBCMapper getJDBCMapper();
}
