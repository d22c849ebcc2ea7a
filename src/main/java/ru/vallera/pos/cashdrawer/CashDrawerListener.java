package ru.vallera.pos.cashdrawer;

/**
 * Listener of cash drawer events.
 */
public interface CashDrawerListener {

	void eventOpenDrawer();

	void eventCloseDrawer();
}
