package ru.vallera.pos.techprocess;

/**
 * Callback of a shift operation of the tech process (open shift, X report, cash in or out): status
 * texts, the end, and whether to repeat after an error.
 */
public interface DefaultScenarioListener {

	/**
	 * @return true to try the operation again
	 */
	boolean errorTryRepeat(Exception e);

	void showStatus(String status);

	void finish();
}
