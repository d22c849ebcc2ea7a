/*
 * Carries out each Wi-Fi operation by calling the CashScriptService and logs every call at debug
 * level. The service reference arrives through a callback when the bundle provides it, so calls
 * made before then have no service to use. scan fetches the network list and the current
 * connection, then moves the active network to the front.
 */
package ru.vallera.viki.wifi;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiStatus;

enum WiFiManager implements WiFi {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(WiFiManager.class);

    private CashScriptService cashScriptService;

    WiFiManager() {
        // Until this callback runs, cashScriptService is null and every method except isEnabled
        // fails with a NullPointerException.
        VikiBundleManager.<CashScriptService>getBeanWhenAvailable(CashScriptService.class, o -> cashScriptService = o);
    }

    @Override
    public WiFiStatus check() throws Exception {
        log.debug("call check()");
        return cashScriptService.checkWiFi();
    }

    @Override
    public void setEnabled(boolean enabled) throws Exception {
        log.debug("call setEnabled({})", enabled);
        if (enabled) {
            cashScriptService.enableWiFi();
        } else {
            cashScriptService.disableWiFi();
        }
    }

    @Override
    public boolean isEnabled() {
        try {
            log.debug("call isEnabled()");
            return cashScriptService.isWiFiEnabled();
        } catch (Exception e) {
            // Any failure, including a service that is not yet available, is reported as Wi-Fi
            // disabled.
            return false;
        }
    }

    @Override
    public List<SSID> scan() throws Exception {
        log.debug("call scan()");
        List<SSID> list = cashScriptService.scanWiFi();
        // This is a second service call, made after the scan, to find which network is active.
        SSID ssid = getInfo();
        moveActiveTop(list, ssid);
        return list;
    }

    @Override
    public void connect(SSID ssid) throws Exception {
        log.debug("call connect({})", ssid);
        cashScriptService.connectWiFi(ssid);
    }

    @Override
    public void disconnect() throws Exception {
        log.debug("call disconnect()");
        cashScriptService.disconnectWiFi();
    }

    @Override
    public boolean getStatus() throws Exception {
        log.debug("call getStatus()");
        return cashScriptService.getWiFiStatus();
    }

    @Override
    public SSID getInfo() {
        log.debug("call getInfo()");
        return cashScriptService.getWiFiInfo();
    }

}
