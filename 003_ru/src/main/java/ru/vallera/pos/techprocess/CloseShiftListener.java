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

}
