/*
 * Registers purchases that arrive as hub tasks on the fiscal register, one check per task, and
 * reports progress to the caller through task events. process first checks the licence, then locks
 * the tech process, then closes an expired shift and opens a new one when needed. For each task it
 * maps the task data to ExternalPurchaseMeta and builds positions with createPosition. It then
 * fills purchase tags and customer data, adds payments built by createPayment, and either
 * fiscalizes and saves the check or cancels it for the annul types. A failing task becomes an
 * error result and its half-built purchase is removed by clearPurchase while later tasks go on;
 * the tech process, check service, hub bridge and fiscal printer are shared by every step.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.MeasureEntity;
import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductClothesEntity;
import ru.vallera.pos.catalog.ProductConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductPieceEntity;
import ru.vallera.pos.catalog.ProductServiceEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductWeightEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CustomerInsertType;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionShoesEntity;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.agents.AgentType;
import ru.vallera.pos.fiscalprinter.tlv.FNTag;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PostPaymentEntity;
import ru.vallera.pos.payments.PrePaymentEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.ExternalPurchasesSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.CloseShiftListener;
import ru.vallera.pos.techprocess.DefaultScenarioListener;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.utils.EmailUtils;
import ru.vallera.utils.PhoneUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.documents.PaymentType;
import ru.cynelin.start.server.hub.domain.documents.purchases.FFDTag;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseType;
import ru.cynelin.start.server.hub.domain.external_purchase.ExternalPurchaseAttributes;
import ru.cynelin.start.server.hub.domain.external_purchase.ExternalPurchaseMeta;
import ru.cynelin.start.server.hub.domain.external_purchase.ExternalPurchasePayment;
import ru.cynelin.start.server.hub.domain.external_purchase.ExternalPurchasePosition;
import ru.cynelin.start.server.hub.events.TaskEvent;
import ru.cynelin.start.server.hub.task.StatusMessage;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.start.server.hub.task.TaskResultType;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.validators.InnValidator;

/**
 *
 * Обработчик задач на добавление внешних покупок в чек
 */
