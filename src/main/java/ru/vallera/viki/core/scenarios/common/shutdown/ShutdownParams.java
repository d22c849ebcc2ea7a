/*
 * Immutable value holding an exit status, an exit reason and whether running operations are
 * awaited before the program ends. The constructor is private, so instances come only from now,
 * which sets the wait flag to false, or from waitForFinish, which sets it to true.
 * ShutdownScenario builds one of these for each of its shortcuts.
 */
package ru.vallera.viki.core.scenarios.common.shutdown;

import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.VikiExitStatus;

/**
 * How and why the program ends, and whether running operations are awaited first.
 */
public class ShutdownParams {
	private final VikiExitStatus exitStatus;
	private final ExitReason exitReason;
	/**
	 * Fixed at construction: the two factories are the only way to choose it.
	 */
	private final boolean needWaitForFinishOperations;

	private ShutdownParams(VikiExitStatus exitStatus, ExitReason exitReason, boolean needWaitForFinishOperations) {
		this.exitStatus = exitStatus;
		this.exitReason = exitReason;
		this.needWaitForFinishOperations = needWaitForFinishOperations;
	}

	public static ShutdownParams now(VikiExitStatus exitStatus, ExitReason exitReason) {
		return new ShutdownParams(exitStatus, exitReason, false);
	}

	public static ShutdownParams waitForFinish(VikiExitStatus exitStatus, ExitReason exitReason) {
		return new ShutdownParams(exitStatus, exitReason, true);
	}

	public VikiExitStatus getExitStatus() {
		return exitStatus;
	}

	public boolean isNeedWaitForFinishOperations() {
		return needWaitForFinishOperations;
	}

	@Override
	public String toString() {
		// Puts the status first, then the reason and the wait mode in brackets; a status that
		// prints as RESTART with waiting on gives RESTART (reason, after operations finish).
		return exitStatus + " (" + exitReason + (needWaitForFinishOperations ? ", after operations finish)" : ", now)");
	}
}
