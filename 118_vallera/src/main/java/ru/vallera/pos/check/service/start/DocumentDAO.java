/*
 * Reads purchase data through the JdbcTemplate taken from DBService.
 */
package ru.vallera.pos.check.service.start;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.cynelin.start.services.db.DBService;

@Repository
public class DocumentDAO {

	private final JdbcTemplate jdbcTemplate;

	public DocumentDAO(DBService dbService) {
		jdbcTemplate = dbService.getHandler().getJdbcTemplate();
	}

	/**
	 * Returns the id of the purchase with the latest datecommit among those with checkstatus 0,
	 * type 0 or 1 and a non-null commit date, or null when no row matches.
	 */
	public Long getLastPurchaseId() {
		return jdbcTemplate.query("SELECT id FROM ch_purchase "
				+ "WHERE checkstatus = 0 "
				+ " AND type IN (0, 1) "
				+ " AND datecommit IS NOT NULL "
				+ " ORDER BY datecommit DESC LIMIT 1",
				resultSet -> resultSet.next() ? resultSet.getLong(1) : null);
	}

}
