/*
 * Simulates Wi-Fi in memory for Windows and develop mode, using an enabled flag and the currently
 * connected SSID. Short sleeps imitate device latency. scan makes up fourteen networks with random
 * security and signal levels, and connect fills in default addressing for any values the caller
 * left empty. Turning Wi-Fi off also drops the connection, so check and getStatus stay consistent.
 */
package ru.vallera.viki.wifi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.SignalLevel;
import ru.cynelin.start.services.script.wifi.WiFiSecurity;
import ru.cynelin.start.services.script.wifi.WiFiStatus;
import ru.cynelin.utils.concurrent.ThreadUtils;

enum WiFiMock implements WiFi {
    INSTANCE;

    private boolean enabled = true;
    @Nullable
    private SSID connected;

    @Override
    public WiFiStatus check() {
        // Off beats everything; when on, it reports CONNECTED only while a network is held.
        return enabled ? (connected != null ? WiFiStatus.CONNECTED : WiFiStatus.ON) : WiFiStatus.OFF;
    }

    @Override
    public void setEnabled(boolean enabled) {
        ThreadUtils.sleep(100);

        this.enabled = enabled;
        // Disabling also forgets the connection, as a real adapter would.
        if (!this.enabled) {
            connected = null;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public List<SSID> scan() throws Exception {
        if (!enabled) {
            throw new Exception("Wi-Fi модуль не активен");
        }

        List<SSID> list = new ArrayList<>();
        // Names run from "Network 01" to "Network 14"; security and signal change on every scan.
        for (int i = 0; i < 14; i++) {
            SSID ssid = new SSID("Network " + String.format("%02d", i + 1),
                    WiFiSecurity.values()[RandomUtils.nextInt(0, WiFiSecurity.values().length)],
                    SignalLevel.values()[RandomUtils.nextInt(0, SignalLevel.values().length)]);
            list.add(ssid);
        }

        SSID ssid = getInfo();
        // The active network moves to the top only if an equal SSID happens to be among the
        // made-up ones.
        moveActiveTop(list, ssid);

        Thread.sleep(100);
        return list;
    }

    @Override
    public void connect(SSID ssid) throws Exception {
        Thread.sleep(100);

        // Open networks may connect without a password; every other security type needs a
        // non-blank password.
        if (ssid.getSecurity() != WiFiSecurity.OPEN && StringUtils.isBlank(ssid.getPassword())) {
            throw new Exception("Password is blank");
        }

        // Keeps the caller's own object, so the defaults below also appear on the SSID the caller
        // passed in.
        connected = ssid;
        // Незаданные параметры подключения заполняются значениями по умолчанию
        connected.setConnected(true);
        connected.setIpAddress(StringUtils.isNotEmpty(ssid.getIpAddress()) ? ssid.getIpAddress() : "10.0.0.12");
        connected.setNetworkMask(StringUtils.isNotEmpty(ssid.getNetworkMask()) ? ssid.getNetworkMask() : "10.0.0.255");
        connected.setGateway(StringUtils.isNotEmpty(ssid.getGateway()) ? ssid.getGateway() : "10.0.0.1");
        connected.setPrimaryDNS(StringUtils.isNotEmpty(ssid.getPrimaryDNS()) ? ssid.getPrimaryDNS() : "10.0.0.1");
        connected.setSecondaryDNS(StringUtils.isNotEmpty(ssid.getSecondaryDNS()) ? ssid.getSecondaryDNS() : "10.0.0.2");
    }

    @Override
    public void disconnect() throws Exception {
        Thread.sleep(100);
        connected = null;
    }

    @Override
    public boolean getStatus() {
        // Returns false when nothing is connected.
        return getInfo() != null && getInfo().isConnected();
    }

    @Override
    public SSID getInfo() {
        return connected;
    }

}
