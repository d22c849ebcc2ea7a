/*
 * Runs JDBCMapperImpl against a fresh PostgreSQL database per test, holding one test_items table
 * that setUp creates. Item is the annotated entity it maps: a generated id, a field stored under a
 * different column name and a field stored under its own name. One test walks a row through
 * insert, update, select and delete inside an explicit transaction. The other wraps a DAO in
 * TransactionHandler's proxy and checks that an exception thrown by the DAO rolls back the insert
 * made before it.
 */
package ru.vallera.pos.datasource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;

/**
 * The annotation mapper against the local PostgreSQL server, in a database of its own.
 */
class JDBCMapperImplTest {
	/**
	 * A fresh temporary folder per test holds the database properties.
	 */
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl service;
	private JDBCMapper mapper;

	/**
	 * Maps to test_items; id is filled from the SERIAL column on insert, and name is stored in
	 * item_name.
	 */
	@Entity
	@Table(name = "test_items")
	static class Item {
		@Id
		@GeneratedValue(strategy = GenerationType.IDENTITY)
		Long id;
		@Column(name = "item_name")
		String name;
		/**
		 * Has no Column annotation and is expected in the column of the same name, price.
		 */
		BigDecimal price;
	}

	/**
	 * The interface TransactionHandler builds its proxy for.
	 */
	interface ItemDAO {
		void saveAndFail(Item item);
	}

	@BeforeEach
	void setUp() throws Exception {
		Path properties = dir.resolve("database.properties");
		// A UUID without hyphens gives every test its own database name.
		Files.writeString(properties, "db_name=test_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		service = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		// The table matches Item: SERIAL for the identity id, item_name for name, NUMERIC for
		// price.
		service.getHandler().getTransactionTemplate().voidTransaction(() -> service.getHandler().getJdbcTemplate()
				.execute("CREATE TABLE test_items (id SERIAL PRIMARY KEY, item_name VARCHAR(20), price NUMERIC)"));
		mapper = new JDBCMapperImpl(service);
	}

	@AfterEach
	void dropDatabase() {
		// The service's connections are closed before the database is dropped, since PostgreSQL
		// refuses to drop it while sessions are open.
		service.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void insertsReadsUpdatesAndDeletesEntity() {
		Item item = new Item();
		item.name = "a";
		item.price = new BigDecimal("1.50");
		// These calls run inside one explicit transaction that is committed at the end.
		mapper.startTransaction();
		mapper.insert(item);
		assertNotNull(item.id);
		item.name = "b";
		mapper.update(item);
		Item read = mapper.selectSingle(Item.class, item.id);
		assertEquals("b", read.name);
		// compareTo is used because BigDecimal.equals also compares scale, and NUMERIC may return
		// 1.50 where 1.5 is expected.
		assertEquals(0, new BigDecimal("1.5").compareTo(read.price));
		// The named parameter :name is bound to the single extra argument "b".
		assertEquals(1, mapper.selectListByCondition(Item.class, "WHERE item_name = :name", "b").size());
		// deleteFrom returns the count of deleted rows, one here.
		assertEquals(1, mapper.deleteFrom(read));
		assertTrue(mapper.selectList(Item.class).isEmpty());
		mapper.commitTransaction();
	}

	@Test
	void transactionHandlerRollsBackFailedCall() {
		// Implementing JDBCMapperGetter is how the handler gets the mapper it wraps the call in.
		class ItemDAOImpl implements ItemDAO, JDBCMapperGetter {
			@Override
			public void saveAndFail(Item item) {
				mapper.insert(item);
				throw new IllegalStateException("fail");
			}

			@Override
			public JDBCMapper getJDBCMapper() {
				return mapper;
			}
		}
		ItemDAO dao = TransactionHandler.buildTransactionHandler(new ItemDAOImpl(), ItemDAO.class);
		// The exception escapes the proxy unchanged, and the insert made before it must not
		// remain.
		assertThrows(IllegalStateException.class, () -> dao.saveAndFail(new Item()));
		mapper.startTransaction();
		List<?> count = mapper.selectList("SELECT count(*) FROM test_items");
		mapper.commitTransaction();
		// PostgreSQL's count returns bigint, so the value arrives as a Long 0.
		assertEquals(0L, count.get(0));
	}
}
