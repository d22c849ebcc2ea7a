/*
 * Caches the fiscal printer's health for the whole process, exposing it through static accessors
 * backed by one singleton. A status query runs asynchronously and is awaited for a timeout that is
 * read once from the printer info. Its result, a failure, or a timeout updates the cached status
 * and availability flag and restarts a cache timer, and while that timer runs callers get the
 * cached answer without touching the printer. A second cache, with its own lock, holds whether the
 * printer's date allows work, and it is consulted only while the printer counts as available.
 * Cache periods are 3 seconds, or 1 minute for status and 1 hour for the date check when the
 * printer info reports isUseVikiDriver.
 */
package ru.vallera.viki.core;

import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.utils.time.Timer;

public final class FiscalPrinterIsAvailableState {
    private static final Logger log = LoggerFactory.getLogger(FiscalPrinterIsAvailableState.class);
    private static final Duration CACHE_PERIOD = Duration.ofSeconds(3);
    private static final Duration VIKI_DRIVER_STATUS_CACHE_PERIOD = Duration.ofMinutes(1);
    private static final Duration VIKI_DRIVER_DATE_CACHE_PERIOD = Duration.ofHours(1);

    private static final FiscalPrinterIsAvailableState instance = new FiscalPrinterIsAvailableState();
    /**
     * Static, and filled on the first refresh that gets past the async setup. Later changes in the
     * printer info are not picked up.
     */
    private static Long STATUS_TIMEOUT; // задается при первом запросе статуса и после не меняется

    /**
     * Starts true with a normal status. Both timers start expired, so the first query goes to the
     * printer.
     */
    private final AtomicBoolean isAvailable = new AtomicBoolean(true);
    @Nullable
    private volatile StatusFP lastStatus = StatusFP.normalStatus();
    private final Timer statusTimer = Timer.expired(CACHE_PERIOD);

    private final Timer checkDateTimer = Timer.expired(CACHE_PERIOD);
    private final AtomicBoolean isAllowToWork = new AtomicBoolean(true);

    /**
     * Null until the bean manager delivers the printer. isNotOFDDevice and isVikiDriver check for
     * null before using it.
     */
    private FiscalPrinter fp;

