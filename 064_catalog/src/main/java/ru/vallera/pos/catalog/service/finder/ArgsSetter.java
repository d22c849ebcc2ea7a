/*
 * Callback that binds parameter values onto a prepared statement before it runs.
 */
package ru.vallera.pos.catalog.service.finder;

import java.sql.PreparedStatement;
import java.sql.SQLException;

@FunctionalInterface
public interface ArgsSetter {
	void setArgs(PreparedStatement statement) throws SQLException;
}
