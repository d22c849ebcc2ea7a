package ru.vallera.viki.touch.scenarios.common;

import java.nio.file.Path;

import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.events.USBStorageEventListener;
import ru.vallera.viki.core.scenarios.common.USBStorageRequiredScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

/**
 * Gives the root of a USB storage: the one inserted already, or the one the cashier inserts while the
 * dialog (captioned with the parameter) is shown. Closing the dialog gives no result.
 */
public class USBStorageRequiredScenarioImpl implements USBStorageRequiredScenario, USBStorageEventListener {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(String title) {
		Path root = DaemonManager.getDaemon(USBStorageDaemon.class)
				.filter(USBStorageDaemon::isUsbStorageExists)
				.map(USBStorageDaemon::getUSBStorageRoot)
				.orElse(null);
		if (root != null) {
			completeScenario(root);
		} else {
			dialogManager.showDialog(DialogsSettings.warnInsertUSBStorage(this::completeScenarioVoidResult, title));
		}
	}

	@Override
	public void eventInsert(Path root) {
		completeScenario(root);
	}
}
