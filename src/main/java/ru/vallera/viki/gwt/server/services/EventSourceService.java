package ru.vallera.viki.gwt.server.services;

import java.util.function.Function;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.EventSource;
import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.core.client.transfer.EventTransfer;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;

/**
 * Base of the RPC services of the UI parts. Calls from the browser go to the part (the client);
 * what the part sends goes to the browser as events through the event transfer. Once the UI is
 * registered the service finds its part and becomes the part's event source.
 *
 * @param <C> the UI part the browser calls
 * @param <E> what the part sends to the browser
 */
public abstract class EventSourceService<C, E extends EventSource> extends RemoteServiceServlet {

	private final transient VikiValueAwaiter<C> client = new VikiValueAwaiter<>(getClass().getSimpleName() + " client");
	private final transient VikiValueAwaiter<EventTransfer<Event>> transfer = new VikiValueAwaiter<>(getClass().getSimpleName() + " transfer");

	@SuppressWarnings("unchecked")
	protected EventSourceService(Function<GwtUIClient, C> clientGetter) {
		RegistratorImpl.getClientInstance().onUIClientReady(ui -> {
			C part = clientGetter.apply(ui);
			client.set(part);
			if (part instanceof HasEventSourceClient) {
				((HasEventSourceClient<E>) part).setEventSource(getInvoker());
			}
			ui.waitForTransferVikiValueAwaiter(this::injectTransfer);
		});
	}

	/**
	 * The event source given to the part (the service itself).
	 */
	protected abstract E getInvoker();

	/**
	 * The part; waits until the UI is registered.
	 */
	protected C getClientSync() {
		return client.waitFor();
	}

	protected void injectTransfer(EventTransfer<Event> eventTransfer) {
		transfer.set(eventTransfer);
	}

	/**
	 * Sends the event to the browser; waits until the transfer is there.
	 */
	protected void sendEvent(Event event) {
		transfer.waitFor().send(event);
	}
}
