/*
 * Tracks EGAIS reachability and unprocessed waybills as header alerts. A TimeWorker runs
 * updateStatus, which starts an asynchronous probe of every EGAIS URL when acceptance or sale
 * registration is on and a local UTM is used and installed. The probe sets the worker's next
 * interval to one minute on failure or ten minutes on success, and its outcome adds or removes the
 * EGAIS_ERROR alert. Otherwise the worker is pushed six hours out and the alert cleared. Once an
 * EgaisBridge bean appears, a second worker checks waybills every thirty minutes.
 */
package ru.vallera.viki.touch.daemons;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.utils.HTTPManager;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;

public class CheckEgaisDaemon implements Daemon {

    private static final Logger log = LoggerFactory.getLogger(CheckEgaisDaemon.class);

    private final Duration egaisUnavailableTimeout = Duration.ofMinutes(1);
    private final Duration egaisAvailableTimeout = Duration.ofMinutes(10);
    private final Duration egaisWaybillsTimeout = Duration.ofMinutes(30);

    private final TimeWorker worker = new TimeWorker(egaisUnavailableTimeout, CheckEgaisDaemon.class, this::updateStatus);
    /**
     * Pool sized to the number of EGAIS URLs, used by getUnavailableServers for the per-URL
     * checks.
     */
    private final ExecutorService checkEgaisExecutor = ExecutorUtils.namedExecutor(CheckEgaisDaemon.class, ft -> Executors.newFixedThreadPool(EgaisSettings.EGAIS_URLS.length, ft));
    /**
     * Starts completed so the first updateStatus call can proceed; afterwards it holds the running
     * probe so a second probe is not started while one is in flight.
     */
    private CompletableFuture<Boolean> checkingEGAISFuture = CompletableFuture.completedFuture(false);

    private FiscalPrinter fp;

    @UI
    private StatusManager statusManager;
    private TimeWorker waybillWorker;
    private EgaisSettings egaisSettings;

    @Override
    public void start() {
        this.egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
        TimeManager.getBaseManager().addTimeWorker(worker);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fp = obj);
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egaisBridge -> {
            // useCheckWaybills is handed to the waybill worker together with checkWaybills; it
            // holds only when acceptance is used, waybill alerts are enabled and the printer
            // reports license state 8 as active, and it clears the waybill alert whenever it does
            // not hold.
            waybillWorker = new TimeWorker(egaisWaybillsTimeout, () -> useCheckWaybills(egaisBridge), CheckEgaisDaemon.class, () -> checkWaybills(egaisBridge));
            TimeManager.getBaseManager().addTimeWorker(waybillWorker);
        });
    }

    /**
     * Restores the one-minute interval and runs a status update at once on the calling thread.
     */
    void forceStart() {
        worker.update(egaisUnavailableTimeout);
        updateStatus();
    }

    public void forceCheckWaybills() {
        // Null until an EgaisBridge bean has arrived, in which case the request is ignored.
        if (waybillWorker != null) {
            waybillWorker.expireNow();
        }
    }

    private boolean useCheckWaybills(EgaisBridge egaisBridge) {
        boolean result = egaisBridge.isUseAcceptance()
                && egaisSettings.isAlertWaybills()
                && fp != null && fp.getLicenseState(8).isActive();
        if (!result) statusManager.removeStatus(AlertStatusItem.EGAIS_HAS_UNPROCESSED_WAYBILLS);
        return result;
    }

    private void checkWaybills(EgaisBridge egaisBridge) {
        try {
            if (egaisBridge.getWayBills(false).values().stream().anyMatch(EgaisWayBill::isNotProcessed)) {
                statusManager.addTemporaryStatus(AlertStatusItem.EGAIS_HAS_UNPROCESSED_WAYBILLS);
            } else {
                statusManager.removeStatus(AlertStatusItem.EGAIS_HAS_UNPROCESSED_WAYBILLS);
            }
        } catch (Exception e) {
            log.error("Can't get Waybills on check unaccepted documents.", e);
            // A failed waybill fetch pushes the next check a day out and drops the alert.
            waybillWorker.update(Duration.ofDays(1));
            statusManager.removeStatus(AlertStatusItem.EGAIS_HAS_UNPROCESSED_WAYBILLS);
        }
    }

    /**
     * Synchronized so that testing and replacing checkingEGAISFuture is one step between the timer
     * and forceStart.
     */
    private synchronized void updateStatus() {
        EgaisSettings settings = SettingsManager.getSettings(EgaisSettings.class);
        if (! (settings.isUseAcceptance() || settings.isUseSaleRegistration())) {
            worker.update(Duration.ofHours(6));
            statusManager.removeStatus(AlertStatusItem.EGAIS_ERROR);
            return;
        }
        if (settings.isUseLocalUTM() && settings.isLocalUTMInstalled()) {
            if (!checkingEGAISFuture.isDone()) {
                log.info("EGAIS server checking still in progress");
                return;
            }
            checkingEGAISFuture = CompletableFuture.<Boolean>supplyAsync(this::checkEgaisConnection)
                    .thenApplyAsync((isEgaisConnected) -> {
                        statusManager.removeStatus(AlertStatusItem.EGAIS_ERROR);
                        return true;
                    })
                    .exceptionally(error -> {
                        // An exception thrown in supplyAsync skips the thenApplyAsync stage and
                        // arrives here wrapped in a CompletionException, so the cause's message,
                        // such as the text thrown by checkEgaisConnection, is the one shown in the
                        // alert.
                        String msg = error.getMessage();
                        if (error instanceof CompletionException && error.getCause() != null ) {
                            msg = error.getCause().getMessage();
                        }
                        statusManager.addStatus(AlertStatusItem.EGAIS_ERROR, msg);
                        return false;
                    });
        } else {
            worker.update(Duration.ofHours(6));
            log.info("No local UTM used or installed");
            statusManager.removeStatus(AlertStatusItem.EGAIS_ERROR);
        }
    }

    public List<String> getUnavailableServers(String[] urls) {
        return getUnavailableServers(urls, false);
    }

    List<String> getUnavailableServers(String[] urls, boolean isTestMode) {
        // Each URL is checked by checkUrl on checkEgaisExecutor; reachable URLs yield null and are
        // dropped, and the rest come back sorted, so failing URLs "b" and "a" give ["a", "b"].
        return Stream.of(urls)
                    .map(url -> CompletableFuture.supplyAsync(() -> checkUrl(url, isTestMode), checkEgaisExecutor))
                    .map(CompletableFuture::join)
                    .filter(Objects::nonNull)
                    .sorted()
                    .collect(Collectors.toList());
    }

    private String checkUrl(String url, boolean isTestMode) {
        // Any IOException marks the URL unavailable, a malformed URL included, since
        // MalformedURLException is an IOException; a successful check returns null.
        try {
            HTTPManager.checkHttpsConnected(new URL(url), 10000, isTestMode);
        } catch (IOException e) {
            return url;
        }
        return null;
    }

    private boolean checkEgaisConnection() {
        log.info("Checking connection to EGAIS");

        // The next interval is set before the outcome is signalled: any unreachable URL gives a
        // one-minute retry and an exception that becomes the EGAIS_ERROR alert text.
        if (!getUnavailableServers(EgaisSettings.EGAIS_URLS).isEmpty()) {
            worker.update(egaisUnavailableTimeout);
            throw new RuntimeException("НЕТ СВЯЗИ С ЕГАИС, ПРОВЕРЬТЕ ИНТЕРНЕТ");
        }
        worker.update(egaisAvailableTimeout);
        return true;
    }

}
