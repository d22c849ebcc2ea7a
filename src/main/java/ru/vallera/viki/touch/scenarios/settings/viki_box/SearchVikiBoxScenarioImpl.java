/*
 * Scans the cash's own subnet for hosts that accept a connection on the local CRPT module port and
 * lets the cashier pick one. executeSynced shows a spinner and calls search, which probes every
 * address through isListening on a thread pool and reads the results back through get. An empty
 * result ends the scenario with no value after an error dialog. Otherwise a select box is shown;
 * confirming completes with the chosen host and the port that was scanned, and cancelling
 * completes with no value.
 */
package ru.vallera.viki.touch.scenarios.settings.viki_box;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.scenarios.settings.viki_box.SearchVikiBoxScenario;
import ru.vallera.viki.core.scenarios.settings.viki_box.VikiBoxInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.crpt.settings.CRPTLocalModuleSettings;

/**
 * Looks for a Viki Box in the cash's own /24 network: every host that accepts a connection on the
 * local CRPT module port is offered; the parameter (the host set now) is preselected.
 */
public class SearchVikiBoxScenarioImpl implements SearchVikiBoxScenario {

	/** Port of the local CRPT module when the settings hold none. */
	private static final int DEFAULT_CRPT_PORT = 5995;
	/**
	 * This short timeout bounds the whole scan: 254 addresses on 64 threads take about four
	 * rounds, so silent hosts cost roughly 4 × 300 ms = 1.2 s.
	 */
	private static final int CONNECT_TIMEOUT_MS = 300;

	private final CRPTLocalModuleSettings settings = SettingsManager.getSettings(CRPTLocalModuleSettings.class);

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(String currentHost) {
		// A port of zero or less in the settings counts as unset. The port chosen here is both
		// scanned and stored in the resulting VikiBoxInfo, so the two always agree.
		int port = settings.getLocalCRPTModulePort() > 0 ? settings.getLocalCRPTModulePort() : DEFAULT_CRPT_PORT;
		dialogManager.showSpinner(V.L("Settings.VikiBox.Search"));
		List<String> found = search(StringUtils.substringBeforeLast(StartSystemInfo.getIpAddress(), "."), port);
		if (found.isEmpty()) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Settings.VikiBox.NotFound"), this::completeScenarioVoidResult));
			return;
		}
		// Each host becomes a radio item whose id and label are the host text. Only the item equal
		// to currentHost is checked, so a null or absent current host leaves every item unchecked.
		dialogManager.showSelectBox(new SelectBoxEntity<>(
				found.stream().map(host -> new RadioSettingsItem<>(host, host, host.equals(currentHost))).collect(Collectors.toList()),
				new SelectBoxInfo(V.L("Settings.VikiBox.Select")),
				V.L("Common.Buttons.Confirm"))
				.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult))
				.setConfirmConsumer(item -> completeScenario(new VikiBoxInfo(item.getId(), port))));
	}

	private List<String> search(String network, int port) {
		// Probes run 64 at a time. shutdownNow in the finally block releases the threads even if
		// collecting the results throws.
		ExecutorService executor = Executors.newFixedThreadPool(64);
		try {
			List<Future<String>> probes = IntStream.rangeClosed(1, 254)
					.mapToObj(i -> network + "." + i)
					.map(host -> executor.submit(() -> isListening(host, port) ? host : null))
					.collect(Collectors.toList());
			// Futures are read in submission order, so found hosts come out sorted by last octet.
			// Non-listening hosts yield null and are dropped by isNotEmpty.
			return probes.stream().map(this::get).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		} finally {
			executor.shutdownNow();
		}
	}

	private String get(Future<String> probe) {
		try {
			return probe.get();
		} catch (Exception e) {
			// A probe that failed or whose wait was interrupted counts the same as a host that is
			// not listening.
			return null;
		}
	}

	private boolean isListening(String host, int port) {
		try (Socket socket = new Socket()) {
			// Only the TCP connect is tested; try-with-resources closes the socket at once. A
			// refused connection, a timeout or an unresolvable address all end in the catch block
			// and give false.
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
