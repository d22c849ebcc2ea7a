/*
 * Decides whether a scenario may run now. User rights are checked first. Then the scenario's
 * declared forbidden states are checked in order, and the first one that currently holds is
 * reported. The services are static fields filled by bundle-manager callbacks, so any of them may
 * still be null. The null guards in the shift, time, EGAIS and purchase checks make a missing
 * service count as "not forbidden". Purchase-based checks read the current check from CheckService
 * and test it against a predicate. Fiscal-printer and license checks go to
 * FiscalPrinterIsAvailableState.
 */
package ru.vallera.viki.core;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.time.TimeService;

public class ForbiddenStateChecker {
    private static TimeService timeService;
    private static EgaisBridge egais;
    private static VikiUserService users;
    private static CheckService checkService;
    private static TechProcessInterface techProcess;

    static {
        // Each callback assigns its field when the bean is delivered, and the field stays null
        // until then. Any exception here is swallowed, so class initialization does not fail, but
        // the affected fields stay null.
        try {
            VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> users = it);
            VikiBundleManager.getBeanWhenAvailable(TimeService.class, it -> timeService = it);
            VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, it -> egais = it);
            VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
            VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> techProcess = it);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rights are checked before forbidden states, so a user without rights always gets the rights
     * message, even when a forbidden state also holds. Otherwise the description of the first
     * forbidden state found becomes the refusal text.
     */
    public static <P, R> ForbiddenStateResult isAvailable(Scenario<P, R> scenario) {
        if (!isAllowForUser(scenario)) {
            return ForbiddenStateResult.notAvailable("Недостаточно прав");
        }
        return getForbiddenState(scenario).map(it -> ForbiddenStateResult.notAvailable(it.getDescription())).orElseGet(ForbiddenStateResult::available);
    }

    private static <P, R> boolean isAllowForUser(Scenario<P, R> scenario) {
        // With no user service available, every scenario is allowed.
        if (users == null) {
            return true;
        }
        Set<VikiRight> requiredRights = scenario.getRequiredRights();
        // An empty required-rights set means the user service is never consulted.
        return requiredRights.isEmpty() || users.checkUserRights(requiredRights);

    }

    /**
     * The order of getForbiddenStates decides which state is reported. findFirst stops the lazy
     * stream at the first match, so later checks are not evaluated at all. ScenarioExecution calls
     * this directly, skipping the rights check.
     */
    static <P, R> Optional<ForbiddenState> getForbiddenState(Scenario<P, R> scenario) {
        return scenario.getForbiddenStates().stream().filter(ForbiddenStateChecker::isCashInForbiddenState).findFirst();
    }

    /**
     * Maps each state to a live check. Any constant without a case falls through to false.
     */
    private static boolean isCashInForbiddenState(ForbiddenState forbiddenState) {
        switch (forbiddenState) {
            case SHIFT_IS_CLOSED:
                return isShiftClosed();
            case SHIFT_IS_OVER:
                // Holds if either CheckService or the fiscal-printer state reports the shift as
                // over.
                return isShiftOver() || FiscalPrinterIsAvailableState.isShiftIsOver();
            case OPERATION_LOCKED:
                return isOperationLocked();
            case TARE_OPENING_PURCHASE_EXISTS:
                return isTareOpeningPurchaseExist();
            case SALE_PURCHASE_EXISTS:
                return isSalePurchaseExist();
            case REFUND_PURCHASE_EXISTS:
                return isRefundPurchaseExist();
            case REFUND_BY_CHECK_EXISTS:
                return isRefundByCheckExist();
            case CHECK_FOR_DEFERRED_EXISTS:
                return isCheckForDeferredExist();
            case FISCAL_PRINTER_NOT_AVAILABLE:
                return FiscalPrinterIsAvailableState.isNotAvailable();
            case FN_NOT_REGISTERED:
                return FiscalPrinterIsAvailableState.isFnUnregistered();
            case ARCHIVE_FN_CLOSED:
                return FiscalPrinterIsAvailableState.isFnArchiveClosed();
            case NEED_RESTART_TO_SET_TIME:
                return isTimeChanged();
            case NEED_CLOSE_SHIFT_TO_SYNC_TIME:
                return FiscalPrinterIsAvailableState.isNeedCloseShiftToSyncTime();
            case FISCAL_PRINTER_NOT_OFD_DEVICE:
                return FiscalPrinterIsAvailableState.isNotOFDDevice();
            case MARKED_UNSUPPORTED:
                return !FiscalPrinterIsAvailableState.isMarkedSupported();
            case EDO_UNSUPPORTED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(5).isUnsupported();
            case EDO_EXPIRED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(5).isExpired();
            case EDO_INACTIVE:
                // INACTIVE states negate isActive, while EXPIRED states test isExpired. A license
                // can therefore satisfy both, and whichever the scenario lists first is reported.
                return !FiscalPrinterIsAvailableState.isLicenseAvailable(5).isActive();
            case MARKED_SALE_UNSUPPORTED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(4).isUnsupported();
            case MARKED_SALE_EXPIRED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(4).isExpired();
            case MARKED_SALE_INACTIVE:
                return !FiscalPrinterIsAvailableState.isLicenseAvailable(4).isActive();
            case INTERNET_TRADING_EXPIRED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(11).isExpired();
            case INTERNET_TRADING_INACTIVE:
                return !FiscalPrinterIsAvailableState.isLicenseAvailable(11).isActive();
            case CYNELIN_START_KEY_EXPIRED:
                // Only applies in standalone mode. Otherwise && short-circuits and the license is
                // not queried.
                return StartProductInfo.getInstance().isStandalone() && FiscalPrinterIsAvailableState.isLicenseAvailable(7).isExpired();
            case CYNELIN_START_KEY_INACTIVE:
                return StartProductInfo.getInstance().isStandalone() && !FiscalPrinterIsAvailableState.isLicenseAvailable(7).isActive();
            case EGAIS_ACCEPTANCE_EXPIRED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(10).isExpired();
            case EGAIS_ACCEPTANCE_INACTIVE:
                return !FiscalPrinterIsAvailableState.isLicenseAvailable(10).isActive();
            case RENEW_SUBSCRIPTION_EXPIRED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(8).isExpired();
            case RENEW_SUBSCRIPTION_INACTIVE:
                return !FiscalPrinterIsAvailableState.isLicenseAvailable(8).isActive();
            case UNDER_CONSTRUCTION:
                // Always forbidden, whatever the cash state.
                return true;
        }
        return false;
    }

    private static boolean isOperationLocked() {
        // Both conditions are required: an operation lock and a current check that is external.
        return techProcess.isOperationLocked() && getPurchase(PurchaseEntity::isExternal).isPresent();
    }

    private static boolean isTimeChanged() {
        return timeService != null && timeService.isTimeChanged();
    }

    public static boolean isEgaisError() {
        // Only a current check that is not external is sent for the connection check.
        Optional<PurchaseEntity> purchase = getPurchase(c -> !c.isExternal());
        // True only when a check exists, the bridge is available, and checkConnectionIfNeed
        // reports failure.
        return purchase.isPresent() && egais != null && !egais.checkConnectionIfNeed(purchase.get());
    }

    private static boolean isTareOpeningPurchaseExist() {
        return getPurchase(PurchaseEntity::isTareOpening).isPresent();
    }

    private static boolean isSalePurchaseExist() {
        return getPurchase(PurchaseEntity::isSaleNotForDeferred).isPresent();
    }

    private static boolean isCheckForDeferredExist() {
        return getPurchase(PurchaseEntity::isForDeferred).isPresent();
    }

    private static boolean isRefundPurchaseExist() {
        return getPurchase(PurchaseEntity::isRefund).isPresent();
    }

    private static boolean isRefundByCheckExist() {
        // A refund alone is not enough; it must also reference a sale purchase. A refund with
        // getSalePurchase() null makes isRefundPurchaseExist true but this false.
        return getPurchase(p -> p.isRefund() && p.getSalePurchase() != null).isPresent();
    }

    private static boolean isShiftClosed() {
        return checkService != null && checkService.isShiftClosed();
    }

    private static boolean isShiftOver() {
        return checkService != null && checkService.isShiftOver();
    }

    private static Optional<PurchaseEntity> getPurchase(Predicate<PurchaseEntity> filter) {
        if (checkService == null) {
            return Optional.empty();
        }
        // Yields the current check only when it exists and matches the filter. A missing service,
        // no current check, or a failing predicate all give empty.
        return Optional.ofNullable(checkService.getCheck()).filter(filter);
    }
}
