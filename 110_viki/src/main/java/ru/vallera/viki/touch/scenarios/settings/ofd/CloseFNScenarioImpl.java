/*
 * Runs the FN closing procedure as a chain of dialog callbacks. It stops early if the FN is
 * already closed; otherwise the user must clear unsent documents, confirm twice and, if the FN has
 * expired, agree to move the printer clock back before closing. After the close it stores and
 * sends the registration, re-checks the FN state, and then either completes, which silent mode
 * does directly, or shuts the device down. Failure paths end in completeFailed, which restores the
 * clock when it was moved, calls runWith(false) and completes with false. The services are filled
 * asynchronously by init.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalRegistrationData;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.registration.RegistrationType;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.CloseFNScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscalization;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class CloseFNScenarioImpl implements CloseFNScenario, CommonSettingsScenario {
    private static final Logger log = LoggerFactory.getLogger(CloseFNScenarioImpl.class);

    private FiscalPrinter fp;
    private VikiUserService us;
    private HubServerBridge hub;
    private CheckService cs;
    private boolean silentMode;

    @UI
    private DialogManager dialogManager;

    @Use
    private ShutdownScenario shutdown;

    @Use
    private CheckOperationAvailableScenario checkOperationAvailableScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, bridge -> hub = bridge);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, checkService -> cs = checkService);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fiscalPrinter -> fp = fiscalPrinter);
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, userService -> us = userService);
    }

    @Override
    public void executeSynced(Boolean silentMode) {
        // A null flag counts as non-silent.
        this.silentMode = ObjectUtils.defaultIfNull(silentMode, false);

        dialogManager.showSpinner(V.L("Settings.Printer.CloseFN.Preparing"));
        // The early return leaves the outcome to the dialog callbacks set up in isFNAlreadyClosed.
        if (isFNAlreadyClosed()) {
            return;
        }
        checkUnsentDocuments();
    }

    private boolean isFNAlreadyClosed() {
        if (!fp.getInfo().isFNClosed()) {
            return false;
        } else {
            // Unsent documents in an already closed FN end in failure. Otherwise silent mode
            // completes at once, and interactive mode completes once the alert is dismissed.
            if (hasNotSentOFDDocumentsSilent()) {
                dialogManager.showDialog(DialogsFiscalization.alertFNCloseReportNotSent(() -> completeFailed(false)));
            } else if (silentMode) {
                completeSuccessful();
            } else {
                dialogManager.showDialog(DialogsFiscalization.alertArchiveIsClosed(this::completeSuccessful));
            }
            return true;
        }
    }

    private void checkUnsentDocuments() {
        try {
            // runWith(true) pairs with runWith(false) in completeFailed. The retry callback
            // re-enters this method and calls runWith(true) again.
            checkOperationAvailableScenario.runWith(true);
            long notSentDocs = fp.getUnsentOfdDocumentsCount();
            if (notSentDocs > 0) {
                dialogManager.showDialog(DialogsFiscalization.alertHasNotSentDocuments(notSentDocs,
                        () -> completeFailed(false),
                        this::checkUnsentDocuments));
            } else {
                doClose();
            }
        } catch (Exception e) {
            dialogManager.showDialog(
                    DialogsFiscalization.alertClosingFN(
                            () -> completeFailed(false),
                            V.L("Settings.Printer.FNError"),
                            e.getMessage()
                    )
            );
        }
    }

    private void doClose() {
        // Two dialogs follow each other: the warning's second action opens the confirmation, and
        // only the confirmation's first action reaches closeFN. Cancelling either one fails the
        // scenario.
        dialogManager.showDialog(
                DialogsFiscalization.warnClosingFN(
                        () -> completeFailed(false),
                        () -> dialogManager.showDialog(
                                DialogsFiscalization.warnClosingFNConfirm(
                                        this::closeFN,
                                        () -> completeFailed(false)
                                )
                        ))
        );
    }

    private void closeFN() {
        // A null expiration date skips the expiry check and closes directly.
        LocalDate tmp = fp.getInfo().getExpirationDate();
        if (tmp != null) {
            // The FN counts as expired from midnight at the start of its expiration date.
            LocalDateTime fnExpireDate = tmp.atTime(0, 0);
            if (Now.localDateTime().isAfter(fnExpireDate)) {
                LocalDateTime lastDocTime = fp.getLastFiscalOperationDate();
                // The clock target is five minutes before expiry, unless the last fiscal document
                // is later, in which case it is five seconds after that document. With expiry at
                // midnight the target is 23:55:00 of the previous day, and a last document at
                // 23:58:00 moves it to 23:58:05.
                LocalDateTime timeToChange = fnExpireDate.minusMinutes(5L);
                if (timeToChange.isBefore(lastDocTime)) {
                    timeToChange = lastDocTime.plusSeconds(5L);
                }
                // A separate variable is needed because timeToChange is reassigned, and the lambda
                // below may only capture an effectively final value.
                LocalDateTime toChange = timeToChange;

                dialogManager.showDialog(DialogsFiscalization.alertFnAlreadyExpired(
                        V.L("Settings.KKT.Alert.FnAlreadyExpired.Title", fnExpireDate.format(Pattern.DDMMYYYY_dots.formatter())),
                        V.L("Settings.KKT.Alert.FnAlreadyExpired.Description", toChange.format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter())),
                        () -> completeFailed(false),
                        () -> changeTimeAndCloseFn(toChange)));
                return;
            }
        }

        internalCloseFn(false);
    }

    private void changeTimeAndCloseFn(LocalDateTime timeToChange) {
        try {
            fp.setDate(timeToChange);
        } catch (Exception e) {
            log.error("Error on fp.setDate({})", timeToChange.format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter()), e);
            dialogManager.showDialog(DialogsFiscalization.alertSetTime(e.getMessage(), () -> completeFailed(false)));
            return;
        }

        // true makes the failure and shutdown paths restore the printer clock.
        internalCloseFn(true);
    }

    private void internalCloseFn(boolean revertTime) {
        SpinnerEntity spinnerEntity = new SpinnerEntity(new TextInfo(V.L("Settings.Printer.CloseFN.Caption")));
        dialogManager.showSpinner(spinnerEntity);

        try {
            Cashier cashier = new Cashier(us.getCurrentUser());
            // The registration record is filled with the cashier and the FN number before closing.
            // It is completed with fiscal data only if closeFN returns some.
            RegistrationEntity registrationEntity = new RegistrationEntity(RegistrationType.CLOSE_FN)
                    .setCashierName(cashier.getName())
                    .setCashierInn(cashier.getInn())
                    .setFnNumber(fp.getInfo().getFnNumber());
            FiscalRegistrationData fiscalRegistrationData = null;
            try {
                fiscalRegistrationData = fp.closeFN(cashier, silentMode, spinnerEntity::setText);
            } catch (FiscalPrinterException e) {
                // A non-critical printer error is swallowed. No registration is sent in that case,
                // but the FN state check below still decides the outcome.
                if (e.getErrorType() != CashErrorType.NOT_CRITICAL_ERROR) {
                    throw e;
                }
                // else - error, but continue
            }
            if (fiscalRegistrationData != null) {
                registrationEntity.setFiscalDocumentNumber(fiscalRegistrationData.getFiscalDocumentNumber());
                registrationEntity.setFiscalDocumentSign(fiscalRegistrationData.getFiscalDocumentSign());
                registrationEntity.setDateRegistration(DateConverters.toDate(fiscalRegistrationData.getRegistrationDateTime()));
                sendRegistrationToHub(registrationEntity);
            }

            // The FN state is re-read from the printer, so a close that returned without error but
            // did not take effect is still reported.
            if (!fp.getInfo().isFNClosed()) {
                log.error("FN is not closed after closeFN");
                dialogManager.showDialog(DialogsFiscalization.alertClosingFN(() -> completeFailed(revertTime), V.L("Settings.Printer.CloseFN.Error")));
                return;
            }

            long unsentDocsCount = 0;
            // If counting fails, the answer comes from whether the last document has OFD
            // confirmation: unconfirmed gives 1, confirmed gives 0, and a second failure leaves 0.
            try {
                unsentDocsCount = fp.getUnsentOfdDocumentsCount();
            } catch (Exception ex) {
                try {
                    unsentDocsCount = fp.lastDocumentHasOfdConfirmation() ? 0 : 1;
                } catch (Exception ignored) {
                }
            }

            // Unsent documents after a successful close still lead to a warning and then shutdown,
            // even in silent mode.
            if (unsentDocsCount > 0) {
                dialogManager.showDialog(DialogsFiscalization.alertClosingFN(() -> doShutDown(revertTime),
                        V.L("Settings.Printer.FNArchiveClosedSuccessfully"),
                        V.L("Settings.Printer.FNArchiveClosed.UnsentWarning"))
                );
            } else {
                // Silent mode skips the success dialog and the shutdown.
                if (silentMode) {
                    completeSuccessful();
                } else {
                    dialogManager.showDialog(DialogsFiscalization.successClosingFNWithSwitchOff(() -> doShutDown(revertTime)));
                }
            }
        } catch (Exception e) {
            log.error("Error on closing FN", e);
            dialogManager.showDialog(DialogsFiscalization.alertClosingFN(() -> completeFailed(revertTime), e.getMessage()));
        }
    }

    private void doShutDown(boolean revertTime) {
        if (revertTime) {
            resetKKTTime();
        }
        shutdown.shutdownNow(ExitReason.CLOSE_FN);
    }

    private void completeFailed(boolean revertTime) {
        if (revertTime) {
            resetKKTTime();
        }
        checkOperationAvailableScenario.runWith(false);
        completeScenario(false);
    }

    /**
     * Sets the printer clock back to the current system time. A failure is only logged, so the
     * caller's exit path continues.
     */
    private void resetKKTTime() {
        try {
            fp.setDate(Now.localDateTime());
        } catch (Exception e) {
            log.error("Error on fp.setDate({})", Now.localDateTime().format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter()), e);
        }
    }

    /**
     * Saving and sending are best effort: a failure is logged and does not stop the close.
     */
    private void sendRegistrationToHub(RegistrationEntity registration) {
        try {
            cs.saveRegistration(registration);
            hub.sendDocumentsAndCounters();
        } catch (Exception e) {
            log.error("Can't send registration to Hub", e);
        }
    }

    /**
     * Only a count of zero returns false. A FiscalPrinterException while counting counts as having
     * unsent documents, and other exceptions propagate to the caller.
     */
    private boolean hasNotSentOFDDocumentsSilent() {
        try {
            if (fp.getUnsentOfdDocumentsCount() == 0) {
                return false;
            }
        } catch (FiscalPrinterException e) {
            return true;
        }
        return true;
    }
}
