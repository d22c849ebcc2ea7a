/*
 * Checks CommandLineService.execCommand directly on the local shell. Output comes back as a list
 * of lines, and a command that runs past its millisecond limit fails with a TimeoutException
 * cause. A non-zero exit fails with that exit code, unless the service is built with
 * CommandLine.IGNORE, in which case the output is returned instead.
 */
package ru.cynelin.start.services.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class CommandLineServiceTest {

	@Test
	void returnsOutputLines() throws CommandLineException {
		assertEquals(List.of("one", "two"), new CommandLineService().execCommand("printf 'one\\ntwo\\n'", 5000L));
	}

	@Test
	void timeoutThrows() {
		CommandLineException e = assertThrows(CommandLineException.class, () -> new CommandLineService().execCommand("sleep 5", 300L));
		assertInstanceOf(TimeoutException.class, e.getCause());
	}

	@Test
	void wrongExitCodeThrowsWithCodeUnlessIgnored() throws CommandLineException {
		CommandLineException e = assertThrows(CommandLineException.class, () -> new CommandLineService().execCommand("sh -c 'echo failed; exit 3'", 5000L));
		assertEquals(3, e.getExitCode());
		assertEquals(List.of("failed"), new CommandLineService(CommandLine.IGNORE).execCommand("sh -c 'echo failed; exit 3'", 5000L));
	}
}
