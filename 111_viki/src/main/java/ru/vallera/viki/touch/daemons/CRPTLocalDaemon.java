/*
 * Watches the local CRPT module's state in the background and mirrors it in the header status area
 * and in the useLocalCRPTModule setting. Once the module bean is available, start registers a
 * timed worker. Its callback, updateStatus, runs one asynchronous validation at a time and hands
 * the result to applyBackgroundState. That method forwards it to applyState only while the setting
 * is on. applyState, applyBackgroundState, updateStatus and forceStop are synchronized on the
 * daemon, so lastState, which decides which messages repeat, is read and written under one lock.
 */
package ru.vallera.viki.touch.daemons;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.server.crpt.settings.CRPTLocalModuleSettings;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.cynelin.localcrpt.CRPTLocalModule;
import ru.cynelin.start.server.localcrpt.CRPTLocalStatuses;

public class CRPTLocalDaemon implements Daemon {

    private static final Logger LOG = LoggerFactory.getLogger(CRPTLocalDaemon.class);

    private final CRPTLocalModuleSettings settings;

    private final CRPTSettings crptSettings;

    private final TimeWorker worker;

    /**
     * Last state passed to applyState; null before the first one and after forceStop.
     */
    private CRPTLocalStatuses lastState;

    private CRPTLocalModule crptLocalModule;

    /**
     * Starts completed so the first updateStatus call is not taken for a check in progress.
     */
    private CompletableFuture<Void> stateCheckFuture = CompletableFuture.completedFuture(null);

    @UI
    private StatusManager statusManager;

    public CRPTLocalDaemon() {
        this(SettingsManager.getSettings(CRPTLocalModuleSettings.class), SettingsManager.getSettings(CRPTSettings.class), null);
    }

    CRPTLocalDaemon(CRPTLocalModuleSettings settings, CRPTSettings crptSettings, StatusManager statusManagerMock) {
        this.settings = settings;
        this.crptSettings = crptSettings;
        this.statusManager = statusManagerMock;

        // The worker calls updateStatus; its other arguments are a one-minute and a thirty-second
        // duration and a live read of the setting.
        this.worker = new TimeWorker(Duration.ofMinutes(1), settings::useLocalCRPTModule, CRPTLocalDaemon.class, this::updateStatus, Duration.ofSeconds(30));
    }

    @Override
    public void start() {
        VikiBundleManager.getBeanWhenAvailable(CRPTLocalModule.class, localModule -> {
            crptLocalModule = localModule;
            // The worker is registered only when the setting is already on; forceStart registers
            // it without this check.
            if (settings.useLocalCRPTModule()) {
                TimeManager.getBaseManager().addTimeWorker(worker);
                worker.expireNow();
            }
        });
    }

    private synchronized void updateStatus() {
        if (crptLocalModule == null) {
            LOG.info("Local CRPT Module is not available for state check yet");
            return;
        }

        // A check that outlasts the worker period is not overlapped: later ticks only log until it
        // finishes.
        if (!stateCheckFuture.isDone()) {
            LOG.info("Local CRPT Module state check still in progress");
            return;
        }

        // The short token is read at each check. Any error from the validation or from applying
        // its result becomes a failure state, which the default branch of applyState reports as an
        // initialization error.
        stateCheckFuture = CompletableFuture.supplyAsync(() -> crptLocalModule.validateLocalCRPTModuleState(crptSettings.getShortToken()))
                .thenAccept(this::applyBackgroundState)
                .exceptionally((error) -> {
                    LOG.warn("Unexpected Local CRPT Module state check error", error);
                    applyBackgroundState(CRPTLocalStatuses.failure);
                    return null;
                });
    }

    /**
     * Drops results that arrive after the setting was turned off, for example by an earlier
     * failure or no_response.
     */
    private synchronized void applyBackgroundState(CRPTLocalStatuses state) {
        if (settings.useLocalCRPTModule()) {
            applyState(state);
        }
    }

    public synchronized void applyState(CRPTLocalStatuses state) {
        // && binds tighter than ||, so only null, or initialization repeated after initialization,
        // is ignored; this keeps the persistent initialization info from being re-added every
        // tick. Any other state, even a repeat, is applied again.
        if (state == null || state == lastState && state == CRPTLocalStatuses.initialization) {
            return;
        }
        switch (state) {
            case ready:
                settings.setUseLocalCRPTModule(true);
                statusManager.removeStatuses(AlertStatusItem.CRPT_LOCAL_MODULE_ERROR, InfoStatusItem.CRPT_LOCAL_MODULE_INFO);
                // The temporary ready message appears only on a change into ready, for example
                // initialization then ready, not on ready after ready.
                if (lastState != CRPTLocalStatuses.ready) {
                    statusManager.addTemporaryStatus(InfoStatusItem.CRPT_LOCAL_MODULE_INFO, V.L("CRPTLocalModule.Ready"));
                }
                break;

            case initialization:
                settings.setUseLocalCRPTModule(true);
                statusManager.removeStatus(AlertStatusItem.CRPT_LOCAL_MODULE_ERROR);
                statusManager.addStatus(InfoStatusItem.CRPT_LOCAL_MODULE_INFO, V.L("CRPTLocalModule.Initialization"));
                break;

            case no_response:
                settings.setUseLocalCRPTModule(false);
                statusManager.removeStatuses(AlertStatusItem.CRPT_LOCAL_MODULE_ERROR, InfoStatusItem.CRPT_LOCAL_MODULE_INFO);
                statusManager.addTemporaryStatus(AlertStatusItem.CRPT_LOCAL_MODULE_ERROR, V.L("CRPTLocalModule.NoResponse"));
                break;

            // No alert is added for this state; existing CRPT statuses are only cleared.
            case token_required:
                settings.setUseLocalCRPTModule(false);
                statusManager.removeStatuses(AlertStatusItem.CRPT_LOCAL_MODULE_ERROR, InfoStatusItem.CRPT_LOCAL_MODULE_INFO);
                break;

            // Covers failure and every other state. Turning the setting off also makes
            // applyBackgroundState drop later background results until something sets it on again.
            default:
                settings.setUseLocalCRPTModule(false);
                statusManager.removeStatuses(AlertStatusItem.CRPT_LOCAL_MODULE_ERROR, InfoStatusItem.CRPT_LOCAL_MODULE_INFO);
                statusManager.addTemporaryStatus(AlertStatusItem.CRPT_LOCAL_MODULE_ERROR, V.L("CRPTLocalModule.InitializationError"));
                break;
        }
        lastState = state;
    }

    public void forceStart() {
        TimeManager.getBaseManager().addTimeWorker(worker);
        worker.expireNow();
    }

    /**
     * Clearing lastState makes the next ready show its message again. A check already running is
     * not cancelled, and its result still goes through applyBackgroundState.
     */
    public synchronized void forceStop() {
        TimeManager.getBaseManager().removeTimeWorker(worker);
        lastState = null;
        statusManager.removeStatuses(AlertStatusItem.CRPT_LOCAL_MODULE_ERROR, InfoStatusItem.CRPT_LOCAL_MODULE_INFO);
    }
}
