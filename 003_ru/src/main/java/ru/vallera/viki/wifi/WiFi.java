/*
 * Defines the Wi-Fi operations the UI uses: state check, on and off, scan, connect, disconnect and
 * current network info. getInstance returns the in-memory mock on Windows or in develop mode, and
 * the script-backed manager everywhere else. moveActiveTop is shared by both so that a scan lists
 * the active network first.
 */
package ru.vallera.viki.wifi;

import java.util.List;

import org.apache.commons.lang3.SystemUtils;

import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiStatus;
import ru.cynelin.utils.DebugUtils;

public interface WiFi {

    static WiFi getInstance() {
        if (SystemUtils.IS_OS_WINDOWS || DebugUtils.isDevelopMode()) {
            return WiFiMock.INSTANCE;
        }

        return WiFiManager.INSTANCE;
    }

    WiFiStatus check() throws Exception;

    void setEnabled(boolean enabled) throws Exception;

    boolean isEnabled();

    List<SSID> scan() throws Exception;

    void connect(SSID ssid) throws Exception;

    void disconnect() throws Exception;

    boolean getStatus() throws Exception;

    SSID getInfo();

    /**
     * Перемещает активную SSID в начало списка
     */
    default void moveActiveTop(List<SSID> allnets, SSID ssid) {
        // Если вайфай не подключен, активной сети нет
        if (ssid != null) {
            // активная сеть может не встретиться в скане
            int i = allnets.indexOf(ssid);
            // indexOf relies on SSID equality; when the network is absent the list is left
            // unchanged, and the list passed in must be mutable.
            if (i > -1) {
                allnets.remove(i);
                allnets.add(0, ssid);
            }
        }
    }

}
