package ru.cynelin.start.services.commandline;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.SystemUtils;

/**
 * Runs a shell command and returns its output lines. A failed or timed-out command throws
 * CommandLineException. A timeout of 0 waits without limit.
 */
public interface CommandLine {

	/**
	 * Success code that accepts any exit code of the command.
	 */
	Integer IGNORE = Integer.MIN_VALUE;

	List<String> execCommand(String execCommand) throws CommandLineException;

	List<String> execCommand(String execCommand, long timeOut) throws CommandLineException;

	List<String> execCommand(String execCommand, long timeOut, Consumer<String> consoleConsumer) throws CommandLineException;

	List<String> execCommand(String execCommand, Path execFolder, long timeout, Consumer<String> consoleConsumer, Map<String, String> environmentVariables) throws CommandLineException;

	/**
	 * The command is stopped as soon as interrupt tests true.
	 */
	List<String> execCommand(String execCommand, Path execFolder, long timeout, Consumer<String> consoleConsumer, Map<String, String> environmentVariables, Predicate<Void> interrupt) throws CommandLineException;

	List<String> execCommand(String execCommand, Path execFolder) throws CommandLineException;

	List<String> execCommand(String execCommand, Path execFolder, long timeOut) throws CommandLineException;

	List<String> execCommand(String execCommand, Path execFolder, long timeOut, Consumer<String> console) throws CommandLineException;

	/**
	 * Whether wmic queries can be run here (Windows with WMIC installed); otherwise the callers use
	 * PowerShell.
	 */
	default boolean isWMICCompatible() {
		return SystemUtils.IS_OS_WINDOWS && Files.exists(Paths.get(System.getenv("SystemRoot"), "System32", "wbem", "WMIC.exe"));
	}

	@Deprecated
	List<String> execPowerShellCommand(String command, long timeOut) throws Exception;
}
