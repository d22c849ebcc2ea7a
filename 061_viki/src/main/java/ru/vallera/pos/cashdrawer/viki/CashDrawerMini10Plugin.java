/*
 * Pulses a Linux sysfs GPIO output line to open a cash drawer. start() exports the line and sets
 * it to output if its directory is missing, then records in the opened flag whether that directory
 * now exists. openDrawer() checks that flag, then writes 1, waits 200 ms and writes 0 to the
 * line's value file. On Windows both methods return without touching any file, and errors are
 * logged rather than thrown.
 */
package ru.vallera.pos.cashdrawer.viki;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.cashdrawer.CashDrawer;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class CashDrawerMini10Plugin implements CashDrawer {

	private static final Logger log = LoggerFactory.getLogger(CashDrawerMini10Plugin.class);

	private static final Path BASE = Paths.get("/", "sys", "class", "gpio");
	private static final Path EXPORT_PATH = BASE.resolve("gpio228");
	private static final File EXPORT_FILE = BASE.resolve("export").toFile();
	private static final File DIRECTION_FILE = EXPORT_PATH.resolve("direction").toFile();
	private static final File VALUE_FILE = EXPORT_PATH.resolve("value").toFile();

	/**
	 * True only after start() has found the exported GPIO directory, so start() must run before
	 * openDrawer() will pulse anything.
	 */
	private boolean opened;

	@Override
	public void start() throws CashException {
		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				opened = false;
				return;
			}
			if (!Files.exists(EXPORT_PATH)) {
				// Export has to come first, because the kernel creates the gpio directory, and the
				// direction file inside it, only in response to the export write.
				FileUtils.writeStringToFile(EXPORT_FILE, "228", StandardCharsets.UTF_8);
				FileUtils.writeStringToFile(DIRECTION_FILE, "out", StandardCharsets.UTF_8);
			}
			// The directory is checked again rather than assumed, so a rejected export leaves
			// opened false.
			opened = Files.exists(EXPORT_PATH);
		} catch (Exception e) {
			log.warn("Can't init cash drawer. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
		}
	}

	@Override
	public void openDrawer() {
		try {
			if (SystemUtils.IS_OS_WINDOWS) return;
			if (!opened) {
				log.warn("Cash drawer is not connected. It is impossible to open.");
				return;
			}
			FileUtils.writeStringToFile(VALUE_FILE, "1", StandardCharsets.UTF_8);
			// Keeps the line high for 200 ms before lowering it, so the drawer gets a pulse rather
			// than a steady level.
			ThreadUtils.sleep(200);
			FileUtils.writeStringToFile(VALUE_FILE, "0", StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.warn("Can't open cash drawer. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
		}
	}

	@Override
	public boolean isOpenDrawer() {
		return false;
	}

}
