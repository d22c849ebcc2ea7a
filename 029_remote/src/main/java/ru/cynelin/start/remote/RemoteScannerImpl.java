/*
 * Publishes itself over RMI on the remote scanner port from the test settings and passes each
 * remotely sent barcode to the event manager as a scan. A publishing failure only prints a stack
 * trace.
 */
package ru.cynelin.start.remote;

import java.rmi.RemoteException;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.viki.core.EventManager;
import ru.cynelin.remote.RemoteScanner;
import ru.cynelin.utils.RMIUtils;

public class RemoteScannerImpl implements RemoteScanner {

    public void start() {
        try {
            RMIUtils.publishRMI(this, RemoteScanner.class.getSimpleName(),
                    SettingsManager.getSettings(TestSettings.class).getRemoteScannerPort());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void eventBarcode(String barcode) {
        EventManager.eventBarcode(barcode);
    }
}
