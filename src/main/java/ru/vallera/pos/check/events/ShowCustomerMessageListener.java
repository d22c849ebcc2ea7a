package ru.vallera.pos.check.events;

/**
 * A message to show to the customer.
 */
public interface ShowCustomerMessageListener {

	void eventShowCustomerMessage(String message);
}
