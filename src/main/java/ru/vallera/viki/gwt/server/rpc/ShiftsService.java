/*
 * Declares the shift place's button calls as a GWT RPC service at the Services.SHIFTS path. Each
 * call takes and returns nothing, and App hands out one shared async proxy for them.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;

/**
 * Shifts place: its buttons.
 */
@RemoteServiceRelativePath(Services.SHIFTS)
public interface ShiftsService extends RemoteService {

	void doOpenShift();

	void doCloseShift();

	void doCashIn();

	void doCashOut();

	void doBannerAction();

	class App {
		private static ShiftsServiceAsync ourInstance = null;

		/**
		 * Synchronized so concurrent first calls make only one proxy through GWT.create; every
		 * later call returns that same instance.
		 */
		public static synchronized ShiftsServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(ShiftsService.class);
			}
			return ourInstance;
		}
	}
}
