package ru.vallera.viki.touch.daemons.network.core;

/**
 * Daemon that talks to a server, created and started by NetworkDaemonManager.
 */
public interface NetworkDaemon {
	void start();
}
