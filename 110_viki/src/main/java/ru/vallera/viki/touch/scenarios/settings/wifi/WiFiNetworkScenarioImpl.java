/*
 * Shows the settings page for one Wi-Fi network, lets the user edit it, and connects to or
 * disconnects from it. executeSynced stores the network and list from the params and reads the
 * ethernet gateway. refreshPage then builds the page: security, password and the IP fields from
 * NetworkSettingsTemplate, whose edits are written into the stored SSID. The page button calls
 * changeStatus, which runs connect or disconnect through the WiFi singleton, re-sorts the network
 * list and completes the scenario with true on success. init must run before any connect or
 * disconnect, because it sets wifiManager.
 */
package ru.vallera.viki.touch.scenarios.settings.wifi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.utils.NativeUtils;
import ru.vallera.pos.utils.NetPropertyType;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.wifi.WiFiNetworkScenario;
import ru.vallera.viki.core.scenarios.settings.wifi.WiFiScenarioParams;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.PasswordSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.settings.network.NetworkSettingsTemplate;
import ru.vallera.viki.wifi.WiFi;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiSecurity;

/**
 * Реализация сценария для настроек сети Wi-Fi.
 */
public class WiFiNetworkScenarioImpl implements WiFiNetworkScenario, CommonSettingsScenario {

	private static final Logger log = LoggerFactory.getLogger(WiFiNetworkScenarioImpl.class);

	/**
	 * The network being shown, set by executeSynced. The password and IP editors change it in
	 * place.
	 */
	private SSID network;
	/**
	 * Null when DHCP is enabled. Otherwise it holds the ethernet gateway, which the Wi-Fi gateway
	 * field must not equal.
	 */
	@Nullable
	private String ethernetGateWay;
	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;
	private WiFi wifiManager;
	private List<SSID> networksList;

	/**
	 * Only one of these two buttons is placed on the page, chosen in refreshPage by the network's
	 * connected flag.
	 */
	private DialogServerAction actDisconnect = new DialogServerAction(() -> changeStatus(false), V.L("Common.Buttons.TurnOff"));
	private DialogServerAction actConnect = new DialogServerAction(() -> changeStatus(true), V.L("Common.Buttons.Connect"));

	@Override
	public void init() {
		//  Объект для работы с ОС
		wifiManager = WiFi.getInstance();
	}

	@Override
	public String getHeaderTitle() {
		// Needs executeSynced to have set network first; before that network is null.
		return network.getName();
	}

	@Override
	public void executeSynced(WiFiScenarioParams params) {
		// The ethernet gateway is read before the page is built, because the gateway validator
		// added in refreshPage compares input against it.
		NativeUtils nativeUtils = NativeUtils.getInstanse();
		//  Шлюз ethernet известен, только если DHCP не используется
		ethernetGateWay = nativeUtils.isDhcpServiceEnabled() ? null : nativeUtils.getPropertyValue(NetPropertyType.GATEWAY_IP_ADDRESS);
		network = params.getNetwork();
		networksList = params.getNetworksList();
		refreshPage();
	}

	private void refreshPage() {
		BaseSettingsItem security = new BaseSettingsItem(V.L("Settings.WiFi.Security"), network.getSecurity().getDescription());
		// Accepted values go straight into network through setPassword. A value is accepted only
		// if it is ASCII printable and fits the length limits of the network's security type.
		PasswordSettingsItem password = new PasswordSettingsItem(V.L("Settings.WiFi.Password"), network.getPassword(), network::setPassword,
				newPassword -> validateKey(newPassword) && validatePassword(newPassword, network.getSecurity()));

		//  Шлюз wifi не должен совпадать со шлюзом ethernet
		NetworkSettingsTemplate template = new NetworkSettingsTemplate((newValue, type) -> onUpdateNetworkSetting(network, newValue, type),
				network.isUseDHCP(), network::setUseDHCP);
		// When ethernetGateWay is null the check passes for any non-null input, so with ethernet
		// DHCP on the Wi-Fi gateway is not restricted.
		template.getProperty(NetPropertyType.GATEWAY_IP_ADDRESS).getApplyValidator()
				.and(input -> !StringUtils.equals(ethernetGateWay, input), V.L("Settings.WiFi.ErrorGateway"));

		//  Задаем отображение параметров сети
		template.updateParams(getCurrentParams(network));

		//  Прячем ввод пароля если защита OPEN
		password.visibleProperty().bind((VikiProperty<Boolean>) VikiBooleanProperty.of(network.getSecurity() != WiFiSecurity.OPEN));
		// The page is a single unnamed group: security, then password, then the template's fields
		// in the order the template gives them.
		List<BaseSettingsItem> settingsList = new ArrayList<>();
		settingsList.add(security);
		settingsList.add(password);
		settingsList.addAll(template.getSettings());
		SettingsGroupItem networkSettings = new SettingsGroupItem("", settingsList);
		SettingsPageEntity page = new SettingsPageEntity(networkSettings);
		page.setButtons(network.isConnected() ? actDisconnect : actConnect);
		settingsManager.showSettingPage(page);
	}

