package ru.vallera.pos.cashdrawer;

import ru.vallera.pos.HardwareModule;

/**
 * Cash drawer module: opens the drawer and reports when it has been closed again.
 */
public interface CashDrawerModule extends HardwareModule {

	void openDrawer();

	boolean isOpenDrawer();

	/**
	 * Waits in the background for the drawer to open and close again, then fires the close event.
	 */
	void startWaitingCloseDrawer();

	void stopWaitingCloseDrawer();
}
