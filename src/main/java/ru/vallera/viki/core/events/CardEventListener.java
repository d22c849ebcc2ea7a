package ru.vallera.viki.core.events;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface CardEventListener {
	void onCardRead(String track1, String track2);
}
