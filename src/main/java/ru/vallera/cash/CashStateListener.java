package ru.vallera.cash;

/**
 * Listens to the cash desk being switched on and off.
 */
public interface CashStateListener {

	void eventCashSwitchOn();

	void eventCashSwitchOff();
}
