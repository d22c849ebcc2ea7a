package ru.cynelin.start.services.script;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;

/**
 * System commands of the Linux cash; nothing is run on other systems.
 */
class LinuxService {
	private static final Logger log = LoggerFactory.getLogger(LinuxService.class);

	private static final String SYNC = "sync";                                // write cached data to the disks
	private static final String RECOVERY = "cash system recovery";            // restore the system from its recovery copy
	private static final String SAVE_LICENSE = "cash license save";           // keep the licence files across system recovery
	private static final long TIMEOUT = 60_000L;

	private final CommandLine commandLine;

	LinuxService(CommandLine commandLine) {
		this.commandLine = commandLine;
	}

	void syncFileSystem(long timeout) {
		execute(SYNC, timeout);
	}

	void recoverySystem() {
		execute(RECOVERY, TIMEOUT);
	}

	void saveLicense() {
		execute(SAVE_LICENSE, TIMEOUT);
	}

	private void execute(String command, long timeout) {
		if (!SystemUtils.IS_OS_LINUX) {
			return;
		}
		try {
			commandLine.execCommand(command, timeout);
		} catch (CommandLineException e) {
			log.error("Unable to execute '{}'. {}.message is {}", command, e.getClass().getSimpleName(), e.getMessage());
		}
	}
}
