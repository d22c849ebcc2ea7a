/*
 * Drives CashDrawerImpl against a drawer whose state the test sets, with close events on and short
 * timeouts. Through a mocked TechProcessEvents it checks that opening is reported at once and
 * closing only when the drawer really closes.
 */
package ru.vallera.pos.cashdrawer;

import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.settings.CashDrawerSettings;
import ru.vallera.pos.techprocess.TechProcessEvents;

/**
 * The drawer is opened, then the module waits in the background until it is closed again and
 * reports it.
 */
class CashDrawerImplTest {

	/**
	 * A drawer that opens on command and stays open until the cashier closes it.
	 */
	static class Drawer implements CashDrawer {
		/**
		 * Volatile because the module's background wait reads it while the test thread writes it.
		 */
		volatile boolean open;

		@Override
		public void openDrawer() {
			open = true;
		}

		@Override
		public boolean isOpenDrawer() {
			return open;
		}
	}

	private final TechProcessEvents tpe = mock(TechProcessEvents.class);
	private final Drawer drawer = new Drawer();

	private CashDrawerImpl module() {
		CashDrawerSettings settings = mock(CashDrawerSettings.class);
		when(settings.useCloseEvent()).thenReturn(true);
		CashDrawerImpl module = new CashDrawerImpl(drawer, tpe, settings);
		module.setOpenTimeOut(Duration.ofSeconds(2));
		module.setCloseTimeOut(Duration.ofSeconds(2));
		// The closed state is polled every 20 ms, up to the 2 second close timeout.
		module.setCloseTimeOutBetweenAttempts(Duration.ofMillis(20));
		module.start();
		return module;
	}

	@Test
	void closingTheOpenedDrawerIsReported() throws Exception {
		CashDrawerImpl module = module();
		module.openDrawer();
		verify(tpe).eventOpenDrawer();
		module.startWaitingCloseDrawer();
		// Gives the wait time to see the drawer open before the test closes it.
		Thread.sleep(100);
		drawer.open = false;
		verify(tpe, timeout(1000)).eventCloseDrawer();
	}

	@Test
	void drawerLeftOpenIsNotReportedClosed() {
		CashDrawerImpl module = module();
		module.openDrawer();
		module.startWaitingCloseDrawer();
		// 2500 ms is past the 2 second close timeout, so the wait has ended without a close event.
		verify(tpe, after(2500).never()).eventCloseDrawer();
	}
}
