/*
 * Runs the connect or disconnect flow for the Kabinet hub server. The current registration state
 * picks the flow: a registered device is asked to confirm disconnecting, and an unregistered one
 * is asked for a PIN on a numeric keyboard. Both flows show a spinner, call the hub bridge, send
 * statistics and start or stop the HubInvocationDaemon, then end in a result dialog. The hub and
 * statistic fields are filled asynchronously by init, so they must be available before
 * executeSynced runs.
 */
package ru.vallera.viki.touch.scenarios.settings.viki_server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.NetworkDaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.settings.viki_server.ConnectToKabinetScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.network.HubInvocationDaemon;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.statistics.StatisticsServerBridge;

public class ConnectToKabinetScenarioImpl implements ConnectToKabinetScenario {

	private final static Logger log = LoggerFactory.getLogger(ConnectToKabinetScenarioImpl.class);
	/**
	 * Set by the bundle callback in init; stays null until a HubServerBridge bean is available.
	 */
	private HubServerBridge hub;
	private StatisticsServerBridge statistic;
	/**
	 * Read fresh on each execution, so disconnect sees the same product mode as the warning dialog
	 * it came from.
	 */
	private boolean standalone;

	@UI
	private DialogManager dialogManager;
	@Use
	private ShutdownScenario shutdownScenario;

	@Override
	public void init() {
		// The lambdas store each bean whenever the bundle manager supplies it, rather than
		// requiring it at init time.
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		VikiBundleManager.getBeanWhenAvailable(StatisticsServerBridge.class, it -> statistic = it);
	}

	@Override
	public void executeSynced() {
		standalone = StartProductInfo.getInstance().isStandalone();
		// Registered devices get the disconnect warning; only unregistered ones are offered the
		// PIN entry.
		if (hub.isRegistered()) {
			if (standalone) {
				dialogManager.showDialog(DialogsSettings.warnDisconnectFromKabinetStandalone(this::disconnect, this::completeScenario));
			} else {
				dialogManager.showDialog(DialogsSettings.warnDisconnectFromKabinet(this::disconnect, this::completeScenario));
			}
		} else {
			// The integer keyboard task makes the PIN entry numeric; the entered text reaches
			// onPinEntered.
			dialogManager.showInputDialog(DialogsSettings.getKabinetConnectDialog(this::onPinEntered, this::completeScenario),
					ShowKeyboardTask.integerTask());
		}
	}

	/**
	 * Confirm callback of the disconnect warning. If unregister throws, statistics are not sent
	 * and the job daemon keeps running, because those steps come after it.
	 */
	private void disconnect() {
		try {
			dialogManager.showSpinner(V.L("Settings.Kabinet.Connection.InProgress"));
			hub.unregister();
			statistic.sendStatistics();
			NetworkDaemonManager.stopJobDaemon(HubInvocationDaemon.class);
			if (standalone) {
				// In standalone mode, dismissing the success dialog exits the application with the
				// KABINET_DISCONNECT reason instead of completing the scenario.
				dialogManager.showDialog(DialogsSettings.successDisconnectStandalone(()-> shutdownScenario.exit(ExitReason.KABINET_DISCONNECT)));
			} else {
				dialogManager.showDialog(DialogsSettings.successDisconnect(this::completeScenario));
			}
		} catch (HubServerException e) {
			log.error("Error on disconnect from Kabinet", e);
			dialogManager.showDialog(DialogsCommons.alertUnableToUnregisterFromKabinet(e.getMessage(), this::completeScenario));
		}
	}

	/**
	 * Registers with the entered PIN; the value returned by register is the owner name shown in
	 * the success message.
	 */
	private void onPinEntered(String pin) {
		try {
			dialogManager.showSpinner(V.L("Settings.Kabinet.Connection.InProgress"));
			String owner = hub.register(pin);
			statistic.sendStatistics();
			// The hub invocation daemon is started only after registration succeeded, mirroring
			// the stop in disconnect.
			NetworkDaemonManager.startJobDaemon(HubInvocationDaemon.class);
			dialogManager.showDialog(DialogsCommons.simpleSuccessfulDialog(V.L("Settings.Kabinet.Connected"),
					V.L("Settings.Kabinet.Connection.Successful", owner), this::completeScenario));
		} catch (HubServerException e) {
			log.error("Error on connect to Kabinet", e);
			dialogManager.showDialog(DialogsCommons.alertUnableToRegisterToKabinet(e.getMessage(),
					V.L("Common.Buttons.GotIt"), this::completeScenario));
		}
	}
}
