/*
 * Polls a Kontur Market connector for catalog tasks, performs them, and reports the ids of handled
 * tasks with the next poll. Collaborators arrive asynchronously through getBeanWhenAvailable, and
 * isEnable gates polling on the connector and a settings token. Each doJob call polls repeatedly
 * until a poll returns no tasks, so acknowledgements go out without waiting for the next scheduled
 * run. taskResults carries ids from one poll to the next, while the shared ERP indicator shows
 * incoming, connected, outgoing or disconnected and task outcomes appear as temporary header
 * statuses.
 */
package ru.vallera.viki.touch.daemons.network;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.network.core.AbstractJobDaemon;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.integration.CynelinIntegration;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;
import ru.cynelin.start.server.kontur_market.KonturMarketSettings;
import ru.cynelin.start.server.kontur_market.StatusListener;
import ru.cynelin.start.server.kontur_market.data.CatalogTask;
import ru.cynelin.start.server.kontur_market.data.KonturMarketData;
import ru.cynelin.start.server.kontur_market.data.RequestDataType;
import ru.cynelin.start.server.vnc.VNCRequestTaskData;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.start.services.vnc.VNCService;

public class KonturMarketInvocationDaemon extends AbstractJobDaemon implements StatusListener {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private KonturMarketConnector server;

    private StartCatalogService catalogService;

    private HubServerBridge hub;

    private VNCService vnc;

    private FiscalPrinter fp;

    private CynelinIntegration activator;

    /**
     * Ids of handled tasks waiting to be sent with the next poll; replaced by each processTasks
     * result and emptied after a successful poll.
     */
    private List<Long> taskResults = new ArrayList<>();

    private KonturMarketSettings settings;

    private StatusManager statusManager;

