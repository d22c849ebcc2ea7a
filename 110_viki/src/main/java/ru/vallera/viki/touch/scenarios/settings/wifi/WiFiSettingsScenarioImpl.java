/*
 * Drives the Wi-Fi list page: a toggle that turns the adapter on or off and, while it is on, the
 * scanned networks as tappable rows. executeSynced creates the toggle and looks up
 * WiFiCheckerDaemon once, then onWiFiStateChange rebuilds the page. It scans when asked, switches
 * the daemon to match the toggle and shows the page. Tapping a row runs the network scenario with
 * that SSID and the current list. A true result redraws from the kept list without scanning, and
 * anything else reshows the previous page.
 */
package ru.vallera.viki.touch.scenarios.settings.wifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.RefreshListener;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.wifi.WiFiNetworkScenario;
import ru.vallera.viki.core.scenarios.settings.wifi.WiFiScenarioParams;
import ru.vallera.viki.core.scenarios.settings.wifi.WiFiSettingsScenario;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.WiFiCheckerDaemon;
import ru.vallera.viki.wifi.WiFi;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiSecurity;

public class WiFiSettingsScenarioImpl implements WiFiSettingsScenario, CommonSettingsScenario, RefreshListener {

	private static final Logger log = LoggerFactory.getLogger(WiFiSettingsScenarioImpl.class);

	private Optional<WiFiCheckerDaemon> wifiDaemon = Optional.empty();
	/**
	 * The last state passed to onWiFiStateChange. onRefresh and the return from the network
	 * scenario redraw with it.
	 */
	private boolean switchOn;
	/**
	 * Rebuilt on every state change, and kept so that showPage and the scan-error dialog callback
	 * can show it again.
	 */
	private SettingsPageEntity page;
	private WiFi wifiManager;
	private List<SSID> networksList = new ArrayList<>();
	/**
	 * Created on the first executeSynced. getHeaderTools and getActiveNetworks read its value, so
	 * that call must come first.
	 */
	private ToggleSettingsItem use;

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;
	@Use
	private WiFiNetworkScenario networkScenario;

	@Override
	public void init() {
		//  Объект для работы с ОС
		wifiManager = WiFi.getInstance();
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.WiFi");
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		// The refresh tool is offered only while the toggle is on.
		return ((Boolean) use.onChangeProperty().get())
				? Collections.singletonList(HeaderTools.REFRESH)
				: Collections.emptyList();
	}

	@Override
	public void executeSynced() {
		if (use == null) {
			// The title and initial value come from the adapter's enabled state at first display.
			// Later runs reuse this item.
			use = new ToggleSettingsItem(V.L((wifiManager.isEnabled() ? "Settings.WiFi.Disable" : "Settings.WiFi.Enable")), this::onUseWiFi, wifiManager.isEnabled());
		}
		if (!wifiDaemon.isPresent()) {
			wifiDaemon = DaemonManager.getDaemon(WiFiCheckerDaemon.class);
		}
		// Every run with the toggle on rescans the networks.
		onWiFiStateChange((boolean) use.onChangeProperty().get());
	}

	/**
	 * The button text is switched before setEnabled. If setEnabled throws, the error is logged and
	 * an alert is shown instead of a redraw.
	 */
	private void onUseWiFi(Boolean value) throws RuntimeException {
		try {
			dialogManager.showSpinner(V.L(value ? "Settings.WiFi.Enabling" : "Settings.WiFi.Disabling"));
			//  Меняем текст кнопки
			use.setTitle(V.L((value ? "Settings.WiFi.Disable" : "Settings.WiFi.Enable")));
			//  Пытаемся включить или выключить
			wifiManager.setEnabled(value);
			//  Если выполнено без ошибок отображаем результат
			onWiFiStateChange(value);
		} catch (Exception e) {
			log.error("Exception on use wifi", e);
			dialogManager.showDialog(DialogsSettings.alertWifiUnable(() -> {
			}));
		}
	}

	private void onWiFiStateChange(boolean switchOn) {
		onWiFiStateChange(switchOn, true);
	}

