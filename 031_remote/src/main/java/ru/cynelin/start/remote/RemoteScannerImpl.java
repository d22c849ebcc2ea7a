/*
 * Publishes an RMI endpoint through which another process injects barcode scans. start() binds
 * this object as "RemoteScanner" on the port from TestSettings, and each eventBarcode call is
 * logged and passed on to EventManager.eventBarcode.
 */
package ru.cynelin.start.remote;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.viki.core.EventManager;
import ru.cynelin.remote.RemoteScanner;
import ru.cynelin.utils.RMIUtils;

public class RemoteScannerImpl implements RemoteScanner {
    private static final Logger log = LoggerFactory.getLogger(RemoteScannerImpl.class);

    public void start() {
        int remotePort = SettingsManager.getSettings(TestSettings.class).getRemoteScannerPort();
        try {
            RMIUtils.publishRMI(this, "RemoteScanner", remotePort);
            log.info("RemoteScanner ready to connect on {}:{}", RMIUtils.getLocalHost(), remotePort);
        } catch (RemoteException e) {
            log.error("Can't publish RemoteScanner on {}:{}. {}.Message is '{}'", RMIUtils.getLocalHost(), remotePort, e.getClass().getSimpleName(), e.getMessage());
        }
    }

    @Override
    public void eventBarcode(String barcode) {
        log.debug("Send event with barcode '{}' from RMI", barcode);
        EventManager.eventBarcode(barcode);
    }

}
