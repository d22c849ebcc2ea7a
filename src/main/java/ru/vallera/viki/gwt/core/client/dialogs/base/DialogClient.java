package ru.vallera.viki.gwt.core.client.dialogs.base;

/**
 * What the browser sends to the shown dialog: clicks of its actions and typed keys, by the dialog's entity id.
 */
public interface DialogClient {

	void fireDialogEvent(int entityId, int actionId);

	void fireSendKeyEvent(int entityId, char key);

	void fireSendBackspace(int entityId);

	void fireSendDelimiter(int entityId, String delimiter);

	void fireSendString(int entityId, String value);
}
