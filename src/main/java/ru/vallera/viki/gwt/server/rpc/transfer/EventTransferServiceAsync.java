/*
 * Asynchronous pair of the event transfer calls: registerClient gives the page its id and poll
 * timeout, and poll then fetches the events for that id.
 */
package ru.vallera.viki.gwt.server.rpc.transfer;

import java.util.List;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.core.client.transfer.TransferSettingsEvent;

public interface EventTransferServiceAsync {

	void registerClient(AsyncCallback<TransferSettingsEvent> async);

	void poll(Integer clientId, AsyncCallback<List<Event>> async);
}
