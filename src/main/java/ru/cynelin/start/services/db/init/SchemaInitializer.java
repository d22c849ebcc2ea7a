package ru.cynelin.start.services.db.init;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.cynelin.start.services.db.DBHandler;
import ru.cynelin.start.services.db.DBResourceLoader;
import ru.cynelin.start.services.db.migration.SqlFile;

/**
 * Creates the "data" schema (tables) and the "code" schema (functions, views) from the product's SQL
 * files when they are absent. Must run inside a transaction: the search path is set with SET LOCAL.
 */
public class SchemaInitializer {
	private static final Logger log = LoggerFactory.getLogger(SchemaInitializer.class);
	private static final String DATA = "data";
	private static final String CODE = "code";

	private final JdbcTemplate jdbc;
	private final DBResourceLoader resourceLoader;

	public SchemaInitializer(DBHandler handler, DBResourceLoader resourceLoader) {
		this.jdbc = handler.getJdbcTemplate();
		this.resourceLoader = resourceLoader;
	}

	public InitializationResult initAll() {
		boolean dataInitialized = !isSchemaExist(DATA);
		if (dataInitialized) {
			initSchema(DATA, "data, code", resourceLoader.getDataSchemaFiles());
		}
		boolean codeInitialized = !isSchemaExist(CODE);
		if (codeInitialized) {
			initSchema(CODE, "code, data", resourceLoader.getCodeSchemaFiles());
		}
		return new InitializationResult(dataInitialized, codeInitialized);
	}

	/**
	 * Re-creates the code schema from the files of the current version.
	 */
	public void initCode() {
		jdbc.execute("DROP SCHEMA IF EXISTS code CASCADE");
		initSchema(CODE, "code, data", resourceLoader.getCodeSchemaFiles());
	}

	private boolean isSchemaExist(String schema) {
		return jdbc.queryForObject("SELECT EXISTS(SELECT 1 FROM information_schema.schemata WHERE schema_name = ?)",
				Boolean.class, schema);
	}

	/**
	 * Each file runs as a whole; unqualified names go to the schema being created.
	 */
	private void initSchema(String schema, String searchPath, List<SqlFile> files) {
		log.debug("Creating schema {}", schema);
		jdbc.execute("CREATE SCHEMA " + schema);
		jdbc.execute("SET LOCAL search_path TO " + searchPath);
		for (SqlFile file : files) {
			log.debug("Executing {}", file.getFileName());
			jdbc.execute(file.getOrReadContent());
		}
		jdbc.execute("SET LOCAL search_path TO data, code");
	}
}