    @Override
    protected void initDaemon() {
        // Settings are loaded before any bean callback is registered, so they are set even if the
        // connector callback runs at once and calls isEnable, which reads the token.
        settings = SettingsManager.getSettings(KonturMarketSettings.class);
        // Registering as status listener routes onOutgoing and onConnected here; onConnected is
        // also called directly to show the connected icon when a token exists.
        VikiBundleManager.getBeanWhenAvailable(KonturMarketConnector.class, connector -> {
            server = connector;
            server.setStatusListener(this);
            onConnected();
        });
        // Until these callbacks fire the fields stay null; a task that needs one then fails with
        // NullPointerException inside the per-task catch in processTasks.
        VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, service -> catalogService = service);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, bridge -> hub = bridge);
        VikiBundleManager.getBeanWhenAvailable(VNCService.class, vncService -> vnc = vncService);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> fp = printer);
        VikiBundleManager.getBeanWhenAvailable(CynelinIntegration.class, act -> activator = act);
    }

    @Override
    protected void doJob() throws HubServerException {
        if (!isEnable()) {
            return;
        }
        // Example: a poll returns two tasks, they are processed and repeat is true; the next poll
        // sends both ids and returns nothing, so the loop ends.
        boolean repeat;
        do {
            repeat = doJobInner();
        } while (repeat);
    }

    private boolean doJobInner() {
        try {
            List<CatalogTask> tasks = server.poll(taskResults);
            // Ids are cleared only after poll returns, so if poll throws they are sent again on
            // the next attempt.
            taskResults.clear();

            if (CollectionUtils.isNotEmpty(tasks)) {
                StatusManager.ERP.show(UISkins.STATUS_ERP_INCOMING);
                // processTasks throws only when no task completed, so an exception here loses no
                // ids, but the connected indicator is then not restored here.
                taskResults = processTasks(tasks);
                StatusManager.ERP.show(UISkins.STATUS_ERP_CONNECTED);
                return true;
            }

            return false;

        } catch (Exception e) {
            // Failures are logged and rethrown to the caller of doJob.
            log.error("Can't poll. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            throw e;
        }
    }

    private List<Long> processTasks(List<CatalogTask> tasks) {
        List<Long> completed = new ArrayList<>();
        // The early return also keeps lastException non-null at the final check: reaching it with
        // an empty completed list means at least one task failed.
        if (tasks.isEmpty()) {
            return completed;
        }
        Exception lastException = null;
        for (CatalogTask task : tasks) {
            RequestDataType taskDataType = task.getDataType();
            KonturMarketData data = task.getData();
            try {
                // A task that finishes without throwing, including an unknown type or one with
                // null data, has its id added below.
                switch (taskDataType) {
                    case clear_products:
                        catalogService.deleteAllProducts();
                        break;
                    case insert_products:
                        if (data != null) {
                            // Updated products are imported before the deleted ids are removed.
                            catalogService.importKonturMarketProducts(data.getUpdatedProducts());
                            catalogService.deleteKonturMarketProducts(data.getDeletedProductIds());
                        }
                        break;
                    case publish_log:
                        AtomicReference<String> logURL = new AtomicReference<>();
                        // The URL arrives through a callback and is captured for the log line;
                        // progress text is shown as a log-saving info status.
                        String logNumber = hub.publishLog(logURL::set, path -> {}, s -> showStatus(InfoStatusItem.LOG_SAVING, "", s), v -> false);
                        log.info("Log {} stored and available by URL: {}", logNumber, logURL.get());
                        break;
                    case key_activation:
                        if (data != null) {
                            String key = data.getKey();
                            if (StringUtils.isNotBlank(key)) {
                                // Licenses are snapshotted before activation. The new key licenses
                                // are those with a code in CYNELIN_KEY_CODES that are absent from
                                // the snapshot, compared by equals. If there are none, the generic
                                // text is shown.
                                Collection<LicenseInfo> oldLicenses = fp.getInfo().getLicenses().values();
                                fp.keyActivation(key);
                                Collection<LicenseInfo> licenses = fp.getInfo().getLicenses().values();
                                String statusText = StringUtils.defaultIfBlank(licenses
                                        .stream()
                                        .filter(license -> LicenseInfo.CYNELIN_KEY_CODES.contains(license.getCode()) && !oldLicenses.contains(license))
                                        .map(license -> V.L("Settings.AboutDevice.Licenses.KeyActivated.WithName", license.getCynelinKeyDescription()))
                                        .collect(Collectors.joining(", ")), V.L("Settings.AboutDevice.Licenses.KeyActivated"));
                                showStatus(InfoStatusItem.KEY_ACTIVATION, statusText);
                                // The integration is notified of success only after the status is
                                // shown; a blank key completes the task with no action.
                                activator.activationNotification(data.getPin(), key, true, null);
                            }
                        }
                        break;
                    case request_vnc:
                        if (data != null) {
                            VNCRequestTaskData taskData = data.getVncRequestTaskData();
                            if (taskData != null) {
                                // An exception thrown here is caught below and shown as a VNC
                                // error, and the task still counts as handled.
                                if (!vnc.isInstalled()) {
                                    throw new Exception("Сервис " + vnc.getName() + " не установлен");
                                }
                                if (taskData.isConnect()) {
                                    // A running agent is stopped first so it starts again with the
                                    // requested host, port and mesh id.
                                    if (vnc.getState(true) == ServiceState.RUNNING) {
                                        vnc.stop();
                                    }
                                    vnc.requestSettings(taskData.getHost(), taskData.getPort(), taskData.getMeshId());
                                    vnc.start();
                                    ServiceState state = vnc.getState(true);
                                    // Both RUNNING and START_PENDING count as a successful start;
                                    // any other state fails the task.
                                    if (state != ServiceState.RUNNING && state != ServiceState.START_PENDING) {
                                        throw new Exception("Не удалось запустить VNC агент");
                                    }
                                    showStatus(InfoStatusItem.VNC_CONNECTED);
                                } else {
                                    vnc.stop();
                                    if (vnc.getState(true) != ServiceState.STOPPED) {
                                        throw new Exception("Не удалось остановить VNC агент");
                                    }
                                    showStatus(InfoStatusItem.VNC_DISCONNECTED);
                                }

                            }
                        }
                        break;
                    default:
                        break;
                }
                completed.add(task.getTaskId());
                log.info("Task '{}' (taskId: {}) completed", taskDataType, task.getTaskId());
            } catch (Exception e) {
                if (taskDataType == RequestDataType.publish_log) {
                    completed.add(task.getTaskId());
                    // Newlines in the error are replaced with non-breaking spaces before being
                    // shown.
                    showStatus(AlertStatusItem.LOG_SAVING, StringUtils.replace(e.getMessage(), "\n", "\u00a0"));
                } else if (taskDataType == RequestDataType.request_vnc) {
                    completed.add(task.getTaskId());
                    showStatus(AlertStatusItem.VNC_ERROR, e.getMessage());
                } else if (taskDataType == RequestDataType.key_activation) {
                    completed.add(task.getTaskId());
                    showStatus(AlertStatusItem.KEY_ACTIVATION, "Ошибка активации ключа: " + e.getMessage());
                    // The failure notification is sent only when there was a non-blank key to
                    // report.
                    if (data != null && StringUtils.isNotBlank(data.getKey())) {
                        activator.activationNotification(data.getPin(), data.getKey(), false, "Ошибка активации ключа: " + e.getMessage());
                    }
                }
                lastException = e;
                log.error("Task '{}' (taskId: {}) failed. {}.message is '{}'", taskDataType, task.getTaskId(), e.getClass().getSimpleName(), e.getMessage());
            }
        }
        // Example: if an insert_products task fails and a publish_log task succeeds, only the log
        // id is returned; if the insert task was the only task, this throws with its message.
        if (completed.isEmpty()) {
            throw new CashException(lastException.getMessage());
        }

        return completed;
    }

    private void showStatus(StatusItem statusItem, String... message) {
        // Nothing is shown while no status manager is available.
        Optional.ofNullable(getStatusManager()).ifPresent((viki) -> {
            // Clearing every log, VNC and key status first leaves only the newest of them visible.
            viki.removeStatuses(InfoStatusItem.LOG_SAVING, InfoStatusItem.LOG_SAVING, AlertStatusItem.LOG_SAVING, InfoStatusItem.VNC_CONNECTED,
                    InfoStatusItem.VNC_DISCONNECTED, AlertStatusItem.VNC_ERROR, InfoStatusItem.KEY_ACTIVATION, AlertStatusItem.KEY_ACTIVATION);
            viki.addTemporaryStatus(statusItem, message);
        });
    }

    private StatusManager getStatusManager() {
        if (statusManager == null) {
            // Fetched lazily and cached once non-null; a null result is retried on the next call.
            statusManager = UIManager.getUISync().getStatusManager();
        }

        return statusManager;
    }

    @Override
    protected Duration getOfflineInterval() {
        // Intervals are read from settings on each call, so changed settings apply without a
        // restart.
        return settings.getOfflineInterval();
    }

    @Override
    protected Duration getOnlineInterval() {
        return settings.getOnlineInterval();
    }

    @Override
    protected void doStop() {
        StatusManager.ERP.hide();
    }

    @Override
    protected void doOffline(HubServerException e) {
        StatusManager.ERP.show(UISkins.STATUS_ERP_DISCONNECTED);
    }

    @Override
    protected void doOnline() {
        StatusManager.ERP.show(UISkins.STATUS_ERP_CONNECTED);
    }

    @Override
    public boolean isEnable() {
        // Any non-null token, even an empty one, enables the daemon; a null token or a connector
        // not yet delivered disables it.
        return server != null && settings.getToken() != null;
    }

    @Override
    public void onOutgoing() {
        StatusManager.ERP.show(UISkins.STATUS_ERP_OUTGOING);
    }

    @Override
    public void onConnected() {
        // Skips the connected icon while the daemon is disabled.
        if (isEnable()) {
            StatusManager.ERP.show(UISkins.STATUS_ERP_CONNECTED);
        }
    }
}
