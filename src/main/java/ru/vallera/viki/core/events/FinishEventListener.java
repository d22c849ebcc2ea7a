package ru.vallera.viki.core.events;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface FinishEventListener {
	void onFinishEvent();
}
