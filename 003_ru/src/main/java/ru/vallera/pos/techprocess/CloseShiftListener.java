package ru.vallera.pos.techprocess;

import java.util.Set;

/**
 * Callback passed to TechProcessInterface.closeShift for status, progress and errors.
 */
public interface CloseShiftListener {
	
	public boolean errorTryRepeat(Set<String> errors, Exception e);
	
	public void showStatus(String status);
	
	public void percentDone(Double percent);
	
	public void finish(Set<String> errors);

	/**
	 * A new step of the close; by default shown as the status.
	 */
	public default void showNewStatus(String status, boolean isNew) {
		showStatus(status);
	}

	public default void showStatus(String status, boolean isNew) {
		showStatus(status);
	}

	/**
	 * Registers what to run when the cashier interrupts a long step; by default nothing interrupts.
	 */
	public default void onInterrupt(Runnable onInterrupt) {
	}

}
