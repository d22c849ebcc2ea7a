/*
 * Runs fiscal-drive registration tasks from the hub. Each task's data is mapped to
 * RegistrationTaskData and checked against the shift state, the installed FN number and the
 * scheduling rules. It then closes the FN, stores a planned re-registration, or registers the
 * printer at once, fetching missing KKT and shop details from the hub first. Rejected checks,
 * errors and completed fiscal operations are also saved as a RegistrationEntity and pushed to the
 * hub by sendRegistrationToHub, while the caller gets one TaskResult per task. The printer, hub,
 * check and catalog fields are set by bean callbacks and must be set before process runs.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalRegistrationData;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterRegistrationException;
import ru.vallera.pos.kabinet.PlannedTaskData;
import ru.vallera.pos.kabinet.PlannedTaskType;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.registration.RegistrationErrorCode;
import ru.vallera.pos.registration.RegistrationType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.start.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.start.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.start.server.hub.task.RegistrationTaskData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class RegistrationTaskProcessor implements TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(RegistrationTaskProcessor.class);

    /**
     * Assigned only inside the constructor's getBeanWhenAvailable callback, so this and the other
     * callback-filled fields stay null until their callback runs.
     */
    private FiscalPrinter fp;
    private HubServerBridge hub;
    private CheckService cs;
    /**
     * Fetched once at construction. tryRegister and saveShopInfo write to these same settings
     * objects, so their changes go straight to the shared settings.
     */
    private final OfdSettings ofdSettings;
    private final CashSettings cashSettings;
    private StartCatalogService catalogService;

    public RegistrationTaskProcessor() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
        VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> catalogService = it);
        ofdSettings = SettingsManager.getSettings(OfdSettings.class);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    public final List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> result = new ArrayList<>();
        // Every path in this loop adds exactly one result, so results follow the input order. A
        // failure in one task is caught per task and does not stop the rest.
        tasks.forEach(task -> {
            try {
                // A mapping failure here reaches the generic catch below and is reported to the
                // hub as CFG_ERROR.
                RegistrationTaskData data = DefaultServerMapper.getInstance().createAnyData(task.getData(),
                        RegistrationTaskData.class);

                // Only immediate tasks are refused while a shift is open. A task with an execution
                // date passes and is decided by the scheduling branch further down. For CLOSE_FN
                // the hub is also sent an alert.
                if ((cs.isShiftOpened() && !data.hasExecutionDate())) {
                    String message = V.L("Shifts.ShiftIsOpened");
                    if (data.getType() == RegistrationType.CLOSE_FN) {
                        hub.getAlertStatusConsumer().accept("ОШИБКА ЗАКРЫТИЯ ФН ИЗ КАБИНЕТА: " + message);
                    }
                    sendRegistrationToHub(new RegistrationEntity(data.getType())
                            .setErrorMessage(message)
                            .setErrorCode(RegistrationErrorCode.SHIFT_IS_OPENED));
                    result.add(TaskResult.error(task, message));
                    return;
                }

                // A null FN number skips the check. Otherwise it must match the installed drive's
                // number, ignoring case.
                if ((data.getFnNumber() != null
                        && !data.getFnNumber().equalsIgnoreCase(fp.getInfo().getFnNumber()))) {
                    String message = V.L("Settings.Printer.FNIsDifferent");
                    sendRegistrationToHub(new RegistrationEntity(data.getType())
                            .setErrorMessage(message)
                            .setErrorCode(RegistrationErrorCode.FN_IS_DIFFERENT));
                    result.add(TaskResult.error(task, message));
                    return;
                }
                // Scheduled execution is allowed only for CHANGE_PARAMETERS. This rejection is
                // returned to the caller without a hub report.
                if (data.hasExecutionDate() && !data.getType().equals(RegistrationType.CHANGE_PARAMETERS)) {
                    result.add(TaskResult.error(task, "Запланированная перерегистрация доступна только для регистрации типа CHANGE_PARAMETERS"));
                    return;
                }
                // CLOSE_FN is handled before the register-info lookup, so closing the drive never
                // needs KKT or shop data from the hub.
                if (data.getType() == RegistrationType.CLOSE_FN) {
                    result.add(tryCloseFN(data, task));
                    return;
                }
                // A hub failure in this call throws HubServerException, which the catch below maps
                // to an error code.
                if (!data.hasKktRegisterInfo()) {
                    KktRegisterInfoResponseData kktRegisterInfo = hub.kktRegisterInfo();
                    data.setKktRegistrationInfo(kktRegisterInfo.getKktRegistrationInfo())
                            .setShopInfo(kktRegisterInfo.getShopInfo());
                }
                // Checked again because the hub may return empty registration info.
                if (!data.hasKktRegisterInfo()) {
                    String message = V.L("Settings.KKT.RegistrationInfo.Empty");
                    sendRegistrationToHub(new RegistrationEntity(data.getType())
                            .setErrorMessage(message)
                            .setErrorCode(RegistrationErrorCode.CFG_ERROR));
                    result.add(TaskResult.error(task, message));
                    return;
                }
                if (data.hasExecutionDate()) {
                    // Example: with an execution date set, postponed false and the shift reported
                    // closed, registration runs now. If postponed is true, the task is always
                    // stored for later. If the shift is not reported closed, the task is also
                    // stored for later.
                    if (data.isPostponed() || !cs.isShiftClosed()) {
                        try {
                            // The payload is the JSON of a RegistrationData converted now, so the
                            // ENVD and OFD checks in convertTaskToData already run at save time.
                            // Their exception is caught below and returned without a hub report.
                            catalogService.savePlannedTask(new PlannedTaskData(
                                    data.getExecuteDate(),
                                    PlannedTaskType.REGISTRATION,
                                    DefaultServerMapper.getInstance().getMapper().writeValueAsString(convertTaskToData(data))));
                            result.add(TaskResult.success(task, "Задание для отложенной перерегистрации сохранено"));
                        } catch (Exception exception) {
                            result.add(TaskResult.error(task, exception));
                        }
                    } else {
                        result.add(tryRegister(data, task));
                    }
                } else {
                    result.add(tryRegister(data, task));
                }
            } catch (HubServerException e) {
                // NEED_REGISTERED is reported as a disconnected cabinet; any other hub result
                // counts as a failed register-info request. The entity here carries no
                // registration type.
                RegistrationErrorCode errorCode;
                if (e.getResult() == HubResponseResult.NEED_REGISTERED) {
                    errorCode = RegistrationErrorCode.CABINET_IS_DISCONNECTED;
                } else {
                    errorCode = RegistrationErrorCode.KKT_REGISTER_INFO_FAILED;
                }
                sendRegistrationToHub(new RegistrationEntity()
                        .setErrorMessage(e.getMessage())
                        .setErrorCode(errorCode));
                log.error("Error on process registration task", e);
                result.add(TaskResult.error(task, e));
            } catch (Exception e) {
                // The hub gets only a generic localized message; the real exception goes to the
                // log and the task result.
                sendRegistrationToHub(new RegistrationEntity()
                        .setErrorMessage(V.L("Kabinet.Error.TaskProcessing"))
                        .setErrorCode(RegistrationErrorCode.CFG_ERROR));
                log.error("Error on process registration task", e);
                result.add(TaskResult.error(task, e));
            }
        });
        return result;
    }

    /**
     * The entity is prefilled with the FN number and cashier, so the error report in the catch
     * also carries them.
     */
    private TaskResult tryCloseFN(RegistrationTaskData taskData, Task task) {
        Cashier cashier = getCashier(taskData);
        RegistrationEntity registrationEntity = new RegistrationEntity(taskData.getType())
                .setFnNumber(fp.getInfo().getFnNumber())
                .setCashierName(cashier.getName())
                .setCashierInn(cashier.getInn());
        try {
            RegistrationData closeFNData = new RegistrationData(taskData.getType()).setCashier(cashier);
            // If the drive is already closed, the printer call is skipped and success is reported
            // without fiscal document data.
            if (!fp.getInfo().isFNClosed()) {
                fp.validateRegistration(closeFNData);
                FiscalRegistrationData fiscalRegistrationData = fp.closeFN(closeFNData.getCashier(),true, s -> {});
                registrationEntity.setFiscalDocumentNumber(fiscalRegistrationData.getFiscalDocumentNumber());
                registrationEntity.setFiscalDocumentSign(fiscalRegistrationData.getFiscalDocumentSign());
                registrationEntity.setDateRegistration(DateConverters.toDate(fiscalRegistrationData.getRegistrationDateTime()));
            }
            hub.getAlertStatusConsumer().accept("ФН ЗАКРЫТ ИЗ КАБИНЕТА");
            sendRegistrationToHub(registrationEntity);
            hub.sendCashInfo();
            return TaskResult.success(task);
        } catch (FiscalPrinterException | FiscalPrinterRegistrationException e) {
            hub.getAlertStatusConsumer().accept("ОШИБКА ЗАКРЫТИЯ ФН ИЗ КАБИНЕТА: " + e.getMessage());
            log.error("Error on close FN", e);
            sendRegistrationToHub(registrationEntity
                    .setErrorMessage(e.getMessage())
                    .setErrorCode(e instanceof FiscalPrinterRegistrationException
                            ? ((FiscalPrinterRegistrationException) e).getErrorCode()
                            : RegistrationErrorCode.FS_ERROR));
            return TaskResult.error(task, e);
        }
    }

    /**
     * The order matters: validate, register, report the fiscal document, then apply local settings
     * and push cash info.
     */
    public TaskResult tryRegister(RegistrationTaskData taskData, Task task) {
        Cashier cashier = getCashier(taskData);
        FiscalPrinterInfo fpInfo = fp.getInfo();
        RegistrationEntity registrationEntity = new RegistrationEntity(taskData.getType())
                .setFnNumber(fpInfo.getFnNumber())
                .setCashierName(cashier.getName())
                .setCashierInn(cashier.getInn());
        try {
            RegistrationData data = convertTaskToData(taskData);
            fp.validateRegistration(data);
            FiscalRegistrationData fiscalRegistrationData = fp.fnRegistration(data);
            // This replaces the prefilled entity with one built from the registration data. After
            // this point the catch reports through the new entity, which already holds the fiscal
            // document fields.
            registrationEntity = new RegistrationEntity(data);
            registrationEntity.setFiscalDocumentNumber(fiscalRegistrationData.getFiscalDocumentNumber());
            registrationEntity.setFiscalDocumentSign(fiscalRegistrationData.getFiscalDocumentSign());
            registrationEntity.setDateRegistration(DateConverters.toDate(fiscalRegistrationData.getRegistrationDateTime()));

            sendRegistrationToHub(registrationEntity);

            // A FiscalPrinterException here, after a successful registration, still goes through
            // the catch below and sends an error record. The OFD and shop settings are then left
            // unchanged.
            fp.validateRegistrationSettings();
            ofdSettings.setSenderEmail(data.getOfdSenderEmail());
            ofdSettings.setOfdProvider(data.getProvider());
            ofdSettings.setAutomatNumber(data.getAutomatNumber());
            saveShopInfo(taskData.getShopInfo());
            hub.sendCashInfo();
            return TaskResult.success(task);
        } catch (FiscalPrinterException | FiscalPrinterRegistrationException e) {
            log.error("Error on FN registration", e);
            sendRegistrationToHub(registrationEntity
                    .setErrorMessage(e.getMessage())
                    .setErrorCode(e instanceof FiscalPrinterRegistrationException
                            ? ((FiscalPrinterRegistrationException) e).getErrorCode()
                            : RegistrationErrorCode.FS_ERROR));
            return TaskResult.error(task, e);
        }
    }

    /**
     * Builds the printer registration request from the hub's shop and KKT info. It throws
     * FiscalPrinterException when ENVD is requested without the skip flag, or when a
     * non-autonomous setup has no OFD provider.
     */
    private RegistrationData convertTaskToData(RegistrationTaskData taskData) {
        ShopInfo shopInfo = taskData.getShopInfo();
        KKTRegistrationInfo kktRegisterInfo = taskData.getKktRegistrationInfo();
        // The error message includes the ENVD expiry date from the cash settings, formatted with
        // the D_MMMM_YYYY pattern.
        if (kktRegisterInfo.getTaxModes().contains(TaxMode.ENVD) && !cashSettings.isSkipENVDCheck()) {
            throw new FiscalPrinterException(
                V.L("Shifts.Reregistration.ENVDInformation", cashSettings.getEnvdExpiredDate().format(Pattern.D_MMMM_YYYY.formatter()))
            );
        }
        // Agent types that map to null are dropped, and the Set removes duplicates. Example: two
        // agents whose types map to the same work mode add just one entry.
        Set<WorkMode> workModes = HubWorkMode.toWorkModes(kktRegisterInfo.getWorkMode());
        workModes.addAll(kktRegisterInfo.getAgents().stream()
                .map(a -> WorkMode.fromAgentType(a.getType())).filter(Objects::nonNull).collect(Collectors.toSet()));

        OfdProvider provider;
        // Autonomous setups get a newly created provider with a fixed INN. Otherwise the hub's
        // provider object is used and then changed in place by the id assignment below.
        if (kktRegisterInfo.isAutonomic()) {
            workModes.add(WorkMode.AUTONOMIC);
            provider = new OfdProvider().setInn("0000000000");
        } else {
            provider = Optional.ofNullable(kktRegisterInfo.getOfdProvider())
                    .orElseThrow(() -> new FiscalPrinterException("Данные ОФД не заполнены"));
        }
        provider.setId("kabinet");

        // switchToAutonomic is true only when the printer is not currently in AUTONOMIC mode and
        // the new set contains it. Example: printer modes without AUTONOMIC and isAutonomic true
        // give true. A missing device number or sender email falls back to a fixed number or the
        // current OFD setting.
        return new RegistrationData(taskData.getType())
                .setCashier(getCashier(taskData))
                .setInn(shopInfo.getInn())
                .setName(shopInfo.getLegalName())
                .setAddress(shopInfo.getAddress())
                .setKpp(shopInfo.getKpp())
                .setPaymentPlace(shopInfo.getRealAddress())
                .setRegNumber(kktRegisterInfo.getRegistryNumber())
                .setTaxModes(kktRegisterInfo.getTaxModes())
                .setWorkModes(workModes)
                .setDateTime(Now.localDateTime())
                .setProvider(provider)
                .setSwitchToAutonomic(!fp.getInfo().getWorkModes().contains(WorkMode.AUTONOMIC)
                        && workModes.contains(WorkMode.AUTONOMIC))
                .setAutomatNumber(StringUtils.defaultString(kktRegisterInfo.getAutomaticDeviceNumber(), "000000000000"))
                .setFactoryNumber(fp.getInfo().getFactoryNumber())
                .setOfdFnsURL(ofdSettings.getFnsURL())
                .setQRCodeURL(ofdSettings.getQRCodeURL())
                .setOfdSenderEmail(StringUtils.defaultString(kktRegisterInfo.getSenderEmail(), ofdSettings.getSenderEmail()));
    }

    /**
     * Starts from Cashier.getDefault(). The name is replaced only when non-null, but the INN is
     * copied whenever a cashier is given, even a null one.
     */
    private Cashier getCashier(RegistrationTaskData data) {
        Cashier cashier = Cashier.getDefault();
        if (data.getCashier() != null) {
            notNullSetter(cashier::setName, data.getCashier().getName());
            cashier.setInn(data.getCashier().getInn());
        }
        return cashier;
    }

    /**
     * Null fields keep the previous setting, so a partial ShopInfo updates only the values it
     * carries. shopInfo itself must be non-null.
     */
    private void saveShopInfo(ShopInfo shopInfo) {
        notNullSetter(cashSettings::setShopName, shopInfo.getShopName());
        notNullSetter(cashSettings::setShopOrganization, shopInfo.getLegalName());
        notNullSetter(cashSettings::setShopINN, shopInfo.getInn());
        notNullSetter(cashSettings::setShopKPP, shopInfo.getKpp());
        notNullSetter(cashSettings::setShopAddress, shopInfo.getAddress());
        notNullSetter(cashSettings::setPaymentPlace, shopInfo.getRealAddress());
    }

    private <T> void notNullSetter(Consumer<T> setter, T value) {
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * The entity is saved locally before documents and counters are pushed. Any failure is only
     * logged, so reporting never changes a task's result.
     */
    private void sendRegistrationToHub(RegistrationEntity registration) {
        try {
            cs.saveRegistration(registration);
            hub.sendDocumentsAndCounters();
        } catch (Exception e) {
            log.error("Can't send registration to Hub", e);
        }
    }
}
