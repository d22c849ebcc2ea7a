package ru.vallera.viki.touch.daemons.network.core;

/**
 * Network daemon that repeats its job while the server is reachable.
 */
public interface NetworkJobDaemon extends NetworkDaemon {

	boolean isEnable();

	void eventOnline();

	void eventOffline();

	void stop();
}