    private FiscalPrinterIsAvailableState() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fiscalPrinter -> fp = fiscalPrinter);
    }

    /**
     * Версия ФФД выше максимальной, поддерживаемой ФН
     *
     * @return версия не поддерживается
     */
    static boolean isWrongFirmware() {
        FiscalPrinterInfo fpInfo = instance.fp.getInfo();
        return fpInfo.getFfdVersion().compareTo(fpInfo.getMaxFfdFnVersion()) > 0;
    }

    static boolean isNotAvailable() {
        return !instance.isAvailableInner();
    }

    public static Optional<StatusFP> getStatus() {
        // An expired timer triggers a refresh whose boolean result is discarded. The returned
        // status is empty when the last refresh timed out, because that path stores null.
        if (instance.statusTimer.isExpired()) {
            isNotAvailable();
        }
        return Optional.ofNullable(instance.lastStatus);
    }

    public static LicenseState isLicenseAvailable(int licenseCode) {
        return instance.fp.getLicenseState(licenseCode);
    }

    public static boolean isMarkedSupported() {
        return instance.fp.getInfo().getFirmware().isMarkedSupported();
    }

    public static String getMarkedUnsupportedDescription() {
        return instance.fp.getInfo().getFirmware().getMarkedUnsupportedDescription();
    }

    public static boolean isLotteryNotSupported() {
        return !isLotterySupported();
    }

    public static boolean isLotterySupported() {
        FiscalPrinterInfo info = instance.fp.getInfo();

        return info.useFfd105() || info.getWorkModes().contains(WorkMode.LOTTERY);
    }

    /**
     * Synchronized, so a caller arriving during a refresh waits for it and then reads the fresh
     * cache instead of starting a second request.
     */
    private synchronized boolean isAvailableInner() {
        if (statusTimer.isNotExpired()) {
            return isAvailable.get();
        }
        CompletableFuture<StatusFP> statusFuture;
        try {
            statusFuture = CompletableFuture
                .supplyAsync(this::getStatusFromFP)
                .whenComplete((statusFP, throwable) -> {
                    // A failed query arrives here with a null status. The exceptionally stage
                    // below records that case.
                    if (statusFP == null) {
                        return;
                    }
                    lastStatus = statusFP;
                    // SHIFT_IS_OVER counts as available alongside NORMAL, and every other status
                    // marks the printer unavailable.
                    isAvailable.set(statusFP.getStatus() == StatusFP.Status.NORMAL || statusFP.getStatus() == StatusFP.Status.SHIFT_IS_OVER);
                    statusTimer.restart(getStatusCachePeriod());
                    log.debug("status get {}", instance.lastStatus);
                })
                .exceptionally(e -> {
                    StatusFP statusFP = new StatusFP().setStatus(StatusFP.Status.FATAL);
                    // The async exception arrives wrapped, so the printer's own message is taken
                    // from its cause.
                    statusFP.setDescriptions(Collections.singletonList(e.getCause().getMessage()));
                    lastStatus = statusFP;
                    isAvailable.set(false);
                    statusTimer.restart(getStatusCachePeriod());
                    return statusFP;
                });
            if (STATUS_TIMEOUT == null) {
                STATUS_TIMEOUT = fp.getInfo().getStatusTimeout();
            }
            // The wait bounds only the caller, not the task, which keeps running. If the task
            // finishes after the timeout, its handlers still overwrite the cached status, the flag
            // and the timer.
            statusFuture.get(STATUS_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {// Timeout
            // Reached on a timeout, on interruption, or on any failure while setting up the query
            // or reading the status timeout.
            log.warn("Timeout or error on status get. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            isAvailable.set(false);
            statusTimer.restart(getStatusCachePeriod());
            lastStatus = null;
        }

        // A false date answer leaves the printer available. Only a FiscalPrinterException from the
        // date check marks it FATAL and unavailable.
        if (isAvailable.get()) {
            try {
                isAllowToWorkInner();
            } catch (FiscalPrinterException e) {
                log.debug("Not allow to work with date");
                lastStatus = new StatusFP().setDescriptions(Collections.singletonList(e.getMessage())).setStatus(StatusFP.Status.FATAL);
                isAvailable.set(false);
                statusTimer.restart(getStatusCachePeriod());
            }
        }

        return isAvailable.get();
    }

    private StatusFP getStatusFromFP() {
        return fp.getPrinterStatus();
    }

    /**
     * Returns true when the date check says work is not allowed. Any exception, including one from
     * the printer, yields false.
     */
    static boolean isNeedCloseShiftToSyncTime() {
        try {
            return !instance.isAllowToWorkInner();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isAllowToWorkInner() {
        // Locked on the timer rather than the instance, so this check is serialized separately and
        // does not need the instance lock held by a status refresh.
        synchronized (checkDateTimer) {
            if (checkDateTimer.isNotExpired()) {
                return isAllowToWork.get();
            }

            // If the printer call throws, the timer is not restarted, so the next call asks the
            // printer again.
            isAllowToWork.set(fp.isFiscalPrinterDateAllowToWork());
            checkDateTimer.restart(getDateCachePeriod());

            return isAllowToWork.get();
        }
    }

    static boolean isShiftIsOver() {
        // The availability check refreshes the cache first. The shift-over answer is then read
        // from the cached status, which defaults to normal when empty.
        return !isNotAvailable() && getStatus().orElseGet(StatusFP::normalStatus).getStatus() == StatusFP.Status.SHIFT_IS_OVER;
    }

    static boolean isNotOFDDevice() {
        return instance.fp != null && !instance.fp.getInfo().useFN();
    }

    /**
     * ФН не зарегистрирован
     *
     * @return результат выполнения
     */
    static boolean isFnUnregistered() {
        FiscalPrinterInfo fpInfo = instance.fp.getInfo();
        // Only devices that use an FN are checked, and being registered but not in fiscal mode
        // also counts as unregistered.
        return fpInfo.useFN() && (!fpInfo.isFNRegistered() || !fpInfo.isFiscalMode());
    }

    /**
     * Архив ФН закрыт
     *
     * @return результат выполнения
     */
    static boolean isFnArchiveClosed() {
        FiscalPrinterInfo fpInfo = instance.fp.getInfo();
        return fpInfo.useFN() && fpInfo.isFNClosed();
    }

    private Duration getStatusCachePeriod() {
        return getStatusCachePeriod(isVikiDriver());
    }

    private Duration getDateCachePeriod() {
        return getDateCachePeriod(isVikiDriver());
    }

    /**
     * For example, true gives one minute and false gives three seconds.
     */
    static Duration getStatusCachePeriod(boolean vikiDriver) {
        return vikiDriver ? VIKI_DRIVER_STATUS_CACHE_PERIOD : CACHE_PERIOD;
    }

    static Duration getDateCachePeriod(boolean vikiDriver) {
        return vikiDriver ? VIKI_DRIVER_DATE_CACHE_PERIOD : CACHE_PERIOD;
    }

    /**
     * A missing printer, or any failure reading its info, falls back to the short periods.
     */
    private boolean isVikiDriver() {
        try {
            return fp != null && fp.getInfo().isUseVikiDriver();
        } catch (Exception e) {
            return false;
        }
    }
}
