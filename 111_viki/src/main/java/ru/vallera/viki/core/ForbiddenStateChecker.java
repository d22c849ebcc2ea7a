/*
 * Decides whether a scenario or a licensed feature may run right now. A scenario check first tests
 * the user's rights, then walks the scenario's forbidden states in order and reports the first one
 * that currently holds. Each state maps to one test: the current check, the shift, the time
 * service, or the fiscal printer state and license codes read through
 * FiscalPrinterIsAvailableState. Service references arrive asynchronously from the bean manager
 * into static fields, and the shift and purchase tests wait for those services before falling
 * back.
 */
package ru.vallera.viki.core;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.time.TimeService;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class ForbiddenStateChecker {
    private static final Logger LOG = LoggerFactory.getLogger(ForbiddenStateChecker.class);

    static final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);

    private static TimeService timeService;
    private static EgaisBridge egais;
    private static VikiUserService users;
    private static CheckService checkService;
    private static TechProcessInterface techProcess;
    private static FiscalPrinter fiscalPrinter;

    static {
        // Each callback fills its field once the bean manager has the service, and until then the
        // field stays null. Any failure during registration is swallowed, which leaves the
        // remaining fields null.
        try {
            VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> users = it);
            VikiBundleManager.getBeanWhenAvailable(TimeService.class, it -> timeService = it);
            VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, it -> egais = it);
            VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
            VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> techProcess = it);
            VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fiscalPrinter = it);
        } catch (Exception ignored) {
        }
    }

    public static ForbiddenStateResult isAvailable(int licenseCode) {
        LicenseState licenseState = FiscalPrinterIsAvailableState.isLicenseAvailable(licenseCode);

        // Expiry is tested before activity, so an expired license reports the expired message even
        // if it is also inactive.
        if (licenseState.isExpired()) {
            return ForbiddenStateResult.notAvailable(V.L("Forbidden.LicenseExpired.WithName", LicenseInfo.getLicenseName(licenseCode)));
        } else if (!licenseState.isActive()) {
            return ForbiddenStateResult.notAvailable(V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(licenseCode)));
        } else {
            return ForbiddenStateResult.available();
        }
    }

    public static <P, R> ForbiddenStateResult isAvailable(Scenario<P, R> scenario) {
        // Rights are checked before any forbidden state, so a denied user never triggers printer,
        // shift or check queries.
        if (!isAllowForUser(scenario)) {
            return ForbiddenStateResult.notAvailable(V.L("Settings.Users.AccessDenied"));
        }

        return getForbiddenState(scenario)
                .map(it -> ForbiddenStateResult.notAvailable(it.getDescription()))
                .orElseGet(ForbiddenStateResult::available);
    }

    private static <P, R> boolean isAllowForUser(Scenario<P, R> scenario) {
        // Without a user service, every scenario is allowed.
        if (users == null) {
            return true;
        }

        Set<VikiRight> requiredRights = scenario.getRequiredRights();
        // When no rights are required, the user service is not queried at all.
        return requiredRights.isEmpty() || users.checkUserRights(requiredRights);
    }

    static <P, R> Optional<ForbiddenState> getForbiddenState(Scenario<P, R> scenario) {
        // The message is built before the debug call, so every listed state is evaluated here
        // whatever the log level. The states up to the first match are then evaluated a second
        // time below.
        LOG.debug(
                "Forbidden states for {} is:\n\t{}",
                scenario.getClass().getSimpleName(),
                scenario.getForbiddenStates().stream()
                        .map(fs -> "- " + fs.name() + " " + isCashInForbiddenState(fs))
                        .collect(Collectors.joining("\n\t"))
        );

        // findFirst stops at the first state that holds, so the order of getForbiddenStates
        // decides which description the caller sees.
        return scenario.getForbiddenStates().stream()
                .filter(ForbiddenStateChecker::isCashInForbiddenState)
                .findFirst();
    }


    private static boolean isCashInForbiddenState(ForbiddenState forbiddenState) {
        // States not listed fall to default and never forbid, while UNDER_CONSTRUCTION always
        // forbids.
        switch (forbiddenState) {
            case SHIFT_IS_CLOSED:
                return isShiftClosed();
            case SHIFT_IS_OVER:
                return isShiftOver();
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
            case WRONG_FIRMWARE:
                return FiscalPrinterIsAvailableState.isWrongFirmware();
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
                return !FiscalPrinterIsAvailableState.isLicenseAvailable(5).isActive();
            case MARKED_SALE_UNSUPPORTED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(4).isUnsupported();
            case MARKED_SALE_EXPIRED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(4).isExpired();
            case MARKED_SALE_INACTIVE:
                return !FiscalPrinterIsAvailableState.isLicenseAvailable(4).isActive();
            case CYNELIN_START_KEY_EXPIRED:
                // This licenseState variable is reused by the next case, because all cases share
                // the switch's scope.
                LicenseState licenseState = FiscalPrinterIsAvailableState.isLicenseAvailable(8);
                LocalDate releaseDate = StartProductInfo.getInstance().getReleaseDate();

                // Standalone installs use plain expiry. Otherwise the key is forbidden only when
                // it expires strictly before the product release date: a key expiring the day
                // before release is rejected, one expiring on that day is not, and a missing date
                // allows work.
                if (StartProductInfo.getInstance().isStandalone()) {
                    return licenseState.isExpired();
                } else {
                    if (releaseDate == null || licenseState.getExpireDate() == null) {
                        return false;
                    } else {
                        return licenseState.getExpireDate().isBefore(releaseDate);
                    }
                }
            case CYNELIN_START_KEY_INACTIVE:
                licenseState = FiscalPrinterIsAvailableState.isLicenseAvailable(8);
                // Inactivity forbids work only on standalone installs.
                if (StartProductInfo.getInstance().isStandalone()) {
                    return !licenseState.isActive();
                } else {
                    return false;
                }
            case EGAIS_ACCEPTANCE_EXPIRED:
                return FiscalPrinterIsAvailableState.isLicenseAvailable(10).isExpired();
            case EGAIS_ACCEPTANCE_INACTIVE:
                return !FiscalPrinterIsAvailableState.isLicenseAvailable(10).isActive();
            case KKT_LOTTERY_NOT_SUPPORTED:
                return FiscalPrinterIsAvailableState.isLotteryNotSupported();
            case UNDER_CONSTRUCTION:
                return true;
            default:
                return false;
        }
    }

    private static boolean isOperationLocked() {
        // Both conditions must hold, so the tech process lock alone does not forbid unless the
        // current check is external.
        return techProcess.isOperationLocked() && getPurchase(PurchaseEntity::isExternal).isPresent();
    }

    private static boolean isTimeChanged() {
        return timeService != null && timeService.isTimeChanged();
    }

    public static boolean isEgaisError() {
        Optional<PurchaseEntity> purchase = getPurchase(c -> !c.isExternal());

        // An error is reported only for a non-external current check, with an EGAIS bridge
        // present, whose connection check fails.
        return purchase.isPresent() && egais != null && !egais.checkConnectionIfNeed(purchase.get());
    }

    private static boolean isTareOpeningPurchaseExist() {
        return getPurchase(PurchaseEntity::isTareOpening).isPresent();
    }

    private static boolean isSalePurchaseExist() {
        return getPurchase(PurchaseEntity::isSaleNotForDeferred).isPresent();
    }

    private static boolean isCheckForDeferredExist() {
        return getPurchase(PurchaseEntity::isDeferred).isPresent();
    }

    private static boolean isRefundPurchaseExist() {
        return getPurchase(PurchaseEntity::isRefund).isPresent();
    }

    private static boolean isRefundByCheckExist() {
        // Only refunds linked to a sale purchase count.
        return getPurchase(p -> p.isRefund() && p.getSalePurchase() != null).isPresent();
    }

    private static boolean isShiftClosed() {
        // если в момент запуска виков мы еще не стартанули шину, тогда ждем ее какое-то время
        ThreadUtils.waitWhile(
                () -> VikiBundleManager.isBeansReady(CheckService.class),
                Duration.ofMillis(100),
                Duration.ofMinutes(1)
        );

        // CheckService is preferred. The printer's isShiftOpen is used only when CheckService is
        // still missing after the wait.
        if (checkService != null) {
            return checkService.isShiftClosed();
        }

        // если даже после таймаута в минуту шина так и не появилась, попробуем считать статус смены через фискальник напрямую
        ThreadUtils.waitWhile(
                () -> VikiBundleManager.isBeansReady(FiscalPrinter.class),
                Duration.ofMillis(100),
                Duration.ofMinutes(1)
        );

        // A missing printer also gives false, so with neither service present the shift is
        // reported as not closed.
        return fiscalPrinter != null && !fiscalPrinter.isShiftOpen();
    }

    private static boolean isShiftOver() {
        // если в момент запуска виков мы еще не стартанули шину, тогда ждем ее какое-то время
        ThreadUtils.waitWhile(
                () -> VikiBundleManager.isBeansReady(CheckService.class),
                Duration.ofMillis(100),
                Duration.ofMinutes(1)
        );

        if (checkService != null) {
            return checkService.isShiftOver();
        }

        // если даже после таймаута в минуту шина так и не появилась, попробуем считать статус смены через фискальник напрямую
        return FiscalPrinterIsAvailableState.isShiftIsOver();
    }

    /**
     * Only the single current check from CheckService is tested, so "exists" means the current
     * check matches the filter. A missing service or a null current check gives an empty result.
     */
    private static Optional<PurchaseEntity> getPurchase(Predicate<PurchaseEntity> filter) {
        // если в момент запуска виков мы еще не стартанули шину, тогда ждем ее какое-то время
        ThreadUtils.waitWhile(
                () -> VikiBundleManager.isBeansReady(CheckService.class, TechProcessInterface.class),
                Duration.ofMillis(100),
                Duration.ofMinutes(1)
        );

        if (checkService == null) return Optional.empty();

        return Optional.ofNullable(checkService.getCheck())
                .filter(filter);

    }
}
