package ru.vallera.viki.core.events;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface UserCardEventListener {
	void onUserCard(String userCard);
	void onUserCardBarcode(String userCard);
}
