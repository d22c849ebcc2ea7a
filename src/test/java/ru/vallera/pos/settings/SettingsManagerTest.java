package ru.vallera.pos.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A setting written by one run of the program is read back by the next. Each run is its own JVM
 * whose working directory is a temp folder, so the config folder ("config" relative to the
 * working directory) lies there.
 */
class SettingsManagerTest {

	public static void main(String[] args) {
		AlcoholSettings settings = SettingsManager.getSettings(AlcoholSettings.class);
		if (args[0].equals("write")) {
			settings.setValidateAge(false);
		}
		System.out.println("validateAge=" + settings.isValidateAge());
	}

	@Test
	void settingPersistsAcrossRestart(@TempDir Path dir) throws Exception {
		assertTrue(run(dir, "write").contains("validateAge=false"));
		assertTrue(Files.exists(dir.resolve("config").resolve("alcohol.properties")));
		assertTrue(run(dir, "read").contains("validateAge=false"));
	}

	private static String run(Path dir, String mode) throws Exception {
		ClassLoader loader = SettingsManagerTest.class.getClassLoader();
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: System.getProperty("java.class.path");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, SettingsManagerTest.class.getName(), mode)
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
