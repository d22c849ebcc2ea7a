/*
 * Connects the network settings template to the native network layer. The template's DHCP toggle
 * calls onUseDHCP, and each address field calls updateIfChanged. The constructor seeds the toggle
 * state and the field descriptions from the current native values. Both handlers show a spinner
 * around the native call, so they rely on dialogManager, which is assigned only once the UI
 * reports ready.
 */
package ru.vallera.viki.touch.scenarios.settings.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.utils.NativeUtils;
import ru.vallera.pos.utils.NetPropertyType;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.wifi.WiFi;
import ru.cynelin.start.services.script.wifi.SSID;

public class NetworkSettingsModel {
    private static final Logger log = LoggerFactory.getLogger(NetworkSettingsModel.class);

    private NativeUtils nativeUtils;
    private NetworkSettingsTemplate template;
    private DialogManager dialogManager;

    public NetworkSettingsModel() {
        UIManager.onUIReady(ui -> dialogManager = ui.getDialogManager());

        nativeUtils = NativeUtils.getInstanse();
        template = new NetworkSettingsTemplate(this::updateIfChanged, nativeUtils.isDhcpServiceEnabled(), this::onUseDHCP);

        SSID network = WiFi.getInstance().getInfo();
        String wifiGateway = network != null ? network.getGateway() : null;
        // The gateway may not equal the Wi-Fi gateway. With no Wi-Fi info, wifiGateway is null and
        // StringUtils.equals returns false for any non-null input, so the check passes.
        template.getProperty(NetPropertyType.GATEWAY_IP_ADDRESS).getApplyValidator().and(input -> !StringUtils.equals(wifiGateway, input), V.L("Settings.Network.ErrorGateway"));

        template.updateParams(nativeUtils.getCurrentIPParams());
    }

    public SettingsPageEntity getSettingsPage() {
        return new SettingsPageEntity(template.getSettings());
    }

    private void onUseDHCP(Boolean useDHCP) {
        dialogManager.showSpinner(V.L("Settings.Network.ApplyingNetworkSettingsSpinner"));
        if (useDHCP) {
            nativeUtils.enableDhcpService();
            log.info("DHCP enabled");
        } else {
            nativeUtils.disableDhcpService();
            log.info("DHCP disabled");
        }
        // Switching DHCP changes the addresses, so the field descriptions are reloaded before the
        // spinner closes.
        template.updateParams(nativeUtils.getCurrentIPParams());
        dialogManager.hideSpinner();
    }

    private void updateIfChanged(String value, NetPropertyType type) {
        dialogManager.showSpinner(V.L("Settings.Network.ApplyingNetworkSettingsSpinner"));
        try {
            String oldValue = nativeUtils.getCurrentIPParams().get(type);
            // Both the old and the new value are parsed to addresses before the native call. An
            // UnknownHostException is only logged, and the spinner is hidden after either success
            // or that exception.
            nativeUtils.setPropertyValue(type, (Inet4Address) Inet4Address.getByName(oldValue), (Inet4Address) InetAddress.getByName(value));
            log.info("{} is changed to {} ", type, value);
        } catch (UnknownHostException e) {
            log.error("Error on change {} to {}", type, value, e);
        }
        dialogManager.hideSpinner();
    }

    boolean isEthernetLinked() {
        return nativeUtils.isEthernetLinked();
    }
}
