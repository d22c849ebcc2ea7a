/*
 * Warns when the UTM token certificate is expired or close to expiry. A TimeWorker calls
 * updateStatus every twelve hours. Once an EgaisBridge bean is known and no earlier check is
 * running, checkUTMExpire runs asynchronously. A normal return resets the interval and clears the
 * UTM_TOKEN_EXPIRE alert, while a thrown message from makeUtmTokenExpiredMessage becomes that
 * alert's text. Along the way the check raises the document format to WAY_BILL_V_3 when the
 * current one is older.
 */
package ru.vallera.viki.touch.daemons;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.StatusType;
import ru.vallera.pos.egais.UTMStatus;
import ru.vallera.pos.egais.documents.FormatType;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.utils.time.Now;

public class CheckEgaisExpiredDaemon implements Daemon {

    private static final Logger log = LoggerFactory.getLogger(CheckEgaisExpiredDaemon.class);

    private final Duration ERROR_INTERVAL = Duration.ofSeconds(60);
    private final Duration OK_INTERVAL = Duration.ofHours(12);

    private EgaisBridge egais;
    private EgaisSettings settings;
    private TimeWorker worker = new TimeWorker(OK_INTERVAL, CheckEgaisExpiredDaemon.class, this::updateStatus);
    private CompletableFuture<Boolean> checkingUTMExpire = CompletableFuture.completedFuture(false);

    @UI
    private StatusManager statusManager;

    @Override
    public void start() {
        settings = SettingsManager.getSettings(EgaisSettings.class);
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egaisBridge -> egais = egaisBridge);
        TimeManager.getBaseManager().addTimeWorker(worker);
    }

    synchronized void updateStatus() {

        // Skips the tick until the bridge has been set and the previous check has finished.
        if (egais == null || !checkingUTMExpire.isDone()) return;

        checkingUTMExpire = CompletableFuture.<Boolean>supplyAsync(this::checkUTMExpire)
                .thenApplyAsync((checked) -> {
                    worker.update(OK_INTERVAL);
                    statusManager.removeStatus(AlertStatusItem.UTM_TOKEN_EXPIRE);
                    return true;
                })
                .exceptionally(error -> {
                    // With a non-local UTM the retry shortens to sixty seconds; with a local UTM
                    // the interval stays as it was.
                    if (!settings.isUseLocalUTM()) worker.update(ERROR_INTERVAL);
                    String msg = error.getMessage();
                    if (error instanceof CompletionException && error.getCause() != null) {
                        msg = error.getCause().getMessage();
                    }
                    log.warn("Usb token certificate checker has a message: '{}'", msg, error);
                    statusManager.addStatus(AlertStatusItem.UTM_TOKEN_EXPIRE, msg);
                    return false;
                });
    }

    private boolean checkUTMExpire() {
        // Nothing is checked unless the UTM is configured and EGAIS features are enabled, in which
        // case the method simply returns true.
        if (settings.isUTMConfigured() && settings.areEgaisFeaturesEnabled()) {
            UTMStatus status = egais.updateAndGetUtmStatus();
            if (status != null) {
                // The upgrade is tried only when the bridge returned a status; the settings are
                // written only after the bridge accepts the new format, so a failure there leaves
                // the stored format unchanged.
                if (settings.getDocumentFormat().compareTo(FormatType.WAY_BILL_V_3) < 0) {
                    try {
                        log.debug("Try to switch document types version to '{}'", FormatType.WAY_BILL_V_3.value());
                        egais.setDocumentFormat(FormatType.WAY_BILL_V_3);
                        settings.setDocumentFormat(FormatType.WAY_BILL_V_3);
                        log.debug("Switched document types version to '{}'", FormatType.WAY_BILL_V_3.value());
                    } catch (Exception e) {
                        log.error("Cannot switch document types version to '{}'", FormatType.WAY_BILL_V_3.value(), e);
                    }
                }
            }
            ZonedDateTime expiredOn = settings.getUtmTokenCertificateExpiredOn();
            // With no stored expiry date there is nothing to warn about.
            if (expiredOn != null) {
                String expiredMessage = makeUtmTokenExpiredMessage(Now.zonedDateTime(), expiredOn);
                if (expiredMessage != null) throw new RuntimeException(expiredMessage);
            }
        }
        return true;
    }

    /**
     * SUCCESS gives null and FAIL gives the expired text; otherwise the remaining time is reported
     * in its largest whole unit, truncated. E.g. 2 days 5 hours gives a count of 2 with the day
     * forms, 45 minutes gives 45 with the minute forms, and a time already past falls through to
     * the expired text.
     */
    static String makeUtmTokenExpiredMessage(ZonedDateTime now, ZonedDateTime expiredOn) {
        StatusType expirationType = EgaisUtils.getUtmTokenCertificateExpirationType(now, expiredOn);
        if (expirationType == StatusType.SUCCESS) {
            return null;
        }

        if (expirationType == StatusType.FAIL) {
            return V.L("UTM.Expire.Status");
        }

        Duration expiredIn = Duration.between(now, expiredOn);
        if (expiredIn.toDays() > 0) {
            return formatMessage(expiredIn.toDays(), V.L("DAYS.ONE"), V.L("DAYS.TWO"), V.L("DAYS.FIVE"));
        }
        if (expiredIn.toHours() > 0) {
            return formatMessage(expiredIn.toHours(), V.L("HOURS.ONE"), V.L("HOURS.TWO"), V.L("HOURS.FIVE"));
        }
        if (expiredIn.toMinutes() > 0 ) {
            return formatMessage(expiredIn.toMinutes(), V.L("MINUTES.ONE"), V.L("MINUTES.TWO"), V.L("MINUTES.FIVE"));
        }
        if (expiredIn.getSeconds() > 0) {
            return formatMessage(expiredIn.getSeconds(), V.L("SECONDS.ONE"), V.L("SECONDS.TWO"), V.L("SECONDS.FIVE"));
        }
        return V.L("UTM.Expire.Status");
    }

    private static String formatMessage(long count, String one, String two, String five) {
        // Fills the near-expiry template with the count and the ONE, TWO and FIVE word forms
        // through CSStringUtils.declension.
        return CSStringUtils.declension(V.L("UTM.NearExpire.Status"), count, one, two, five);
    }
}
