package ru.cynelin.start.services.db;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import ru.cynelin.start.services.db.migration.SqlFile;

/**
 * SQL resources of a product on the class path: db/&lt;product&gt;/data/*.sql (tables, schema "data"),
 * db/&lt;product&gt;/code/*.sql (functions and views, schema "code") and db/&lt;product&gt;/migrations/*.sql.
 */
public class DBResourceLoader {
	private final String root;

	public DBResourceLoader(String product) {
		root = "db/" + product.toLowerCase() + "/";
	}

	public List<SqlFile> getDataSchemaFiles() {
		return loadSqlFiles(root + "data");
	}

	public List<SqlFile> getCodeSchemaFiles() {
		return loadSqlFiles(root + "code");
	}

	public String getMigrationsPath() {
		return root + "migrations";
	}

	/**
	 * All *.sql files of the class path folder, in file name order; none when the folder is absent.
	 */
	public static List<SqlFile> loadSqlFiles(String folder) {
		try {
			return Arrays.stream(new PathMatchingResourcePatternResolver().getResources("classpath*:" + folder + "/*.sql"))
					.map(SqlFile::new)
					.sorted(Comparator.comparing(SqlFile::getFileName))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
