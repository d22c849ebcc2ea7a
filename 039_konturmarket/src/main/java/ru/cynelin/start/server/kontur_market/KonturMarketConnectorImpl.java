/*
 * Connects the till to a remote market service. register obtains a token and stores it, with a
 * registration date, in the settings; unregister clears both; poll reports completed catalog tasks
 * and returns new ones. Purchases are sent by a single-thread scheduler every five minutes. Each
 * tick submits one job to a separate pool and blocks until it ends; the job fetches unsent
 * documents batch by batch, posts them and marks them in the check service. The docSender and
 * documentsFuture fields are the shared state that keeps a new run from starting while one is
 * still in flight.
 */
package ru.cynelin.start.server.kontur_market;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.lang.V;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubServerBridgeImpl;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.kontur_market.data.CatalogTask;
import ru.cynelin.start.server.kontur_market.data.PurchaseData;
import ru.cynelin.start.server.kontur_market.domain.PollRequest;
import ru.cynelin.start.server.kontur_market.domain.PollResponse;
import ru.cynelin.start.server.kontur_market.domain.PurchasesRequest;
import ru.cynelin.start.server.kontur_market.domain.RegisterPosRequest;
import ru.cynelin.start.server.kontur_market.domain.RegisterPosResponse;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

public class KonturMarketConnectorImpl implements KonturMarketConnector {

    /**
     * Passed unchanged as the second argument of every getUnsentDocumentsKontur call.
     */
    private static final int TRY_COUNT = 3;
    private final Logger log = LoggerFactory.getLogger(getClass());
    protected final KonturMarketSettings settings;
    protected KonturMarketHelper helper;
    private final CashSettings cashSettings;
    private final LicenseSettings licenseSettings;
    private final CheckService checkService;
    private final FiscalPrinter fiscalPrinter;
    private StatusListener statusListener;
    /**
     * Job from the most recent scheduler tick; a tick skips its work while this job is still
     * running.
     */
    private Future<?> documentsFuture;
    /**
     * Handle of the periodic task; it is cancelled before rescheduling and on unregister.
     */
    private ScheduledFuture<?> docSender;
    /**
     * Not final because unregister may shut it down and innerSendPurchases then replaces it with a
     * new one.
     */
    private ScheduledExecutorService scheduledDocuments = Executors.newSingleThreadScheduledExecutor();
    private final ThreadPoolExecutor documentsExecutor = ExecutorUtils.cachedThreadWithMostRecentQueue(HubServerBridgeImpl.class);

    public KonturMarketConnectorImpl(CheckService checkService, FiscalPrinter fiscalPrinter) {
        this.checkService = checkService;
        this.fiscalPrinter = fiscalPrinter;
        this.settings = SettingsManager.getSettings(KonturMarketSettings.class);
        this.cashSettings = SettingsManager.getSettings(CashSettings.class);
        this.licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
        helper = new KonturMarketHelper(new KonturMarketMapper(settings.getNamingStrategy()));
    }

    @Override
    public void start() throws CashException {
        // Starting only schedules the periodic sender, and only when a token is already stored.
        innerSendPurchases();
    }

    @Override
    public boolean isActive() {
        // A stored token is the only test of registration, so unregister, which nulls it, also
        // stops every later send attempt.
        return settings.getToken() != null;
    }

    @Override
    public UUID register() {
        // The cast assumes the helper maps the "register" reply to RegisterPosResponse; when no
        // factory number is known, a fixed placeholder text is sent as the serial number.
        RegisterPosResponse response = (RegisterPosResponse) helper.postRequestForObject((BaseRequest)
                new RegisterPosRequest(licenseSettings.getUUID(), settings.getUsername(), settings.getPassword(), "register")
                        .setInn(cashSettings.getShopINN())
                        .setModel(DeviceInfo.getInfo().getModelName())
                        .setSerialNumber(StringUtils.defaultString(fiscalPrinter.getInfo().getFactoryNumber(), "Отсутствует"))
                        .setName(cashSettings.getShopName())
        );
        UUID token = response.getToken();
        // Token and date are saved together because trySendPurchases needs both and sends nothing
        // if either is missing.
        settings.setToken(token);
        // Only documents relative to this moment are later requested from the check service.
        settings.setRegistrationDate(Now.localDateTime());
        return token;
    }

    @Override
    public String getForbiddenText() {
        // Returns the localized text while registered and an empty string otherwise.
        return isActive() ? V.L("Settings.KonturMarket.Forbidden") : StringUtils.EMPTY;
    }

