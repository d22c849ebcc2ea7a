package ru.vallera.viki.gwt.core.client.dialogs.base;

import com.google.gwt.event.shared.SimpleEventBus;

import ru.vallera.viki.gwt.core.client.tasks.gwtevents.HideAllEvent;
import ru.vallera.viki.gwt.core.client.tasks.header.HideAllTask;
import ru.vallera.viki.gwt.server.rpc.Server;

/**
 * Browser side of the dialogs: sends their action clicks to the server and closes the shown modal
 * (by a HideAllEvent on its event bus) after a closing action.
 */
public final class DialogEventBus {

	private static final DialogEventBus INSTANCE = new DialogEventBus();

	private final SimpleEventBus eventBus = new SimpleEventBus();

	private DialogEventBus() {
	}

	public static DialogEventBus getInstance() {
		return INSTANCE;
	}

	/**
	 * The bus the host of the modal listens on (HideAllEvent).
	 */
	public SimpleEventBus getEventBus() {
		return eventBus;
	}

	public void onDialogEvent(int entityId, int actionId) {
		Server.Dialog.I.applyAction(entityId, actionId);
	}

	public void closeModal() {
		eventBus.fireEvent(new HideAllEvent(new HideAllTask()));
	}
}
