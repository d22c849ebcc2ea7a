package ru.cynelin.start;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.semver.Version;

/**
 * Product facts of this build, read once from "version.properties": the file in the working folder
 * of an installed cash desk, else the one on the class path. Keys: product, version, oldVersion,
 * type (embedded or standalone), releaseDate (yyyy-MM-dd), brand (a BrandType name),
 * artifact.windows and artifact.linux (the update server's artifact of the product).
 */
public class StartProductInfo implements ProductInfo {

	private static final Logger log = LoggerFactory.getLogger(StartProductInfo.class);

	static final Path VERSION_FILE = Paths.get("version.properties");

	private static StartProductInfo instance;

	private final Properties properties;
	private final Version version;

	StartProductInfo(Properties properties) {
		this.properties = properties;
		this.version = Version.of(properties.getProperty("version", "0.0.0"));
	}

	public static synchronized StartProductInfo getInstance() {
		if (instance == null) {
			instance = new StartProductInfo(load());
		}
		return instance;
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = Files.exists(VERSION_FILE) ? Files.newInputStream(VERSION_FILE)
				: StartProductInfo.class.getResourceAsStream("/" + VERSION_FILE)) {
			if (in != null) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} else {
				log.error("{} not found", VERSION_FILE);
			}
		} catch (IOException e) {
			log.error("Unable to read {}", VERSION_FILE, e);
		}
		return properties;
	}

	@Override
	public String getProduct() {
		return properties.getProperty("product", "start");
	}

	@Override
	public Version getVersion() {
		return version;
	}

	/**
	 * The version as written by the versions before semantic versioning.
	 */
	public String getOldVersion() {
		return properties.getProperty("oldVersion", version.toComparableString());
	}

	@Override
	public boolean isEmbedded() {
		return "embedded".equals(properties.getProperty("type"));
	}

	@Override
	public boolean isStandalone() {
		return "standalone".equals(properties.getProperty("type"));
	}

	/**
	 * Null when the build carries no date.
	 */
	public LocalDate getReleaseDate() {
		String date = properties.getProperty("releaseDate");
		return StringUtils.isBlank(date) ? null : LocalDate.parse(date.trim());
	}

	public BrandType getBrandType() {
		return BrandType.valueOf(properties.getProperty("brand", BrandType.EMPTY.name()));
	}

	public UpdateArtifacts getUpdateArtifacts(boolean windows) {
		return new UpdateArtifacts(properties.getProperty(windows ? "artifact.windows" : "artifact.linux", getProduct()));
	}

	@Override
	public String getShortVersionWithProductName() {
		return StringUtils.capitalize(getProduct()) + " " + version.toComparableString();
	}

	@Override
	public String getFullVersionWithProductName() {
		LocalDate releaseDate = getReleaseDate();
		return StringUtils.capitalize(getProduct()) + " " + version + (releaseDate != null ? " (" + releaseDate + ")" : "");
	}

	@Override
	public String toString() {
		return getFullVersionWithProductName();
	}

	/**
	 * The product's artifacts on the update server for one operating system.
	 */
	public static class UpdateArtifacts {

		private final String targetArtifact;

		UpdateArtifacts(String targetArtifact) {
			this.targetArtifact = targetArtifact;
		}

		/**
		 * The artifact to download and install.
		 */
		public String getTargetArtifact() {
			return targetArtifact;
		}
	}
}
