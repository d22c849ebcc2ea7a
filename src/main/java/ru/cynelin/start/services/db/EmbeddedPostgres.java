/*
 * The Builder collects the install path, extra server settings and a startup timeout, and building
 * it picks a free port at once. dropDB stops the server and deletes the cluster folder; start then
 * runs initdb when that folder is missing, launches pg_ctl with the port and settings, and reports
 * the port. Each tool runs from the bin folder, and any nonzero exit becomes an IOException
 * carrying the tool's output.
 */
package ru.cynelin.start.services.db;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PostgreSQL server shipped with a standalone install (bin/ and data/ under the postgres path),
 * run on a free local port with the server's own initdb and pg_ctl.
 */
public class EmbeddedPostgres {
	private static final Logger log = LoggerFactory.getLogger(EmbeddedPostgres.class);
	private final Path postgresPath;
	private final Map<String, String> serverConfig;
	private final long startupTimeout;
	private final int port;

	private EmbeddedPostgres(Builder builder) throws IOException {
		postgresPath = builder.postgresPath;
		serverConfig = builder.serverConfig;
		startupTimeout = builder.startupTimeout;
		// Port 0 asks the system for a free port; it is read now and the socket closed at once so
		// PostgreSQL can bind it later in start.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	public Path getBinDirectory() {
		return postgresPath.resolve("bin");
	}

	public int getPort() {
		return port;
	}

	private Path getDataDirectory() {
		return postgresPath.resolve("data");
	}

	/**
	 * Stops the server if it runs and deletes its data folder; the next start creates an empty cluster.
	 */
	public EmbeddedPostgres dropDB() throws IOException {
		if (Files.isDirectory(getDataDirectory())) {
			try {
				// -m fast stops without waiting for clients and -w waits until the stop completes;
				// if this fails it is only logged and the folder is still deleted.
				exec("pg_ctl", "-D", getDataDirectory().toString(), "-m", "fast", "-w", "stop");
			} catch (IOException e) {
				log.debug("Server was not running: {}", e.getMessage());
			}
			FileUtils.deleteDirectory(getDataDirectory().toFile());
		}
		return this;
	}

	/**
	 * Creates the cluster when absent, starts the server and hands its port to the listener.
	 */
	public void start(IntConsumer portListener) throws IOException {
		if (!Files.isDirectory(getDataDirectory())) {
			// Creates the cluster with superuser postgres, UTF8 encoding and trust authentication,
			// so connections need no password.
			exec("initdb", "-D", getDataDirectory().toString(), "-U", "postgres", "-E", "UTF8", "--auth=trust");
		}
		// With port 54321 and a setting max_connections=20, the string becomes "-p 54321 -c
		// max_connections=20", passed to the server through pg_ctl -o.
		StringBuilder options = new StringBuilder("-p " + port);
		serverConfig.forEach((k, v) -> options.append(" -c ").append(k).append('=').append(v));
		// pg_ctl -t takes seconds: 10000 ms gives 10, and anything under 1000 ms, including the
		// Builder's default of 0, becomes 1.
		exec("pg_ctl", "-D", getDataDirectory().toString(), "-w", "-t", String.valueOf(Math.max(1, startupTimeout / 1000)),
				"-o", options.toString(), "-l", postgresPath.resolve("postgres.log").toString(), "start");
		// Reached only after pg_ctl -w has returned exit code 0.
		portListener.accept(port);
	}

	private void exec(String program, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(getBinDirectory().resolve(program).toString());
		command.addAll(List.of(args));
		log.debug("Executing {}", command);
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Output is read to the end before waitFor, so the process cannot stall on a full
			// pipe; stderr is merged in so the failure message shows it.
			String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0) {
				throw new IOException(program + " failed: " + output);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers up the stack can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	public static class Builder {
		private Path postgresPath;
		/**
		 * Insertion order fixes the order of -c options; setting a key again keeps its first
		 * position with the latest value.
		 */
		private final Map<String, String> serverConfig = new LinkedHashMap<>();
		private long startupTimeout;

		public Builder setPostgresPath(Path postgresPath) {
			this.postgresPath = postgresPath;
			return this;
		}

		public Builder setServerConfig(String key, String value) {
			serverConfig.put(key, value);
			return this;
		}

		public Builder setStartupTimeout(long startupTimeout) {
			this.startupTimeout = startupTimeout;
			return this;
		}

		public EmbeddedPostgres build() throws IOException {
			return new EmbeddedPostgres(this);
		}
	}
}
