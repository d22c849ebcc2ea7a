package ru.vallera.pos;

/**
 * Exit code of the process, read by the script that started the cash desk to decide what to do
 * next.
 */
public enum ExitStatus {
	/** Exit to the system console (service mode). */
	SYSTEM_CONSOLE(0),
	/** Abnormal end. */
	ERROR(1),
	/** Start the program again. */
	RESTART(2),
	/** Power the device off. */
	SHUTDOWN(3),
	/** Reboot the device. */
	SHUTDOWN_AND_RESTART(4);

	private final int code;

	ExitStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