	/**
	 * With rescan false, the current networksList is reused and no spinner is shown.
	 */
	private void onWiFiStateChange(boolean switchOn, boolean rescan) {
		page = new SettingsPageEntity(use);
		this.switchOn = switchOn;
		if (switchOn) {
			if (rescan) {
				dialogManager.showSpinner(V.L("Settings.WiFi.Scan"));
			}
			//  Пытаемся получить список сетей
			try {
				// If listing fails, the page keeps only the toggle and a hint, and the dialog
				// shows it when closed. The early return leaves the daemon as it was.
				page.addItem(new SettingsGroupItem("", getActiveNetworks(rescan)));
			} catch (Exception e) {
				log.error("Error in rescan wifi networks", e);
				page.getInfo().setDescription(V.L("Settings.WiFi.UnavailableHint"));
				//  Сообщаем об ошибке сканирования
				dialogManager.showDialog(DialogsSettings.alertWiFiScan(this::showPage));
				return;
			}
			// The daemon is switched on only after the networks were listed without error.
			wifiDaemon.ifPresent(WiFiCheckerDaemon::switchOn);
		} else {
			wifiDaemon.ifPresent(WiFiCheckerDaemon::switchOff);
			page.getInfo().setDescription(V.L("Settings.WiFi.DisabledHint"));
		}
		showPage();
		dialogManager.hideSpinner();
	}

	@Override
	public void onRefresh() {
		onWiFiStateChange(switchOn, true);
	}

	private void showPage() {
		settingsManager.showSettingPage(page);
		updateHead();
	}

	private void showNetwork(RunnableSettingsItem item) {
		// Rows are matched to SSIDs by display name. If two networks share a name, findAny may
		// pick either one.
		networksList.stream()
				.filter(ssid -> StringUtils.equals(item.getTitleText(), ssid.getName()))
				.findAny()
				.ifPresent(network -> networkScenario.runWith(new WiFiScenarioParams(network, networksList))
						.ifPresent(result -> {
							//  Обновляем страницу список сетей
							if (result) {
								onWiFiStateChange(switchOn, false);
							} else {
								//  При отмене или ошибке возращаемся назад
								showPage();
							}
						}));
	}

	/**
	 * Rows are sorted connected first, then by descending level, then by name ascending as the
	 * tie-break, because thenComparing(getName) follows reversed(). An off toggle clears the kept
	 * list and yields no rows.
	 */
	private List<BaseSettingsItem> getActiveNetworks(boolean rescan) throws Exception {
		//  Если wifi модуль отключен
		if (!(boolean) use.onChangeProperty().get()) {
			networksList.clear();
			return Collections.emptyList();
		}
		//  Получаем список сетей
		if (rescan) {
			// A rescan replaces the whole list with the adapter's result.
			networksList = wifiManager.scan();
		}
		//  Формируем список и возвращаем его
		return networksList.stream()
				.sorted(Comparator.comparing(SSID::isConnected)
						.thenComparing(SSID::getLevel).reversed()
						.thenComparing(SSID::getName))
				.map(ssid -> {
					RunnableSettingsItem item = new RunnableSettingsItem(ssid.getName(), ssid.isConnected() ? V.L("Settings.WiFi.Connected") : "", null);
					IconSkin skin = new IconSkin(getIcon(ssid));
					item.setSkin(skin);
					// The action captures its own row, so showNetwork can find the SSID by the
					// row's title.
					item.setOnAction(() -> showNetwork(item));
					return item;
				}).collect(Collectors.toList());
	}

	/**
	 * Each known level maps to its strength icon, with the lock variant for any security other
	 * than OPEN. Any other level gets the outline icon.
	 */
	private ExtendedIconType getIcon(SSID ssid) {
		switch (ssid.getLevel()) {
			case POOR:
				return ssid.getSecurity() == WiFiSecurity.OPEN
						? ExtendedIconType.WIFI_STRENGTH_1 : ExtendedIconType.WIFI_STRENGTH_1_LOCK;
			case GOOD:
				return ssid.getSecurity() == WiFiSecurity.OPEN
						? ExtendedIconType.WIFI_STRENGTH_2 : ExtendedIconType.WIFI_STRENGTH_2_LOCK;
			case BETTER:
				return ssid.getSecurity() == WiFiSecurity.OPEN
						? ExtendedIconType.WIFI_STRENGTH_3 : ExtendedIconType.WIFI_STRENGTH_3_LOCK;
			case EXCELLENT:
				return ssid.getSecurity() == WiFiSecurity.OPEN
						? ExtendedIconType.WIFI_STRENGTH_4 : ExtendedIconType.WIFI_STRENGTH_4_LOCK;
			default:
				return ssid.getSecurity() == WiFiSecurity.OPEN
						? ExtendedIconType.WIFI_STRENGTH_OUTLINE : ExtendedIconType.WIFI_STRENGTH_LOCK_OUTLINE;
		}
	}
}