    @Override
    public void unregister() {
        try {
            // A failed remote call is only logged, so local deregistration below still happens.
            helper.postRequestForObject(new RegisterPosRequest(licenseSettings.getUUID(), settings.getUsername(), settings.getPassword(), "unregister"));
        } catch (Exception e) {
            log.warn("Can't disconnect from Kontur Market. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        } finally {
            // Clearing these in finally makes the till inactive even when the server could not be
            // reached.
            settings.setToken(null);
            settings.setRegistrationDate(null);
            // The scheduler is shut down only when a sender is still scheduled; the next
            // innerSendPurchases recreates it.
            if (docSender != null && !docSender.isDone()) {
                docSender.cancel(true);
                if (!scheduledDocuments.isShutdown()) {
                    scheduledDocuments.shutdownNow();
                }
            }
        }
    }

    @Override
    public List<CatalogTask> poll(List<Long> completedTasks) {
        return ((PollResponse) helper.postRequestForObject((BaseRequest) new PollRequest(licenseSettings.getUUID(), settings.getUsername(), settings.getPassword(), completedTasks))).getTasks();
    }

    @Override
    public void sendPurchases() {
        innerSendPurchases();
    }

    private void innerSendPurchases() {
        try {
            // Without a token nothing is scheduled, so calling start before register has no
            // effect.
            if (!isActive()) {
                return;
            }
            if (docSender != null) {
                // The early return happens only while the previous send job is still running and
                // docSender is not both done and cancelled; in every other case the old schedule
                // is cancelled and replaced.
                if (!docSender.isDone() || !docSender.isCancelled()) {
                    if (documentsFuture != null && !documentsFuture.isDone()) {
                        log.info("docSender.isDone = {} or docSender.isCancelled() = {} but documentsFuture.isDone() = {}. Returning and wait for previous sending is complete", docSender.isDone(), docSender.isCancelled(), documentsFuture.isDone());
                        return;
                    }
                }
                // cancel(true) also interrupts a tick blocked in documentsFuture.get(), which
                // lands in the InterruptedException branch of trySendPurchases.
                docSender.cancel(true);
            }
            // Needed after unregister, because scheduling on a shut-down executor would throw.
            if (scheduledDocuments.isShutdown()) {
                log.trace("ThreadScheduledExecutor for docSender has shutdown - recreate!");
                scheduledDocuments = Executors.newSingleThreadScheduledExecutor();
                log.info("ThreadScheduledExecutor for docSender has recreated completely");
            }
            // Initial delay 0 sends at once, then every 5 minutes; the single thread and the
            // blocking get in each tick keep ticks from overlapping, and a long run only delays
            // the next one.
            docSender = scheduledDocuments.scheduleAtFixedRate(this::trySendPurchases, 0, 5, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.warn("Can't schedule document sender as fixed rate 5 minutes. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Runs on the scheduler thread and returns only after the submitted job has finished or
     * failed.
     */
    private void trySendPurchases() {
        try {
            if (!isActive()) {
                log.trace("Касса не зарегистрирована в кабинете, не отправляем документы");
                return;
            }
            // Copied to a local so the lambda below sees one value for the whole run.
            LocalDateTime registrationDate = settings.getRegistrationDate();
            if (registrationDate == null) {
                log.trace("Отсутствует дата регистрации в Кабинете, не отправляем документы");
                return;
            }
            log.debug("Enter trySendDocuments()\ndocumentsExecutor\n\tPoolSize={}\n\tActiveCount={}\n\tTaskCount={}\n\tCompletedTaskCount={}",
                    documentsExecutor.getPoolSize(), documentsExecutor.getActiveCount(), documentsExecutor.getTaskCount(), documentsExecutor.getCompletedTaskCount());
            // Guards against a job left running by an earlier tick, for example after rescheduling
            // interrupted its waiting tick.
            if (documentsFuture != null && !documentsFuture.isDone()) {
                String docFutureHash = Integer.toHexString(documentsFuture.hashCode());
                log.warn("Previous documentsFuture({}) is not done! Returning and wait for done", docFutureHash);
                return;
            }

            // Removes cancelled tasks still sitting in the pool queue before a new one is
            // submitted.
            documentsExecutor.purge();
            log.debug("After documentsExecutor.purge()\ndocumentsExecutor\n\tPoolSize={}\n\tActiveCount={}\n\tTaskCount={}\n\tCompletedTaskCount={}",
                    documentsExecutor.getPoolSize(), documentsExecutor.getActiveCount(), documentsExecutor.getTaskCount(), documentsExecutor.getCompletedTaskCount());

            documentsFuture = documentsExecutor.submit(() -> {
                try {
                    log.debug("documentsExecutor has submit");
                    boolean repeat;
                    do {
                        String dateTimeFormat = registrationDate.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter());
                        log.debug("Try to call checkService.getUnsentDocuments({}, {})", dateTimeFormat, TRY_COUNT);
                        StopTimer t = new StopTimer();
                        List<? extends DocumentEntity> documents = checkService.getUnsentDocumentsKontur(registrationDate, TRY_COUNT);
                        log.debug("Call checkService.getUnsentDocuments({}, {}) size is {}. Executed in {}", dateTimeFormat, TRY_COUNT, documents.size(), t.getElapsedTimeAsString());
                        // Keeps fetching batches while the last one was non-empty and sent
                        // successfully; an empty batch or a failed send ends the run until the
                        // next tick. The short-circuit also guarantees sendPurchasesInner never
                        // gets an empty list.
                        repeat = !documents.isEmpty() && sendPurchasesInner(documents);
                    } while (repeat);
                } catch (Exception e) {
                    // Exceptions thrown inside the job are caught here, so the future completes
                    // normally and get below does not throw.
                    log.error("Error on sending documents. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage(), e);
                }
            });
            String docFutureHash = Integer.toHexString(documentsFuture.hashCode());
            log.debug("Before documentsFuture({}).get()", docFutureHash);
            // Blocking here makes the scheduler thread wait for the whole send run.
            documentsFuture.get();
            log.debug("Complete trySendDocuments() documentsFuture({}).isDone={}\ndocumentsExecutor\n\tPoolSize={}\n\tActiveCount={}\n\tTaskCount={}\n\tCompletedTaskCount={}",
                    docFutureHash, documentsFuture.isDone(),
                    documentsExecutor.getPoolSize(), documentsExecutor.getActiveCount(), documentsExecutor.getTaskCount(), documentsExecutor.getCompletedTaskCount());
        } catch (InterruptedException ignored) {
            log.warn("Can't trySendDocuments() because documentsFuture was interrupted");
            // Cancelling the job as well stops its loop instead of leaving it running after this
            // tick ends.
            if (!documentsFuture.isDone() && !documentsFuture.isCancelled()) {
                documentsFuture.cancel(true);
            }
        } catch (Exception e) {
            log.error("Can't trySendDocuments(). {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Returns true only when the batch was posted and every document was marked as sent; any other
     * outcome returns false.
     */
    private boolean sendPurchasesInner(List<? extends DocumentEntity> docs) {
        log.debug("Try to call sendDocumentsInner");
        StopTimer timer = new StopTimer();
        StopTimer innerTimer = new StopTimer();
        boolean result = false;
        try {
            // The first element's type decides how the whole batch is handled; each element is
            // then cast to PurchaseEntity, and a cast failure escapes to the job's catch.
            DocumentEntity document = docs.get(0);
            log.debug("Try to call sendDocumentsInner: detected doctype is {} in {}", document.getClass().getSimpleName(), innerTimer.getElapsedTimeAsStringAndRestart());
            if (document instanceof PurchaseEntity) {
                List<PurchaseData> purchases = docs.stream().map(PurchaseEntity.class::cast).map(p -> PurchaseData.fromPurchase(licenseSettings.getUUID(), p)).collect(Collectors.toList());
                log.debug("Try to call sendDocumentsInner: got List<PurchaseHolder> in {}", innerTimer.getElapsedTimeAsStringAndRestart());
                PurchasesRequest request = new PurchasesRequest(licenseSettings.getUUID(), settings.getUsername(), settings.getPassword(), purchases);
                log.debug("Try to call sendDocumentsInner: request has prepared in {}", innerTimer.getElapsedTimeAsStringAndRestart());
                // The listener is optional; onOutgoing is raised before the request and
                // onConnected in finally, whatever the outcome.
                Optional.ofNullable(statusListener).ifPresent(StatusListener::onOutgoing);
                helper.postRequestForObject(request);
                log.debug("Try to call sendDocumentsInner: request has sent in {}", innerTimer.getElapsedTimeAsStringAndRestart());
                // Marked only after the post returned without exception, so a failed post leaves
                // the batch to be fetched again.
                markDocumentsAsProcessed(docs, true);
                log.debug("Try to call sendDocumentsInner: documents has marked as sent in {}", innerTimer.getElapsedTimeAsStringAndRestart());
                result = true;
            } else {
                log.error("Unsupported document type: {}", document.getClass().getSimpleName());
                // Thrown to reuse the catch below, where the result decides whether documents are
                // marked.
                throw new HubServerException(HubResponseResult.REQUEST_FAILURE);
            }
        } catch (HubServerException e) {
            log.error("Error on send documents. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            // Only a result classed as a server result marks the batch as processed with
            // sent=false; other failures leave the documents untouched.
            if (e.getResult().isServerResult()) {
                markDocumentsAsProcessed(docs, false);
            }
        } finally {
            Optional.ofNullable(statusListener).ifPresent(StatusListener::onConnected);
        }
        log.debug("Call sendDocumentsInner() = {}. Executed in {}", result, timer.getElapsedTimeAsString());
        return result;
    }

    private void markDocumentsAsProcessed(List<? extends DocumentEntity> docs, boolean sent) {
        // Each document is updated one by one, with its own class, its id, the fixed "erp" tag and
        // the given flag.
        docs.forEach(document -> checkService.updateSent(document.getClass(), document.getId(), "erp", sent));
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }
}