public class ExternalPurchaseProcessor implements TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(ExternalPurchaseProcessor.class);

    /**
     * Localized base error text, used both as the log message for failures and as the prefix of
     * every error result's text.
     */
    private static final String UNAVAILABLE_TEXT = V.L("ExternalPurchase.Error.Base");

    /**
     * Множитель для перевода количества штучных позиций во внутренний формат
     */
    private static final int QUANTITY_FACTOR = 1000;

    /**
     * The four collaborators are not final because they are assigned from callbacks registered in
     * the constructor; each stays null until its bean becomes available.
     */
    private FiscalPrinter fp;
    /**
     * Read once at construction: decides whether shifts may be closed and opened automatically and
     * whether their documents are printed.
     */
    private final ExternalPurchasesSettings settings;
    /**
     * Used only by the ENVD check in process, for its skip flag and for the expiry date quoted in
     * the error.
     */
    private final CashSettings cashSettings;

    private HubServerBridge hub;
    private CheckService checkService;
    private TechProcessInterface techProcess;

    /**
     * The beans are subscribed to rather than fetched, so calling process before all four have
     * arrived ends in a NullPointerException on the first null field.
     */
    public ExternalPurchaseProcessor() {
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, bean -> techProcess = bean);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, bean -> checkService = bean);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, bean -> hub = bean);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, bean -> fp = bean);

        settings = SettingsManager.getSettings(ExternalPurchasesSettings.class);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }
    /**
     * Same as the two-argument form, with a listener that ignores every event.
     */
    @Override
    public List<TaskResult> process(List<Task> tasks) {
        return process(tasks, event -> {
        });
    }

    /**
     * Per-task failures become error results and processing moves on to the next task. A failure
     * outside the per-task handling, such as a licence or shift problem, adds an error result for
     * every task in the list.
     */
    @Override
    public List<TaskResult> process(List<Task> tasks, Consumer<TaskEvent> eventListener) {
        List<TaskResult> result = new ArrayList<>();

        try {
            // The licence check runs first, so nothing is locked, closed or opened when the
            // function is unavailable.
            checkAvailable();

            // The lock is requested with a callback that sends the localized warning as a status
            // message.
            techProcess.lockOperation(() -> eventListener.accept(TaskEvent.ofStatusMessage(
                new StatusMessage(TaskResultType.WARNING, V.L("ExternalPurchase.Warning")))));

            // Shift preparation runs once per batch, before the first task, not again between
            // tasks.
            prepareShift(eventListener);

            for (Task task : tasks) {
                // Declared outside the inner try so that the catch block can pass a partly built
                // purchase to clearPurchase.
                PurchaseEntity purchase = null;

                try {
                    // Maps the raw task data into the purchase description; a mapping failure
                    // lands in the per-task catch and fails only this task.
                    ExternalPurchaseMeta externalPurchase = DefaultServerMapper.getInstance()
                        .createAnyData(task.getData(), ExternalPurchaseMeta.class);

                    // ENVD tax mode is refused unless the cash settings allow skipping this check;
                    // the message quotes the expiry date formatted as day, month name and year.
                    if (externalPurchase.getTaxMode().equals(TaxMode.ENVD) && !cashSettings.isSkipENVDCheck()) {
                        throw new IllegalArgumentException(V.L("Shifts.Reregistration.ENVDInformation",
                            cashSettings.getEnvdExpiredDate().format(Pattern.D_MMMM_YYYY.formatter())));
                    }

                    // Purchases with a cash payment are refused before anything is added to the
                    // check.
                    checkAvailable(externalPurchase);

                    eventListener.accept(TaskEvent.ofStatusMessage(
                        new StatusMessage(TaskResultType.SUCCESS, V.L("ExternalPurchase.Wait.Registration"))));

                    // Для возврата чек возврата создаётся до добавления позиций
                    if (externalPurchase.getType() == PurchaseType.REFUND || externalPurchase.getType() == PurchaseType.OUTFLOW_REFUND) {
                        // For these two types the return check is opened first, so the positions
                        // added next go into it; for the other types purchase stays null here and
                        // is taken from the first added position.
                        purchase = checkService.addCheckReturn();
                    }

                    // Заполнение покупки данными
                    for (ExternalPurchasePosition position : externalPurchase.getPositions()) {
                        // Each position is built and checked, including its tags, before it is
                        // handed to the tech process.
                        PositionEntity pos = createPosition(position);
                        techProcess.addPosition(pos, InsertType.Kabinet);

                        // Only the first position's purchase is kept; later positions do not
                        // replace it.
                        if (purchase == null) {
                            purchase = pos.getPurchase();
                        }

                        // Способ расчета берем из тега 1214 позиции, по умолчанию - полный расчет
                        if (purchase != null && position.getTags() != null) {
                            // Every position whose tag list is not null overwrites the settlement
                            // type, so with several such positions the last one wins, and a tagged
                            // position without tag 1214 resets it to FULL. A non-numeric 1214
                            // value throws and fails the whole task.
                            purchase.setSettlementType(position.getTags()
                                .stream()
                                .filter(t -> t.getFNTag() == FNTag.TAG_1214)
                                .findFirst()
                                .map(t -> {
                                    try {
                                        return SettlementType.OfType(Integer.parseInt(t.getValue().toString()));
                                    } catch (NumberFormatException e) {
                                        throw new IllegalArgumentException(
                                            V.L("ExternalPurchase.Error.WrongTagValue.NaN",
                                                t.getTag(), t.getValue()));
                                    }
                                })
                                .orElse(SettlementType.FULL));
                        }
                    }

                    // Если позиции не создали покупку, бросаем исключение
                    if (purchase == null) {
                        // Reached when the task has no positions and is not a refund, so no check
                        // was opened.
                        throw new Exception(V.L("ExternalPurchase.Error.CreatePurchase"));
                    }

                    // SALE and REFUND map to INFLOW and OUTFLOW and OUTFLOW_REFUND map to OUTFLOW;
                    // the annul types match no case and leave the purchase type untouched.
                    switch (externalPurchase.getType()) {
                        case SALE:
                        case REFUND:
                            purchase.setPurchaseType(ru.vallera.pos.check.PurchaseType.INFLOW);
                            break;
                        case OUTFLOW:
                        case OUTFLOW_REFUND:
                            purchase.setPurchaseType(ru.vallera.pos.check.PurchaseType.OUTFLOW);
                            break;
                    }
                    // Marks the check as external and links it to the remote id of the task's
                    // purchase.
                    purchase.setExternal(true);
                    purchase.setRemoteId(externalPurchase.getRemId());
                    purchase.setTaxMode(externalPurchase.getTaxMode());
                    // Purchase-level tags and the customer are filled after the type is set and
                    // before payments; either step may throw and fail the task.
                    fillTags(externalPurchase.getTags(), purchase);
                    fillCustomerData(externalPurchase.getAttributes(), purchase);

                    // Payments are added only after the tech process has been switched to payment
                    // entry.
                    techProcess.goToPayments();
                    // Платежи в определенном порядке
                    for (ExternalPurchasePayment payment : externalPurchase.getOrderedPayments()) {
                        // createPayment reads the purchase's unpaid total at the moment each
                        // payment is built, so the order of payments matters for its sum check.
                        techProcess.addPayment(createPayment(payment, purchase));
                    }

                    // Если покупка - отмена покупки/возврата, отменяем чек. В противном случае - фискализируем
                    // и сохраняем чек
                    if (externalPurchase.getType() == PurchaseType.REFUND_ANNUL || externalPurchase.getType() == PurchaseType.SALE_ANNUL) {
                        techProcess.cancelCheck();
                    } else {
                        // saveCheck runs only after fiscalizeCheck returns; if fiscalization
                        // throws, the check is not saved and the catch block clears the purchase.
                        techProcess.fiscalizeCheck(purchase);
                        techProcess.saveCheck(purchase);
                    }

                    // Documents and counters are pushed to the hub after every successful task,
                    // annulled ones included.
                    hub.sendDocumentsAndCounters();
                    result.add(TaskResult.success(task));
                } catch (Exception e) {
                    log.warn(UNAVAILABLE_TEXT, e);
                    // Clearing the failed purchase lets the next task start on an empty check; the
                    // error result joins the base text and the exception message with a space.
                    clearPurchase(purchase);
                    result.add(TaskResult.error(task, UNAVAILABLE_TEXT + " " + e.getMessage()));
                }
                // One-second pause after each task, whether it succeeded or failed, when
                // getFiscalModel().isAtol() is true.
                if (fp.getInfo().getFiscalModel().isAtol()) {
                    ThreadUtils.sleep(Duration.ofSeconds(1));
                }
            }
        } catch (Exception e) {
            log.warn(UNAVAILABLE_TEXT, e);

            // Every task in the batch gets the same error result here, built from the base text
            // and the exception message.
            result.addAll(tasks.stream().map(task -> TaskResult.error(task, UNAVAILABLE_TEXT + " " + e.getMessage()))
                .collect(Collectors.toList()));
        } finally {
            // Runs even when the licence check failed before the lock was requested, and then
            // sends the completion status message.
            techProcess.unlockOperation();
            eventListener.accept(TaskEvent.ofStatusMessage(
                new StatusMessage(TaskResultType.SUCCESS, V.L("ExternalPurchase.Wait.Registration.Complete"))));
        }

        return result;
    }

    /**
     * Проверяем, что в задаче нет оплаты наличными
     */
    private void checkAvailable(ExternalPurchaseMeta externalPurchase) throws Exception {
        // A single CASH entry among the payments rejects the whole purchase.
        if (externalPurchase.getPayments().stream().anyMatch(p -> p.getType() == PaymentType.CASH)) {
            throw new Exception(V.L("ExternalPurchase.Error.CashPaymentForbidden"));
        }
    }

    /**
     * Проверяем, доступна ли функция внешних покупок
     */
    private void checkAvailable() throws Exception {
        // The printer is asked for licence state 11; an inactive state aborts the batch with the
        // printer's own forbidden text.
        LicenseState licenseState = fp.getLicenseState(11);
        if (!licenseState.isActive()) {
            throw new Exception(licenseState.getForbiddenText());
        }
    }

    /**
     * Closing runs before opening, so an expired shift is first closed and then replaced by a new
     * one; when the shift is open and not expired, both steps return at once.
     */
    private void prepareShift(Consumer<TaskEvent> eventListener) throws Exception {
        closeShift(eventListener);
        openShift(eventListener);
    }

    private void closeShift(Consumer<TaskEvent> eventListener) throws Exception {
        // Nothing to do unless the check service reports the shift as over.
        if (!checkService.isShiftOver()) {
            return;
        }

        // Without automatic shift preparation an expired shift stops the batch instead of being
        // closed.
        if (!settings.isAutoPrepareShift()) {
            throw new Exception(V.L("ExternalPurchase.Error.ShiftIsExpired"));
        }

        // The listener methods cannot throw checked exceptions, so the error is stored here and
        // rethrown after closeShift returns.
        AtomicReference<Exception> exceptionHolder = new AtomicReference<>();
        techProcess.closeShift(new CloseShiftListener() {
            @Override
            public boolean errorTryRepeat(Set<String> createdDocuments, Exception ex) {
                // Returning false declines a retry, so the stored error is what this method
                // throws.
                exceptionHolder.set(ex);
                return false;
            }

            @Override
            public void showStatus(String s) {
                eventListener.accept(
                    TaskEvent.ofStatusMessage(new StatusMessage(TaskResultType.SUCCESS, s)));
            }

            @Override
            public void percentDone(Double aDouble) {
                // do nothing
            }

            @Override
            public void finish(Set<String> createdDocuments) {
                log.info("Shift is closed");
                // A completed close is reported to the hub, and listeners are told to refresh the
                // shift state.
                hub.sendDocumentsAndCounters();
                eventListener.accept(TaskEvent.updateShift());
            }
        }, true, settings.isPrintCloseShiftDocument());

        Exception exception = exceptionHolder.get();
        if (exception != null) {
            throw exception;
        }

        // The shift-is-over alert is removed only after a close that reported no error.
        eventListener.accept(TaskEvent.ofRemoveStatus(AlertStatusItem.SHIFT_IS_OVER));

        if (fp.getInfo().getFiscalModel().isAtol()) {
            ThreadUtils.sleep(Duration.ofSeconds(1));
        }
    }

    /**
     * Mirrors closeShift: it acts only when the shift is closed, fails when automatic preparation
     * is off and rethrows an error captured by the listener, but it removes no alert.
     */
    private void openShift(Consumer<TaskEvent> eventListener) throws Exception {
        if (!checkService.isShiftClosed()) {
            return;
        }

        if (!settings.isAutoPrepareShift()) {
            throw new Exception(V.L("ExternalPurchase.Error.ShiftIsClosed"));
        }

        AtomicReference<Exception> exceptionHolder = new AtomicReference<>();
        techProcess.openShift(new DefaultScenarioListener() {
            @Override
            public boolean errorTryRepeat(Exception ex) {
                exceptionHolder.set(ex);
                return false;
            }

            @Override
            public void showStatus(String s) {
                eventListener.accept(
                    TaskEvent.ofStatusMessage(new StatusMessage(TaskResultType.SUCCESS, s)));
            }

            @Override
            public void finish() {
                log.info("Shift is opened");
                hub.sendDocumentsAndCounters();
                eventListener.accept(TaskEvent.updateShift());
            }
        }, settings.isPrintOpenShiftDocument());

        Exception exception = exceptionHolder.get();
        if (exception != null) {
            throw exception;
        }

        if (fp.getInfo().getFiscalModel().isAtol()) {
            ThreadUtils.sleep(Duration.ofSeconds(1));
        }
    }

    /**
     * Заполняем чек покупателем
     *
     * @param attributes - атрибуты внешней покупки
     * @param purchase   - покупка
     */
    private void fillCustomerData(ExternalPurchaseAttributes attributes, PurchaseEntity purchase) throws Exception {
        // Returns early when there are no attributes or neither contact is given; && binds tighter
        // than ||, so the test reads attributes == null || (phone == null && email == null).
        if (attributes == null || attributes.getPhone() == null && attributes.getEmail() == null) {
            return;
        }

        String email = attributes.getEmail();
        String phone = attributes.getPhone();
        // Each contact that is present is validated, so a bad phone fails the task even when the
        // email is the one that will be used.
        if (email != null && !EmailUtils.validate(email)) {
            throw new Exception(V.L("ExternalPurchase.Error.WrongEmail"));
        }
        if (phone != null && !PhoneUtils.validate(phone)) {
            throw new Exception(V.L("ExternalPurchase.Error.WrongPhone"));
        }

        // The email wins when both are present; the phone is used only when the email is null.
        PurchaseCustomerEntity customer = email != null
            ? new PurchaseCustomerEntity(CustomerInsertType.EMAIL, email)
            : new PurchaseCustomerEntity(CustomerInsertType.PHONE, phone);
        // The customer points back at the purchase and is flagged so that the check is sent to
        // them.
        customer
            .setSendPurchaseToCustomer(true)
            .setPurchase(purchase);
        purchase.setCustomer(customer);
    }

    /**
     * Проверка и инициализация тегов, переданных на позиции
     *
     * @param tags     - теги позиции
     * @param position - сформированная позиция
     */
    private void fillTags(List<FFDTag> tags, PositionEntity position) throws Exception {
        // Tags are applied in list order, so for a repeated tag the last value wins.
        if (tags == null || tags.isEmpty()) {
            return;
        }

        AgentType agentType = null;
        Map<OfdRequisite, String> requisites = new HashMap<>();
        for (FFDTag ffdTag : tags) {
            // A null value becomes an empty string, so the numeric parsers below fail with the NaN
            // message rather than a NullPointerException.
            String value = Objects.toString(ffdTag.getValue(), "");
            FNTag tag = ffdTag.getFNTag();
            // Tags whose number has no FNTag constant are logged and skipped rather than rejected.
            if (tag == null) {
                log.warn("Неизвестный тег {}. Пропускаем", ffdTag.getTag());
                continue;
            }

            switch (tag) {
                case TAG_1057:
                    agentType = getAgentType(tag.getTag(), value);
                    break;
                case TAG_1162:
                    ParsedExciseBarcode exciseBarcode = ParsedExciseBarcode.ofHexFormat(value);
                    // When the mark code parses to null the tag is ignored and the position stays
                    // unmarked.
                    if (exciseBarcode != null) {
                        position.setExciseBarcode(exciseBarcode.getBarcode());
                        // A serial mark code requires exactly one unit: a quantity of 1 (1000
                        // internally) passes and 2 (2000) fails. A weight position, whose quantity
                        // is not scaled, passes only when its raw quantity is exactly 1000.
                        if (exciseBarcode.getMarkCodeType().isSerial() && position.getQnty() != QUANTITY_FACTOR) {
                            throw new Exception(V.L("ExternalPurchase.Error.WrongQuantity"));
                        }
                    }
                    break;
                case TAG_1212:
                    try {
                        // The number must map to a GoodsAttribute; it is written to both product
                        // and position, replacing the service attribute that createPosition sets.
                        GoodsAttribute goodsAttribute = GoodsAttribute.ofTag(Integer.parseInt(value), null);
                        if (goodsAttribute == null) {
                            throw new Exception(V.L("ExternalPurchase.Error.WrongTagValue.1212",
                                tag, value, GoodsAttribute.getDiapason()));
                        }
                        position.getProduct().setGoodsAttribute(goodsAttribute);
                        position.setGoodsAttribute(goodsAttribute);
                    }
                    catch (NumberFormatException e) {
                        throw new Exception(V.L("ExternalPurchase.Error.WrongTagValue.NaN", tag, value));
                    }
                    break;
                case TAG_1229:
                    try {
                        // Excise duty is stored as a long parsed from the text value.
                        position.getProduct().setExciseDuty(Long.parseLong(value));
                    }
                    catch (NumberFormatException e) {
                        throw new Exception(V.L("ExternalPurchase.Error.WrongTagValue.NaN", tag, value));
                    }
                    break;
                case TAG_1230:
                    position.getProduct().setOriginCountryCode(value);
                    break;
                case TAG_1231:
                    position.getProduct().setCustomEntryNum(value);
                    break;
                case TAG_1030:
                    // Предмет расчета здесь не обрабатываем
                    break;
                case TAG_1214:
                    // Обрабатывается для покупки, тут не обрабатываем
                    break;
                default:
                    // Any other tag becomes an OFD requisite: INN and phone values are validated,
                    // then the value is collected for the agent lookup.
                    OfdRequisite requisite = OfdRequisite.ofTag(tag.getTag());
                    validateRequisite(requisite, value, tag.getTag());
                    requisites.put(requisite, value);
            }
        }

        // The collected requisites are used only when tag 1057 supplied an agent type; otherwise
        // they are dropped.
        if (agentType == null) {
            return;
        }

        // The agent is looked up or created from the type and the requisites, and its id is set
        // only when one is returned.
        Agent agent = Agent.createOrNewByTypeAndRequisites(agentType, requisites);
        if (agent != null) {
            position.setAgentId(agent.getId());
        }
    }

    /**
     * Проверяем теги, переданные на всей покупке
     *
     * @param tags     - теги покупки
     * @param purchase - сформированная покупка с данными покупателя
     */
    private void fillTags(List<FFDTag> tags, PurchaseEntity purchase) throws Exception {
        if (tags == null || tags.isEmpty()) {
            return;
        }

        Map<OfdRequisite, String> requisites = new HashMap<>();
        AgentType agentType = null;

        String additionalRequisiteName = null;
        String additionalRequisiteValue = null;
        for (FFDTag ffdTag : tags) {
            String value = ffdTag.getValue().toString();
            FNTag tag = ffdTag.getFNTag();
            if (tag == null) {
                log.warn("Неизвестный тег {}. Пропускаем", ffdTag.getTag());
                continue;
            }

            switch (tag) {
                case TAG_1227:
                    // The legal entity name and INN are stored on the purchase as given, with no
                    // validation here.
                    purchase.setLegalEntityName(value);
                    break;
                case TAG_1228:
                    purchase.setLegalEntityInn(value);
                    break;
                case TAG_1085:
                    // Blank values become null, so the additional requisite pair is stored only
                    // when both the name and the value carry text.
                    additionalRequisiteName = StringUtils.trimToNull(value);
                    break;
                case TAG_1086:
                    additionalRequisiteValue = StringUtils.trimToNull(value);
                    break;
                case TAG_1057:
                    // A non-numeric or unknown agent type fails here, before the value reaches the
                    // requisite map.
                    agentType = getAgentType(tag.getTag(), value);
                    // тег агента также сохраняется в реквизитах
                default:
                    OfdRequisite requisite = OfdRequisite.ofTag(tag.getTag());
                    validateRequisite(requisite, value, tag.getTag());
                    requisites.put(requisite, value);
                    break;
            }
        }

        // Both extra-data entries are written together or not at all.
        if (ObjectUtils.allNotNull(additionalRequisiteName, additionalRequisiteValue)) {
            purchase.addExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME, additionalRequisiteName);
            purchase.addExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE, additionalRequisiteValue);
        }

        if (agentType == null) {
            return;
        }

        Agent agent = Agent.createOrNewByTypeAndRequisites(agentType, requisites);
        if (agent != null) {
            purchase.setAgentId(agent.getId());
        }
    }

    /**
     * Получить тип агента по значению тега
     */
    private AgentType getAgentType(int tag, String value) throws Exception {
        // A non-numeric value gives the NaN message, and a number with no matching AgentType gives
        // a message listing the allowed values.
        try {
            AgentType agentType = AgentType.valueId(Integer.parseInt(value));
            if (agentType == null) {
                throw new Exception(
                    V.L("ExternalPurchase.Error.WrongTagValue.Agent", tag, value, AgentType.availableTagValues()));
            }
            return agentType;
        } catch (NumberFormatException e) {
            throw new Exception(
                V.L("ExternalPurchase.Error.WrongTagValue.NaN", tag, value));
        }
    }

    /**
     * Проверка значения тега на валидность ИНН или номера телефона
     */
    private void validateRequisite(OfdRequisite requisite, String value, int tag) throws Exception {
        // Tags with no matching OFD requisite pass unchecked.
        if (requisite == null) {
            return;
        }
        // INN requisites go through InnValidator and phone requisites through PhoneUtils; a
        // requisite that is neither is accepted as it is.
        if (requisite.isINN() && !InnValidator.validate(value)) {
            throw new Exception(
                V.L("ExternalPurchase.Error.WrongTagValue.Inn", tag, value));
        }
        if (requisite.isPhone() && !PhoneUtils.validate(value)) {
            throw new Exception(
                V.L("ExternalPurchase.Error.WrongTagValue.Phone", tag, value));
        }
    }

    /**
     * Создание позиции по данным внешней покупки
     *
     * @param position - позиция внешней покупки
     * @return - позиция
     */
    private PositionEntity createPosition(ExternalPurchasePosition position) throws Exception {
        ProductEntity product;
        PositionEntity positionEntity;

        // Every type except SCALABLE multiplies the quantity by QUANTITY_FACTOR, so 3 pieces
        // become 3000, while a weight quantity is passed unchanged.
        switch (position.getType()) {
            case ALCOHOL:
                // Alcohol and tobacco types are refused outright, before any entity is built.
                throw new Exception(V.L("ExternalPurchase.Error.AlcoholForbidden"));
            case TOBACCO:
                throw new Exception(V.L("ExternalPurchase.Error.TobaccoForbidden"));
            case SERVICE:
                positionEntity = new PositionEntity().setQnty(position.getQuantity() * QUANTITY_FACTOR);
                product = new ProductServiceEntity()
                    .setPrecision(1d)
                    .setGoodsAttribute(GoodsAttribute.SERVICE_PRODUCT);
                break;
            case SCALABLE:
                positionEntity = new PositionEntity().setQnty(position.getQuantity());
                product = new ProductWeightEntity().setPrecision(0.001d);
                break;
            case SHOES:
                positionEntity = new PositionShoesEntity().setQnty(position.getQuantity() * QUANTITY_FACTOR);
                product = new ProductShoesEntity().setPrecision(1d);
                break;
            case CLOTHES:
                positionEntity = new PositionEntity().setQnty(position.getQuantity() * QUANTITY_FACTOR);
                product = new ProductClothesEntity().setPrecision(1d);
                break;
            // Any other type is built as piece goods unless a marked-code tag says otherwise.
            default:
                positionEntity = new PositionEntity();
                product = new ProductPieceEntity().setPrecision(1d);
                if (position.getTags() != null && position.getTags().stream().anyMatch(FFDTag::isMarkedCode)) {
                    // Only the first marked-code tag is parsed; a null parse result keeps the
                    // piece classes.
                    ParsedExciseBarcode parsedExciseBarcode = position.getTags()
                        .stream()
                        .filter(FFDTag::isMarkedCode)
                        .map(tag -> ParsedExciseBarcode.ofHexFormat(Objects.toString(tag.getValue(), "")))
                        .findFirst()
                        .orElse(null);
                    if (parsedExciseBarcode != null) {
                        // A tobacco mark code is refused even though the declared type was not
                        // TOBACCO, and a shoe mark code switches to the shoe classes.
                        if (parsedExciseBarcode.isTobacco()) {
                            log.warn(
                                "В теге {} обнаружен код маркировки табачной продукции: '{}'",
                                FNTag.TAG_1162.getTag(),
                                parsedExciseBarcode.getBarcode());
                            throw new Exception(V.L("ExternalPurchase.Error.TobaccoForbidden"));
                        } else if (parsedExciseBarcode.isShoes()) {
                            positionEntity = new PositionShoesEntity();
                            product = new ProductShoesEntity().setPrecision(1d);
                        }
                    }
                }
                // The quantity is set after the possible class swap, so it lands on the position
                // object that is finally returned.
                positionEntity.setQnty(position.getQuantity() * QUANTITY_FACTOR);
                break;
        }

        // The same price object is set as the product price and added to the product's price list.
        PriceEntity price = new PriceEntity().setPrice(position.getPrice());
        // The discriminator and the product config are both keyed by the concrete class name, for
        // example ProductPieceEntity. The item is REM plus the remote id, for example REM42;
        // without a remote id it is the first 30 hex characters of the MD5 of the name. A null tax
        // falls back to TaxMeta.DEFAULT.
        product
            .setDiscriminator(product.getClass().getSimpleName())
            .setRemoteId(position.getRemId())
            .setItem(Optional.ofNullable(position.getRemId())
                .map(remId -> "REM" + remId)
                .orElse(DigestUtils.md5Hex(position.getName()).substring(0, 30)))
            .setName(position.getName())
            .setPrice(price)
            .setMeasure(new MeasureEntity(
                V.L("Purchase.FreeItem.MeasureCode"),
                V.L("Purchase.FreeItem.MeasureName")))
            .setTax(Optional.ofNullable(position.getTax()).orElse(TaxMeta.DEFAULT).toTax())
            .setProductConfig(ProductConfig.getConfig(product.getClass().getSimpleName()));

        product.getPrices().add(price);
        // External positions carry no barcode or article and are excluded from discount
        // calculation.
        positionEntity.setInsertType(InsertType.Kabinet);
        positionEntity.setProductType(position.getType().getDiscriminator());
        positionEntity.setPrecision(product.getPrecision());
        positionEntity.setBarCode(null);
        positionEntity.setArticle(null);
        positionEntity.setProduct(product);
        positionEntity.setCalculateDiscount(false);
        positionEntity.setRemoteId(position.getRemId());
        positionEntity.setPriceStart(position.getPrice());
        // The sum is calculated last, once quantity, precision, product and start price are on the
        // position.
        positionEntity.setSum(positionEntity.calculateStartPositionSum());

        // Tags are applied after the product is attached, because fillTags writes to
        // position.getProduct() and reads the quantity.
        fillTags(position.getTags(), positionEntity);
        // The marked flag and the product barcode follow the excise barcode that fillTags may have
        // set; a blank or absent barcode leaves the product unmarked.
        positionEntity.getProduct().setMarked(StringUtils.isNotBlank(positionEntity.getExciseBarcode()));
        positionEntity.getProduct().setExciseBarcode(positionEntity.getExciseBarcode());
        return positionEntity;
    }

    /**
     * Создание платежа
     *
     * @param purchase - покупка
     */
    private PaymentEntity createPayment(ExternalPurchasePayment payment, PurchaseEntity purchase)
        throws Exception {

        // Starts as a cash payment, which each handled type then replaces.
        PaymentEntity paymentEntity = new CashPaymentEntity();
        AtomicLong number = new AtomicLong();

        switch (payment.getType()) {
            case CASH:
                // Change is never negative: paying 1500 against 1200 unpaid gives 300, and paying
                // 1000 gives 0.
                paymentEntity = new CashPaymentEntity();

                // Сдача - превышение суммы платежа над неоплаченной суммой покупки
                long change = Math.max(0, payment.getSum() - purchase.calculateNotPaidTotalSum());
                ((CashPaymentEntity) paymentEntity).setChange(change);
                break;
            case CASHLESS:
                // Cashless payments become bank card payments carrying the fixed bank id external.
                paymentEntity = new BankCardPaymentEntity();
                ((BankCardPaymentEntity) paymentEntity).setBankid("external");
                break;
            case PREPAID:
                paymentEntity = new PrePaymentEntity();
                break;
            case CREDIT:
                paymentEntity = new PostPaymentEntity();
                break;
            case CONSIDERATION:
                paymentEntity = new BarterPaymentEntity();
                break;
        }

        // The payment type is the concrete class name, for example BankCardPaymentEntity.
        paymentEntity.setPaymentType(paymentEntity.getClass().getSimpleName());
        paymentEntity.setDateCreate(DateConverters.toDate(Now.localDateTime()));
        paymentEntity.setPurchase(purchase);

        // Non-cash payments may not exceed the unpaid total: with 1000 unpaid a 1200 card payment
        // throws, while a cash payment may exceed it and produce change.
        if (payment.getType() != PaymentType.CASH
            && payment.getSum() > purchase.calculateNotPaidTotalSum()) {
            throw new Exception(V.L("ExternalPurchase.Error.WrongPaymentSum"));
        }

        paymentEntity.setSumPay(payment.getSum());
        paymentEntity.setNumber(number.incrementAndGet());

        return paymentEntity;
    }

    /**
     * Удаление позиций и пустой покупки после ошибки обработки
     *
     * @param purchase - покупка, которую нужно удалить
     */
    private void clearPurchase(PurchaseEntity purchase) {
        // Nothing to clear when the task failed before a purchase existed.
        if (purchase == null) {
            return;
        }

        // The tech process is returned to goods entry before positions are deleted.
        techProcess.goToWaitGoods();

        // Удаляем позиции по одной, обходя копию списка позиций покупки
        for (PositionEntity position : new ArrayList<>(purchase.getPositions())) {
            try {
                // A position that fails to delete is skipped, so the remaining positions are still
                // removed.
                techProcess.deletePosition(position);
            } catch (CashException ignored) { }
        }

        // The now empty purchase is deleted only when the check service reports a check as
        // present.
        if (checkService.checkIsPresent()) {
            checkService.deletePurchaseIfEmpty(true);
        }
    }

}
