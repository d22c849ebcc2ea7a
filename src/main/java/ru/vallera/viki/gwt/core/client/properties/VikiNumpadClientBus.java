package ru.vallera.viki.gwt.core.client.properties;

import ru.vallera.viki.gwt.core.client.dialogs.base.VikiNumpadListener;
import ru.vallera.viki.gwt.server.rpc.Server;

/**
 * Sends the numpad keys and chosen values of a dialog to the server's dialog service.
 */
public final class VikiNumpadClientBus implements VikiNumpadListener {

	private static final VikiNumpadClientBus INSTANCE = new VikiNumpadClientBus();

	private VikiNumpadClientBus() {
	}

	public static VikiNumpadClientBus getInstance() {
		return INSTANCE;
	}

	@Override
	public void onKeyEvent(int entityId, char key) {
		Server.Dialog.I.keyEvent(entityId, key);
	}

	@Override
	public void onBackspaceEvent(int entityId) {
		Server.Dialog.I.backspaceEvent(entityId);
	}

	@Override
	public void onDelimiterEvent(int entityId, String delimiter) {
		Server.Dialog.I.delimiterEvent(entityId, delimiter);
	}

	/**
	 * A value chosen in the dialog (e.g. a banknote of the payment dialog).
	 */
	public void onSelectPar(int entityId, String par) {
		Server.Dialog.I.selectPar(entityId, par);
	}
}