	/**
	 * Any exception from connect or disconnect shows the wrong-password alert with an empty
	 * callback, and the scenario stays on this page. Only success completes it, with true.
	 */
	private void changeStatus(boolean status) {
		try {
			dialogManager.showSpinner(V.L(status ? "Settings.WiFi.Connecting" : "Settings.WiFi.Disconnecting", network.getName()));
			if (status) {
				connect(network);
			} else {
				disconnect();
			}
			completeScenario(true);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			//  Стандартное сообщение о неправильном пароле
			dialogManager.showDialog(DialogsSettings.alertWifiWrongPassword(() -> {

			}));
		}
	}

	/**
	 * Seeds the template with the network's current values. The five keys match the five types
	 * that onUpdateNetworkSetting writes back.
	 */
	private Map<NetPropertyType, String> getCurrentParams(SSID network) {
		Map<NetPropertyType, String> result = new HashMap<>();
		result.put(NetPropertyType.IP_ADDRESS, network.getIpAddress());
		result.put(NetPropertyType.SUBNET_MASK, network.getNetworkMask());
		result.put(NetPropertyType.GATEWAY_IP_ADDRESS, network.getGateway());
		result.put(NetPropertyType.PRIMARY_DNS, network.getPrimaryDNS());
		result.put(NetPropertyType.SECONDARY_DNS, network.getSecondaryDNS());
		return result;
	}

	/**
	 * Property types other than these five fall through the switch and are ignored.
	 */
	private void onUpdateNetworkSetting(SSID network, String value, NetPropertyType type) {
		switch (type) {
			case IP_ADDRESS:
				network.setIpAddress(value);
				break;
			case SUBNET_MASK:
				network.setNetworkMask(value);
				break;
			case GATEWAY_IP_ADDRESS:
				network.setGateway(value);
				break;
			case PRIMARY_DNS:
				network.setPrimaryDNS(value);
				break;
			case SECONDARY_DNS:
				network.setSecondaryDNS(value);
				break;
		}
	}

	@Override
	public void onFinishEvent() {
		// Leaving the page completes the scenario with false, unlike the true returned after a
		// successful connect or disconnect.
		completeScenario(false);
	}

	/**
	 * An empty or null password always passes, since StringUtils.length gives 0. Otherwise the
	 * value must be ASCII printable and at least minLength long, and a maxLength of 0 means no
	 * upper limit. Example with minLength 8 and maxLength 0: "abc" fails (3 < 8), while
	 * "abcdefghij" passes.
	 */
	private boolean validatePassword(String currentValue, WiFiSecurity security) {
		int length = StringUtils.length(currentValue);
		int minLength = security.getMinLength();
		int maxLength = security.getMaxLength();
		return length == 0 || StringUtils.isAsciiPrintable(currentValue)
				&& length >= minLength && (maxLength == 0 || length <= maxLength);
	}

	/**
	 * StringUtils.isAsciiPrintable returns false for null and true for "". So a null value is
	 * rejected here, before validatePassword's empty case can accept it.
	 */
	private boolean validateKey(String expectedValue) {
		return StringUtils.isAsciiPrintable(expectedValue);
	}

	private void disconnect() throws Exception {
		// Does nothing unless the adapter reports a connection. The SSID comes from getInfo, not
		// from the network being edited.
		SSID ssid = wifiManager.getStatus() ? wifiManager.getInfo() : null;
		if (ssid == null) {
			return;
		}
		try {
			ssid.setConnected(false);
			// The connected entry is found in the list by equality, and the disconnected SSID is
			// written back at that index. Exceptions in this block are logged and swallowed, so
			// connect still goes on.
			int index = networksList.indexOf(ssid);
			wifiManager.disconnect();
			networksList.set(index, ssid);
			// reversed() applies to the whole chain: connected networks come first, then
			// descending order of level.
			networksList.sort(Comparator.comparing(SSID::isConnected)
					.thenComparing(SSID::getLevel).reversed());
		} catch (Exception e) {
			log.error("Exception on disconnect", e);
		}
	}

	private void connect(SSID ssid) throws Exception {
		// Any existing connection is dropped before the new connect.
		disconnect();
		wifiManager.connect(ssid);
		// The old entry is removed by equality. The adapter's fresh info for the new connection is
		// then marked connected and put at the head before re-sorting.
		networksList.remove(ssid);

		ssid = wifiManager.getInfo();
		ssid.setConnected(true);
		networksList.add(0, ssid);
		networksList.sort(Comparator.comparing(SSID::isConnected)
				.thenComparing(SSID::getLevel).reversed());
	}

}
