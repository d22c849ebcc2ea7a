package ru.vallera.viki.core.events;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface CustomerDataEventListener {
	void onPhoneNumber(String phoneNumber);
	void onEmail(String email);
	void onCardNumber(String cardNumber);
}
