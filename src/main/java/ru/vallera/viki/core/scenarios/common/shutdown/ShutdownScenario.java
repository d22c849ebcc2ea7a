/*
 * Ten default shortcuts each build a ShutdownParams and pass it to runWith, pairing one of five
 * exit statuses (SHUTDOWN, RESTART, SOFT_RESTART, SERVICE_MODE, EXIT) with waitForFinish in the
 * plain form or now in the Now form. The reason is passed through unchanged, so a caller chooses
 * only the status and whether running operations are awaited. Implementations supply runWith
 * through UIVoidResultScenario, so every shortcut goes through that single method.
 */
package ru.vallera.viki.core.scenarios.common.shutdown;

import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.VikiExitStatus;
import ru.vallera.viki.core.base.UIVoidResultScenario;

/**
 * Ends the program. The plain forms wait for running operations to finish, the Now forms do not.
 */
public interface ShutdownScenario extends UIVoidResultScenario<ShutdownParams> {

	/**
	 * Whatever runWith returns is discarded, so the caller gets no outcome from this shortcut or
	 * any of the others.
	 */
	default void shutdown(ExitReason reason) {
		runWith(ShutdownParams.waitForFinish(VikiExitStatus.SHUTDOWN, reason));
	}

	default void shutdownNow(ExitReason reason) {
		runWith(ShutdownParams.now(VikiExitStatus.SHUTDOWN, reason));
	}

	default void restart(ExitReason reason) {
		runWith(ShutdownParams.waitForFinish(VikiExitStatus.RESTART, reason));
	}

	default void restartNow(ExitReason reason) {
		runWith(ShutdownParams.now(VikiExitStatus.RESTART, reason));
	}

	/**
	 * SOFT_RESTART is a status separate from RESTART, so restart and softRestart are not
	 * interchangeable.
	 */
	default void softRestart(ExitReason reason) {
		runWith(ShutdownParams.waitForFinish(VikiExitStatus.SOFT_RESTART, reason));
	}

	default void softRestartNow(ExitReason reason) {
		runWith(ShutdownParams.now(VikiExitStatus.SOFT_RESTART, reason));
	}

	default void serviceMode(ExitReason reason) {
		runWith(ShutdownParams.waitForFinish(VikiExitStatus.SERVICE_MODE, reason));
	}

	default void serviceModeNow(ExitReason reason) {
		runWith(ShutdownParams.now(VikiExitStatus.SERVICE_MODE, reason));
	}

	default void exit(ExitReason reason) {
		runWith(ShutdownParams.waitForFinish(VikiExitStatus.EXIT, reason));
	}

	default void exitNow(ExitReason reason) {
		runWith(ShutdownParams.now(VikiExitStatus.EXIT, reason));
	}
}
