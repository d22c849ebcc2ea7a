package ru.vallera.viki.gwt.server.services;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.core.client.transfer.EventTransfer;
import ru.vallera.viki.gwt.core.client.transfer.TransferSettingsEvent;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.server.rpc.transfer.EventTransferService;

/**
 * Carries the events of the UI to the browser page. The page registers when it has loaded; the
 * first registration is the moment the UI is ready, and the program is told so. A page that
 * registers later (reload) replaces the earlier one.
 */
public class EventTransferServiceImpl extends RemoteServiceServlet implements EventTransferService {

	private static final Logger log = LoggerFactory.getLogger(EventTransferServiceImpl.class);
	static final int POLL_TIMEOUT_MILLIS = 20_000;

	private final transient EventTransfer<Event> transfer = new EventTransfer<>();
	private final AtomicInteger clientIds = new AtomicInteger();
	private final AtomicBoolean uiReported = new AtomicBoolean();
	private volatile int currentClient;

	public EventTransferServiceImpl() {
		RegistratorImpl.getClientInstance().onUIClientReady(ui -> ui.setEventTransfer(transfer));
	}

	@Override
	public TransferSettingsEvent registerClient() {
		currentClient = clientIds.incrementAndGet();
		log.info("Browser page {} registered", currentClient);
		if (uiReported.compareAndSet(false, true)) {
			RegistratorImpl.getInstance().fireUIReady();
		}
		return new TransferSettingsEvent(currentClient, POLL_TIMEOUT_MILLIS);
	}

	/**
	 * A page that is no longer the current one gets nothing.
	 */
	@Override
	public List<Event> poll(Integer clientId) {
		if (clientId == null || clientId != currentClient) {
			return Collections.emptyList();
		}
		try {
			return transfer.poll(POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Collections.emptyList();
		}
	}
}
