package ru.cynelin.start.services.commandline;

/**
 * A command that ended with a wrong exit code, timed out or could not be started.
 */
public class CommandLineException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The exit code of the command, or -1 when it did not finish (timeout, start failure).
	 */
	private final int exitCode;

	public CommandLineException(String message, int exitCode) {
		super(message);
		this.exitCode = exitCode;
	}

	public CommandLineException(Throwable cause) {
		super(cause);
		this.exitCode = -1;
	}

	public int getExitCode() {
		return exitCode;
	}
}
