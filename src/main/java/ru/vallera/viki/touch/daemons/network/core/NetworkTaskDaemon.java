package ru.vallera.viki.touch.daemons.network.core;

/**
 * Network daemon with a single task, retried until it succeeds.
 */
public interface NetworkTaskDaemon extends NetworkDaemon {

	/**
	 * @return true when the task is done, false to retry it later
	 */
	boolean doTask();
}
