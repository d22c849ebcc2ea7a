package ru.cynelin.start.services.db;

import java.nio.file.Path;

/**
 * Where and how to connect to the cash database.
 */
public interface DatabaseConfiguration {
	String getHost();

	int getPort();

	void setPort(int port);

	String getDBName();

	String getUsername();

	String getPassword();

	int getMinPoolSize();

	int getMaxPoolSize();

	/**
	 * Folder of the PostgreSQL client programs (pg_dump, pg_restore, psql); null to take them from PATH.
	 */
	Path getBinPath();

	default String getDBUrl() {
		return "jdbc:postgresql://" + getHost() + ":" + getPort() + "/" + getDBName();
	}

	/**
	 * The server's maintenance database, used to create and drop the cash database.
	 */
	default String getPostgresDBUrl() {
		return "jdbc:postgresql://" + getHost() + ":" + getPort() + "/postgres";
	}
}
