/*
 * Tracks whether a manual update package for the running product is in the exchange catalog or on
 * an inserted USB storage, and keeps a header status item and update events in step with that.
 * start() watches the exchange directory, looks up the USB storage daemon and runs a first scan.
 * USB insert and remove events arrive through the listener methods. The two per-source flags
 * decide when updateStatus clears everything, and updateExists remembers the last event fired so
 * EventManager only hears about changes.
 */
package ru.vallera.viki.touch.daemons;

import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.core.events.USBStorageEventListener;
import ru.vallera.viki.core.utils.FileSystemWatcher;
import ru.vallera.viki.core.utils.WaitingUtils;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.updater.UpdateSearchHelper;

public class UpdateDaemon implements Daemon, USBStorageEventListener {

    private static final Logger log = LoggerFactory.getLogger(UpdateDaemon.class);

    private final Path exchange = StartConstants.EXCHANGE_CATALOG;
    private final UpdateSearchHelper updateSearchHelper = new UpdateSearchHelper();

    /**
     * Per-source scan results; the status and the not-exists event are cleared only when both are
     * false.
     */
    private boolean usbUpdateExists;
    private boolean exchangeUpdateExists;
    private boolean updateExists;

    private @UI StatusManager statusManager;
    private USBStorageDaemon usbStorage;

    @Override
    public void start() {
        // Both create and delete rescan the whole exchange catalog rather than looking at the
        // changed path.
        FileSystemWatcher watcher = new FileSystemWatcher(exchange, null);
        watcher.setOnCreate(root -> createFileInExchange());
        watcher.setOnDelete(path -> deleteFileInExchange());
        watcher.start();

        usbStorage = DaemonManager.getDaemon(USBStorageDaemon.class).orElse(null);

        // Initial scan, so a package already in the exchange catalog before start() is reported.
        createFileInExchange();
    }

    private void deleteFileInExchange() {
        exchangeUpdateExists = checkForUpdatesIn(exchange);
        updateStatus();
    }

    private void createFileInExchange() {
        // The assignment stores the scan result and tests it in one step; a false result does not
        // clear the status here, that is left to deleteFileInExchange and eventRemove.
        if (exchangeUpdateExists = checkForUpdatesIn(exchange)) {
            addStatus();
            fireUpdateExists();
        }
        log.info("Found file in exchange. Update exists in exchange: {}", exchangeUpdateExists);
    }

    @Override
    public void eventInsert(Path root) {
        // A freshly mounted root may not be readable at once, so the scan is retried for up to
        // five seconds and the outcome is kept in usbUpdateExists.
        if (usbUpdateExists = WaitingUtils.waitForTrue(() -> checkForUpdatesIn(root), Duration.ofSeconds(5))) {
            fireUpdateExists();
            addStatus();
        }
        log.info("Event usb insert. Update exists in usb storage: {}", usbUpdateExists);
    }

    @Override
    public void eventRemove() {
        // A missing USB storage daemon counts as no storage present; while some storage is still
        // reported, the USB flag is kept.
        if (usbStorage == null || !usbStorage.isUsbStorageExists()) {
            fireUpdateNotExists();
            usbUpdateExists = false;
            updateStatus();
        }
    }

    private void fireUpdateNotExists() {
        // Fires only on a change from exists to not exists, so repeated calls send one event.
        if (isUpdateExists()) {
            log.info("Update not exists");
            updateExists = false;
            EventManager.eventUpdateNotExists();
        }
    }

    private void fireUpdateExists() {
        if (isUpdateNotExists()) {
            log.info("Update exists");
            updateExists = true;
            EventManager.eventUpdateExists();
        }
    }

    private boolean checkForUpdatesIn(Path root) {
        return updateSearchHelper.hasManualUpdatesForVersion(root, StartProductInfo.getInstance());
    }

    private void updateStatus() {
        if (!usbUpdateExists && !exchangeUpdateExists) {
            removeStatus();
            fireUpdateNotExists();
        }
    }

    private void addStatus() {
        // Embedded products get the restart message, others the soft-restart one.
        statusManager.addStatus(InfoStatusItem.UPDATE_AVAILABLE, StartProductInfo.getInstance().isEmbedded() ? V.L("Status.NeedRestart") : V.L("Status.NeedSoftRestart"));
    }

    private void removeStatus() {
        statusManager.removeStatus(InfoStatusItem.UPDATE_AVAILABLE);
    }

    private boolean isUpdateNotExists() {
        return !isUpdateExists();
    }

    public boolean isUpdateExists() {
        return updateExists;
    }
}
