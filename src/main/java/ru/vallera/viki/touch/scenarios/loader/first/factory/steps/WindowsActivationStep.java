/*
 * Factory step offered on Windows once a factory configuration is known. It downloads the
 * activator archive and unpacks it into a windows-activator folder beside the archive. It then
 * runs each extracted .cmd or .bat file in sorted path order, with that folder as the working
 * directory. Any failure on the way becomes one repeatable FactoryStepException.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryStepException;
import ru.cynelin.start.services.commandline.CommandLine;

/**
 * On Windows devices: downloads the activator package from the factory server, unpacks it and runs
 * its command scripts.
 */
public class WindowsActivationStep extends AbstractStep {

	/**
	 * Time limit passed to execCommand for each script.
	 */
	private static final long SCRIPT_TIMEOUT = 300_000L;

	public WindowsActivationStep() {
		super("Активация Windows");
	}

	@Override
	public boolean isAvailable(StepResult previousStepResult) {
		// The configuration check protects subAction, which calls it without a null check.
		return DeviceInfo.getInfo().isWindows() && previousStepResult.getFactoryConfiguration() != null;
	}

	@Override
	public StepResult subAction(StepResult result) {
		Path archive = result.getFactoryConfiguration().downloadWindowsActivatorFile();
		Path folder = archive.resolveSibling("windows-activator");
		try {
			List<Path> scripts = new ArrayList<>();
			Files.createDirectories(folder);
			try (InputStream in = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(in)) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
					// normalize plus startsWith skips entries whose names climb out of the folder,
					// such as "../x.cmd". Directory entries are skipped, because parents are
					// created for each file.
					Path target = folder.resolve(entry.getName()).normalize();
					if (entry.isDirectory() || !target.startsWith(folder)) {
						continue;
					}
					Files.createDirectories(target.getParent());
					// Copies just the current entry's bytes; REPLACE_EXISTING lets a rerun
					// overwrite files from an earlier attempt.
					Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
					String name = target.getFileName().toString().toLowerCase();
					// Lower-casing makes the match ignore case, so RUN.CMD counts.
					if (name.endsWith(".cmd") || name.endsWith(".bat")) {
						scripts.add(target);
					}
				}
			}
			// Natural Path order makes the run order independent of archive order: 1.cmd runs
			// before 2.bat.
			scripts.sort(null);
			CommandLine commandLine = VikiBundleManager.getBean(CommandLine.class);
			for (Path script : scripts) {
				// Quoting keeps paths with spaces intact.
				commandLine.execCommand("\"" + script.toAbsolutePath() + "\"", folder, SCRIPT_TIMEOUT);
			}
		} catch (Exception e) {
			throw new FactoryStepException("Не удалось активировать Windows (" + e.getMessage() + ")", e);
		}
		return result;
	}
}
