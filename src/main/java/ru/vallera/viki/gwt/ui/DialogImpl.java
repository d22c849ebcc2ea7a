/*
 * Keeps the dialog shown now in the current field and routes work both ways. The show methods set
 * current and hand the entity to a GraveDigger, whose callback sends the entity's task to the
 * browser through the event source; hiding or closing clears current. Raw keys, copy and paste go
 * first to the on-screen keyboard, then to current. The browser's actions and typed input are
 * instead routed by entity id through Entity's static lookups.
 */
package ru.vallera.viki.gwt.ui;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.eventsources.DialogEventSource;
import ru.vallera.viki.gwt.core.client.tasks.ShowChangelogTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.dialogs.Dialog;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.main.Keyboard;

/**
 * The dialog layer of the UI: one dialog at a time (showing one buries the one before), the
 * on-screen keyboard of input dialogs, and what the browser sends back to the shown dialog.
 */
class DialogImpl extends HasEventSourceClientImpl<DialogEventSource> implements Dialog {

	/**
	 * The on-screen keyboard used by input dialogs; closeDialog hides it only when it is shown.
	 */
	private final Keyboard keyboard;
	/**
	 * Takes each shown entity together with the callback that sends its task to the browser.
	 */
	private final GraveDigger graveDigger = new GraveDigger();
	/**
	 * Volatile, so a dialog set or cleared by one thread is seen by key, copy and paste handling
	 * on another; null when no dialog is shown.
	 */
	private volatile Entity<?, ?, ?> current;

	DialogImpl(Keyboard keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public <I extends Info, S extends Shadow, T extends Task<I>, E extends Entity<T, S, I>> void showDialog(E dialog) {
		// current is set before the task is sent, so a key that arrives while it is being sent
		// already reaches the new dialog.
		current = dialog;
		// The callback receives the entity's task and passes it to the event source's showDialog.
		graveDigger.entityBorned(dialog, task -> getEventSourceSync().showDialog(task));
	}

	@Override
	public void showSpinner(String caption) {
		// The caption becomes the TextInfo of a new SpinnerEntity, which is then shown like any
		// dialog.
		showSpinner(new SpinnerEntity(new TextInfo(caption)));
	}

	@Override
	public void showSpinner(SpinnerEntity dialog) {
		showDialog(dialog);
	}

	@Override
	public void hideSpinner() {
		// Clearing current stops keys, copy and paste from reaching the spinner; unlike
		// closeDialog, this leaves the keyboard alone.
		current = null;
		getEventSourceSync().hideSpinner();
	}

	@Override
	public void closeDialog() {
		current = null;
		// The check skips hide when no input dialog's keyboard is up.
		if (keyboard.isKeyboardShown()) {
			keyboard.hide();
		}
		getEventSourceSync().closeDialog();
	}

	@Override
	public void showInputDialog(InputDialogEntity dialog) {
		// The dialog is shown and made current first; then the keyboard is bound to the dialog's
		// shadow.
		showDialog(dialog);
		keyboard.show(dialog.getShadow());
	}

	@Override
	public void showInputDialog(InputDialogEntity dialog, ShowKeyboardTask task) {
		showDialog(dialog);
		// Same order, with the task passed on to the keyboard.
		keyboard.show(dialog.getShadow(), task);
	}

	@Override
	public void showKeyboard(InputDialogEntity dialog, ShowKeyboardTask task) {
		// Shows only the keyboard for a dialog that is already shown; current is left as it is.
		keyboard.show(dialog.getShadow(), task);
	}

	@Override
	public void showSelectBox(SelectBoxEntity<? extends BaseSettingsItem> dialog) {
		// A select box becomes current like any dialog but goes to the browser through
		// showSelectBox.
		current = dialog;
		graveDigger.entityBorned(dialog, task -> getEventSourceSync().showSelectBox(task));
	}

	@Override
	public void showMessage(String caption, String text) {
		// The third argument is the message's HTML body (the callers pass instructions and terms
		// there); a plain message has none.
		showMessage(caption, text, null);
	}

	@Override
	public void showMessage(String caption, String text, String closeActionName) {
		// Goes straight to the browser; a message does not become current, so keys keep going to
		// the dialog shown before it.
		getEventSourceSync().showMessage(caption, text, closeActionName);
	}

	@Override
	public void showToast(String text) {
		// Like a message, a toast leaves current unchanged.
		getEventSourceSync().showToast(text);
	}

	@Override
	public void showChangelog(ShowChangelogTask task) {
		getEventSourceSync().showChangelog(task);
	}

	@Override
	public void hideKeyboard() {
		// Always hides the keyboard part and tells the browser, unlike closeDialog, which hides it
		// only when shown.
		keyboard.hide();
		getEventSourceSync().hideKeyboard();
	}

	/**
	 * A key goes to the keyboard of an input dialog first, then to the shown dialog.
	 */
	@Override
	public boolean onRawKey(Key key) {
		// The keyboard gets the key only while it is shown; if it does not take the key, the key
		// falls through to the dialog.
		if (keyboard.isKeyboardShown() && keyboard.onRawKey(key)) {
			return true;
		}
		// current is read once into a local, so a close on another thread cannot null it between
		// the check and the call.
		Entity<?, ?, ?> dialog = current;
		return dialog != null && dialog.applyRawKey(key);
	}

	@Override
	public boolean onCopy() {
		// Same single read of current as onRawKey; false when no dialog is shown.
		Entity<?, ?, ?> dialog = current;
		return dialog != null && dialog.copy();
	}

	@Override
	public boolean onPaste() {
		Entity<?, ?, ?> dialog = current;
		return dialog != null && dialog.paste();
	}

	@Override
	public Entity getCurrentDialog() {
		return current;
	}

	@Override
	public void fireDialogEvent(int entityId, int actionId) {
		// The browser names the dialog by entity id; an id with no shown entity gives null, and
		// the action is dropped.
		Entity<?, ?, ?> dialog = Entity.getShown(entityId);
		if (dialog != null) {
			dialog.onAction(actionId);
		}
	}

	@Override
	public void fireSendKeyEvent(int entityId, char key) {
		// Typed input is routed by id through Entity, so it reaches the named entity even when
		// that entity is not current.
		Entity.onSendKeyEvent(entityId, key);
	}

	@Override
	public void fireSendBackspace(int entityId) {
		Entity.onSendBackspace(entityId);
	}

	@Override
	public void fireSendDelimiter(int entityId, String delimiter) {
		Entity.onDelimiterEvent(entityId, delimiter);
	}

	@Override
	public void fireSendString(int entityId, String value) {
		Entity.onSendString(entityId, value);
	}
}
