/*
 * Carries dialog traffic both ways for the dialog client. Overridden fire methods pass
 * entity-scoped dialog, key, backspace, delimiter and selection events to getClientSync(), each
 * keyed by an int entityId. The remaining methods push tasks out through sendEvent, either
 * building them from plain strings (message, toast) or sending caller-built ones. Hide requests
 * reuse the two task objects held as fields instead of creating new ones each time.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.dialogs.base.DialogClient;
import ru.vallera.viki.gwt.core.client.dto.MessageInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.eventsources.DialogEventSource;
import ru.vallera.viki.gwt.core.client.tasks.HideKeyboardTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowChangelogTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowMessageTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowSelectBoxTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowToastTask;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.core.client.tasks.header.HideAllTask;
import ru.vallera.viki.gwt.server.rpc.DialogService;

public class DialogServiceImpl extends EventSourceService<DialogClient, DialogEventSource> implements DialogService, DialogEventSource {
	/**
	 * One HideAllTask instance is shared by every hideSpinner and closeDialog call for the life of
	 * the service.
	 */
	private final HideAllTask hideAllTask = new HideAllTask();
	/**
	 * Reused by every hideKeyboard call, in the same way as hideAllTask.
	 */
	private final HideKeyboardTask hideKeyboardTask = new HideKeyboardTask();

	public DialogServiceImpl() {
		super(GwtUIClient::getDialogClient);
	}

	@Override
	protected DialogEventSource getInvoker() {
		return this;
	}

	@Override
	public void fireDialogEvent(final int entityId, final int eventId) {
		getClientSync().fireDialogEvent(entityId, eventId);
	}

	@Override
	public void fireKeyEvent(final int entityId, final char key) {
		getClientSync().fireSendKeyEvent(entityId, key);
	}

	@Override
	public void fireBackspaceEvent(final int entityId) {
		getClientSync().fireSendBackspace(entityId);
	}

	@Override
	public void fireDelimiterEvent(final int entityId, final String delimiter) {
		getClientSync().fireSendDelimiter(entityId, delimiter);
	}

	@Override
	public void fireSelectPar(final int entityId, final String par) {
		// The selection string reaches the client through fireSendString, the same kind of call
		// used for plain text input.
		getClientSync().fireSendString(entityId, par);
	}

	public void hideSpinner() {
		// Sends the same HideAllTask as closeDialog, so a receiver cannot tell a spinner hide from
		// a dialog close.
		sendEvent(hideAllTask);
	}

	public void closeDialog() {
		sendEvent(hideAllTask);
	}

	public void showDialog(final Task dialogTask) {
		sendEvent(dialogTask);
	}

	public void hideKeyboard() {
		sendEvent(hideKeyboardTask);
	}

	public void showSelectBox(final ShowSelectBoxTask task) {
		sendEvent(task);
	}

	public void showMessage(final String headerText, final String message, final String html) {
		// Packs the three strings into one MessageInfo unchanged; no string is checked for null or
		// emptiness here.
		sendEvent(new ShowMessageTask(new MessageInfo(headerText, message, html)));
	}

	public void showToast(final String message) {
		// Only the message text is sent; a toast carries no header or HTML, unlike showMessage.
		sendEvent(new ShowToastTask(new TextInfo(message)));

	}

	public void showChangelog(final ShowChangelogTask task) {
		sendEvent(task);
	}
}
