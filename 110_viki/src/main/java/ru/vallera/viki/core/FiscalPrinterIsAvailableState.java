/*
 * Caches whether the fiscal printer can take work, refreshing at most every three seconds.
 * isAvailableInner asks the printer for its status with a model-dependent timeout, then checks
 * that the printer's date allows work; that check has its own three-second cache. getStatus and
 * the other static helpers read the results through the single instance, whose printer reference
 * arrives asynchronously from the bundle manager.
 */
package ru.vallera.viki.core;

import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.utils.time.Timer;

@SuppressWarnings("WeakerAccess")
public final class FiscalPrinterIsAvailableState {

    private static final Logger log = LoggerFactory.getLogger(FiscalPrinterIsAvailableState.class);

    private static final Duration CACHE_PERIOD = Duration.ofSeconds(3);
    private static final FiscalPrinterIsAvailableState instance = new FiscalPrinterIsAvailableState();

    /**
     * Set on the first status refresh from the printer model (5000 ms for MERCURY, 1000 ms
     * otherwise) and kept for the life of the process.
     */
    private static Long STATUS_TIMEOUT; //получаем из FP

    private final AtomicBoolean isAvailable = new AtomicBoolean(true);
    @Nullable
    private volatile StatusFP lastStatus = StatusFP.normalStatus();
    private final Timer statusTimer = Timer.expired(CACHE_PERIOD);
    private final Timer checkDateTimer = Timer.expired(CACHE_PERIOD);
    private final AtomicBoolean isAllowToWork = new AtomicBoolean(true);
    private FiscalPrinter fp;

    private FiscalPrinterIsAvailableState() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fiscalPrinter -> this.fp = fiscalPrinter);
    }

    static boolean isNotAvailable() {
        return !instance.isAvailableInner();
    }

    /**
     * Triggers a refresh only when the cache has expired and ignores its boolean result; the
     * Optional then carries whatever status that refresh left.
     */
    public static Optional<StatusFP> getStatus() {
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

    /**
     * Synchronized so only one thread refreshes at a time, while the others wait and then read the
     * cache that refresh restarted.
     */
    private synchronized boolean isAvailableInner() {
        if (statusTimer.isNotExpired()) {
            return isAvailable.get();
        }
        if (hasErrorOnStart()) {
            return isAvailable.get();
        }
        // Runs on the common pool. A reply that arrives after the timeout still updates
        // lastStatus, isAvailable and the timer when it completes, overriding the timeout result.
        CompletableFuture<StatusFP> statusFuture = CompletableFuture.supplyAsync(this::getStatusFromFP)
                .whenComplete((statusFP, throwable) -> {
                    if (statusFP != null) {
                        lastStatus = statusFP;
                        // Only NORMAL and SHIFT_IS_OVER count as available; any other status marks
                        // the printer unavailable until the next refresh.
                        isAvailable.set(statusFP.getStatus() == StatusFP.Status.NORMAL || statusFP.getStatus() == StatusFP.Status.SHIFT_IS_OVER);
                        statusTimer.restart();
                        log.debug("status get {}", instance.lastStatus);
                    }
                });
        try {
            if (STATUS_TIMEOUT == null) {
                STATUS_TIMEOUT = (fp.getInfo().getFiscalModel() == VikiFiscalModel.MERCURY) ? 5000L : 1000L;
            }
            statusFuture.get(STATUS_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.debug("Timeout or error on status get");
            isAvailable.set(false);
            statusTimer.restart();
            lastStatus = null;
        }
        if (isAvailable.get()) { //проверяем что время ФР позволяет проводить чеки
            try {
                // Only a thrown FiscalPrinterException marks the printer unavailable here; its
                // message becomes the single description of a FATAL status.
                isAllowToWorkInner();
            } catch (FiscalPrinterException e) {
                log.debug("Not allow to work with date");
                lastStatus = new StatusFP()
                        .setDescriptions(Collections.singletonList(e.getMessage()))
                        .setStatus(StatusFP.Status.FATAL);
                isAvailable.set(false);
                statusTimer.restart();
            }
        }
        return isAvailable.get();
    }

    private boolean hasErrorOnStart() {
        if (fp == null) {
            return false;
        }
        return false;
    }

    private StatusFP getStatusFromFP() {
        try {
            return fp.getPrinterStatus();
        } catch (FiscalPrinterException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean isNeedCloseShiftToSyncTime() {
        try {
            return !instance.isAllowToWorkInner();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isAllowToWorkInner() {
        // Locks on the timer rather than the instance because this is also called without the
        // instance monitor. If the printer call throws, the timer is not restarted, so the next
        // call asks again.
        synchronized (checkDateTimer) {
            if (checkDateTimer.isNotExpired()) {
                return isAllowToWork.get();
            }
            isAllowToWork.set(fp.isFiscalPrinterDateAllowToWork());
            checkDateTimer.restart();
            return isAllowToWork.get();
        }
    }

    static boolean isShiftIsOver() {
        // The refresh runs first; if the printer is unavailable the result is false, and a missing
        // status falls back to normal, which also gives false.
        return !isNotAvailable() && getStatus().orElseGet(StatusFP::normalStatus).getStatus() == StatusFP.Status.SHIFT_IS_OVER;
    }

    static boolean isNotOFDDevice() {
        return instance.fp != null && !instance.fp.getInfo().useFN();
    }

    static boolean isFnUnregistered() {
        FiscalPrinterInfo fpInfo = instance.fp.getInfo();
        return fpInfo.useFN() && !fpInfo.isFNRegistered();
    }

    static boolean isFnArchiveClosed() {
        FiscalPrinterInfo fpInfo = instance.fp.getInfo();
        return fpInfo.useFN() && fpInfo.isFNClosed();
    }
}
