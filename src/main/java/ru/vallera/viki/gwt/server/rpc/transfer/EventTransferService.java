package ru.vallera.viki.gwt.server.rpc.transfer;

import java.util.List;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.core.client.transfer.TransferSettingsEvent;

/**
 * Events from the server to the browser: the page registers, then polls for its events.
 */
@RemoteServiceRelativePath(Services.EVENT_TRANSFER)
public interface EventTransferService extends RemoteService {

	TransferSettingsEvent registerClient();

	/**
	 * The events for the page; an empty list when none came within the poll timeout.
	 */
	List<Event> poll(Integer clientId);

	/**
	 * One proxy, made on first use.
	 */
	class App {
		private static EventTransferServiceAsync ourInstance = null;

		public static synchronized EventTransferServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(EventTransferService.class);
			}
			return ourInstance;
		}
	}
}
