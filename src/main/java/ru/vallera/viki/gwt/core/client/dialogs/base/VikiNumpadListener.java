package ru.vallera.viki.gwt.core.client.dialogs.base;

/**
 * Receiver of the keys of the on-screen numpad, by the entity id of the dialog it belongs to.
 */
public interface VikiNumpadListener {

	void onKeyEvent(int entityId, char key);

	void onBackspaceEvent(int entityId);

	void onDelimiterEvent(int entityId, String delimiter);
}
