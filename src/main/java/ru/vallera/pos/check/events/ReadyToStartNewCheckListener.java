package ru.vallera.pos.check.events;

/**
 * The cash is ready for the next check.
 */
public interface ReadyToStartNewCheckListener {

	void eventReadyToStartNewCheck();
}
