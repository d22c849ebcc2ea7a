/*
 * Connects this point-of-sale module to an ERP system over WebSocket, either by hosting a local
 * server or by connecting as a client, depending on the stored connection type. Each outgoing
 * request becomes one Task with a random id. The calling thread sends it and polls the shared
 * resultList, which processMessage fills from incoming task-result messages, until a result with
 * that id appears or the timeout passes. Incoming task messages are checked, run through
 * TaskProcessorFactory and answered on the same socket. An incoming message with no tasks starts a
 * resend of pending data. Documents go out from a five-minute fixed-rate job, and products and
 * invoices go out on single-thread executors; each reply sets sent flags or raises try counters.
 * Registration means the active flag is set and an ERP UUID is stored, and start() must run before
 * invoices can reach the ERP.
 */
package ru.cynelin.start.server.erp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.MoneyEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.server.ConnectionType;
import ru.cynelin.start.server.erp.client.WebSocketClient;
import ru.cynelin.start.server.erp.domain.ExceptionHolder;
import ru.cynelin.start.server.erp.domain.Request;
import ru.cynelin.start.server.erp.domain.RequestWithJsonNode;
import ru.cynelin.start.server.erp.domain.RequestWithTasks;
import ru.cynelin.start.server.erp.domain.RequestWithTasksResult;
import ru.cynelin.start.server.erp.exception.ErpConnectorException;
import ru.cynelin.start.server.erp.server.ServerMapper;
import ru.cynelin.start.server.erp.server.WebSocketServer;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.domain.ProductData;
import ru.cynelin.start.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.start.server.hub.domain.documents.DocumentResponse;
import ru.cynelin.start.server.hub.domain.documents.ProductsResponse;
import ru.cynelin.start.server.hub.domain.documents.invoice.InvoiceRequest;
import ru.cynelin.start.server.hub.domain.documents.invoice.InvoiceRequestData;
import ru.cynelin.start.server.hub.domain.documents.moneys.MoneyRequest;
import ru.cynelin.start.server.hub.domain.documents.products.ProductsRequest;
import ru.cynelin.start.server.hub.domain.documents.products.ProductsRequestData;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseHolder;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchasesRequest;
import ru.cynelin.start.server.hub.domain.documents.registration.RegistrationRequest;
import ru.cynelin.start.server.hub.domain.documents.registration.RegistrationRequestData;
import ru.cynelin.start.server.hub.domain.documents.shifts.ShiftsRequest;
import ru.cynelin.start.server.hub.domain.documents.welcome.WelcomeCredentialData;
import ru.cynelin.start.server.hub.domain.documents.welcome.WelcomeCredentialResponse;
import ru.cynelin.start.server.hub.domain.poll.PollRequestData;
import ru.cynelin.start.server.hub.domain.poll.PollResponseData;
import ru.cynelin.start.server.hub.domain.register.RegisterRequest;
import ru.cynelin.start.server.hub.domain.register.RegisterResponse;
import ru.cynelin.start.server.hub.domain.register.RegisterResponseData;
import ru.cynelin.start.server.hub.domain.unregister.UnregisterRequest;
import ru.cynelin.start.server.hub.domain.unregister.UnregisterResponse;
import ru.cynelin.start.server.hub.events.TaskEvent;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.start.server.hub.task.TaskResultType;
import ru.cynelin.start.server.hub.taskprocessor.TaskProcessorFactory;
import ru.cynelin.start.server.hub.taskprocessor.TaskSource;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.StopTimer;

/**
 * Module for interconnection between Start and ERP system
 */
public class ErpConnectorModule implements ErpConnector {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Invoice exchange is logged under the category of another class rather than this one, so
     * those lines show up together with that class's log output.
     */
    private static final Logger egaisLog = LoggerFactory.getLogger("ru.vallera.pos.egais.EgaisBridgeImpl");
    /**
     * This one mapper writes every outgoing message and reads every incoming one, so its
     * configuration sets the JSON format in both directions.
     */
    private final ObjectMapper mapper = new ServerMapper().getMapper();

    /**
     * Typed as ThreadPoolExecutor rather than ExecutorService so that trySendDocuments can log its
     * pool counters and call purge before it submits a new batch.
     */
    private final ThreadPoolExecutor documentsExecutor = ExecutorUtils.cachedThreadWithMostRecentQueue(ErpConnectorModule.class);
    // накладные отправляются в 1С по одной
    private final ExecutorService invoiceExecutor = ExecutorUtils.singleThreadWithMostRecentQueue(ErpConnectorModule.class);
    /**
     * A single thread, so product upload loops run one at a time; sendProducts also cancels the
     * previous loop before it queues a new one.
     */
    private final ExecutorService productsExecutor = ExecutorUtils.singleThreadWithMostRecentQueue(ErpConnectorModule.class);

    /**
     * checkService supplies unsent documents and records their sent state; fp, loyalService and
     * startCatalog supply fiscal data, loyalty transactions and products, and startCatalog also
     * calls sendInvoice back.
     */
    private final CheckService checkService;
    private final FiscalPrinter fp;
    private final StartLoyalService loyalService;
    private final StartCatalogService startCatalog;

    /**
     * Which of server and client is used depends on getConnectionType(). Either may be created by
     * activate or on demand by processOutgoingRequest, and deactivate sets both back to null.
     */
    private WebSocketServer server;
    private WebSocketClient client;
    /**
     * Holds the persisted active flag, ERP UUID, connection type, export dates and sizes; they are
     * read on each call rather than cached, so changes take effect on the next send.
     */
    private final ERPSettings settings;

    /**
     * The license UUID of this till, sent as the sender of every outgoing message and required as
     * the destination of incoming ones in validateRequest.
     */
    private final UUID ownUUID;
    /**
     * Meeting point between the socket thread, which adds results in processMessage, and waiting
     * processTasks calls, which remove only the results whose task id they sent.
     */
    private final Set<TaskResult> resultList = new ConcurrentHashSet<>();

    /**
     * Обработчик событий от обработчика входящих сообщений от 1С<br/>
     * Пока это просто логирование выполнения конкретных задач
     */
    private Consumer<TaskEvent> taskEventListener = taskEvent -> logger.debug("taskEvent is {}", taskEvent.getStatusMessage().getMessage());
    /**
     * Kept so that activate can pass it to sockets created later; it is told about outgoing and
     * incoming traffic, and about closing in deactivate.
     */
    private StatusListener statusListener;
    /**
     * Single-thread scheduler for the document job; deactivate shuts it down, and sendDocuments
     * creates a new one when it finds it missing or shut down.
     */
    private ScheduledExecutorService scheduledDocuments;
    /**
     * Handle of the five-minute fixed-rate document task; cancelling it with interruption also
     * stops a trySendDocuments that is blocked waiting for its batch.
     */
    private ScheduledFuture<?> docSender;

    /**
     * The batch loop currently running in documentsExecutor; trySendDocuments starts a new batch
     * only when this is null or done.
     */
    private Future<?> documentsFuture;
    /**
     * The product upload loop last submitted to productsExecutor; sendProducts checks it before
     * submitting a new one.
     */
    private Future<?> productFuture;

    /**
     * Only stores collaborators and reads settings and the license UUID; no socket is opened until
     * start or setActive.
     */
    public ErpConnectorModule(CheckService checkService, StartLoyalService loyalService, StartCatalogService startCatalog, FiscalPrinter fp) {
        StopTimer timer = new StopTimer();
        this.checkService = checkService;
        this.loyalService = loyalService;
        this.startCatalog = startCatalog;
        this.fp = fp;
        this.settings = SettingsManager.getSettings(ERPSettings.class);
        LicenseSettings licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
        ownUUID = licenseSettings.getUUID();
        logger.debug("Created in {}", timer.getElapsedTimeAsString());
    }

    /**
     * Sets the catalog invoice hook before the active check, so the catalog can call sendInvoice
     * even when the module is inactive. Activation and the first resend run on a core executor
     * thread, so start returns without waiting for the socket.
     */
    @Override
    public void start() throws CashException {
        StopTimer timer = new StopTimer();
        try {
            // Подключаем отправку накладных в учетную систему
            startCatalog.setSendToErp(this::sendInvoice);

            // When inactive, isRegistered is false, so invoices passed to the hook are marked as
            // sent without being transferred.
            if (!isActive()) {
                // выходим тихо, без отправки документов
                return;
            }

            // Поднимаем сервер и отправляем документы
            CoreExecutor.runAsync(() -> {
                // Must come before resendDocuments: both send paths return early as not connected
                // while no socket exists.
                activate();
                resendDocuments();
            }, getClass());

        } finally {
            // Measures only the synchronous part; the asynchronous activation is not timed.
            logger.debug("Started in {}", timer.getElapsedTimeAsString());
        }
    }

    /**
     * Closes the sockets but, unlike deactivate, sends no unregister request, keeps the ERP UUID,
     * leaves the document schedule running and keeps the fields set.
     */
    @Override
    public void stop() throws CashException {
        try {
            if (client != null) {
                client.disconnect();
            }
            if (server != null) {
                server.stop(10_000, "Касса выключена");
            }
        } catch (InterruptedException e) {
            logger.error("Can't stop Web Socket server", e);
        }
    }

    /**
     * Schedules documents with isCloseShift false, so try counters are not reset, and starts a
     * product upload. Each returns early when not registered or not connected.
     */
    private void resendDocuments() {
        sendDocuments(false);
        sendProducts();
    }

    @Override
    public boolean isActive() {
        return settings.isActive();
    }

    /**
     * Does nothing when the flag already matches. When switching off, deactivate(true) runs before
     * the flag is cleared because the unregister request goes through processTasks, which rejects
     * calls while inactive.
     */
    @Override
    public void setActive(boolean active) {
        if (active == settings.isActive()) {
            return;
        }

        if (active) {
            activate();
        } else {
            deactivate(true);
        }
        settings.setActive(active);
    }

    /**
     * LOCAL starts a server that sends the connect notification when a peer connects. REMOTE
     * connects a client and sends the notification right away. Any other type creates nothing, and
     * isNotConnected then reports the module as not connected.
     */
    private void activate() {
        ConnectionType connectionType = settings.getConnectionType();
        if (connectionType == ConnectionType.LOCAL) {
            // The lambda reads the server field when a message arrives, not the instance being
            // built here, so replies go to whatever server the field holds at that moment.
            server = new WebSocketServer(mapper, settings.getWebSocketPort(), m -> processMessage(server, m));
            server.setOnConnect(this::sentOnConnectNotification);
            server.start();
        } else if (connectionType == ConnectionType.REMOTE) {
            client = new WebSocketClient(ownUUID, settings.getWebSocketURL(), m -> processMessage(client, m));
            client.connect(settings.getWebSocketUsername(), settings.getWebSocketPassword());
            sentOnConnectNotification();
        }
        // Passes the stored listener to the socket just created, which did not exist when
        // setStatusListener last ran.
        setStatusListener(statusListener);
    }

    /**
     * Sends a Request that has only sender and destination set and no tasks. It is skipped while
     * no ERP UUID is stored, and send errors are only logged.
     */
    private void sentOnConnectNotification() {
        if (getErpUUID() == null) {
            return;
        }
        try {
            (getConnectionType() == ConnectionType.REMOTE ? client : server).sendMessage(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(
                    new Request()
                            .setUuid(ownUUID)
                            .setDestination(getErpUUID())
            ));
        } catch (Exception e) {
            logger.warn("Can't sent on connection established message to ERP. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Деактиваци сервера<br/>
     * Отправляет запрос на отключение учетной системы если sendRequest = true
     *
     * @param sendRequest должна ли быть отправка запроса на отключение учетной системы 1С
     */
    private void deactivate(boolean sendRequest) {
        // Stops periodic sending first so no new batch starts while the connection is torn down.
        // The condition is true for any future that is not both done and cancelled. shutdownNow
        // interrupts a running trySendDocuments, and sendDocuments creates a new scheduler later.
        try {
            // notify Sender thread to stop working
            if (docSender != null && (!docSender.isDone() || !docSender.isCancelled())) {
                docSender.cancel(true);
                if (scheduledDocuments != null && !scheduledDocuments.isShutdown()) {
                    scheduledDocuments.shutdownNow();
                }
            }

            // process unregister request
            if (sendRequest) {
                // A timeout of 1 becomes Duration.ofSeconds(1), so the ERP has 1000 ms to answer,
                // and the interrupter never fires. A missing response, a missing result and an
                // unsuccessful result all become HubServerException, which is logged, and teardown
                // goes on.
                UnregisterResponse registerResponse = processTasks(new UnregisterRequest(ownUUID), 1, connector -> false);
                if (registerResponse == null) {
                    throw new HubServerException("Not received response");
                } else if (registerResponse.getResult() == null) {
                    throw new HubServerException(registerResponse.getMessage());
                } else if (!registerResponse.getResult().isSuccessful()) {
                    throw new HubServerException(registerResponse.getResult().getMessage());
                }
            }

        } catch (Exception e) {
            logger.warn("Can't process unregister request. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
        }

        // Clears the stored UUID so isRegistered turns false; the notification that setErpUUID
        // then tries returns at once because the UUID is now null.
        setErpUUID(null);

        // Client and server are closed in separate try blocks so a failure in one still lets the
        // other stop; setting them to null makes activate or processOutgoingRequest build new
        // ones.
        try {
            if (client != null) {
                client.disconnect();
                client = null;
            }
        } catch (Exception e) {
            logger.warn("Can't disconnect WebSocket Client. {} is {}", e.getClass().getSimpleName(), e.getMessage());
        }
        try {
            if (server != null) {
                server.stop();
                server = null;
            }
        } catch (Exception e) {
            logger.warn("Can't stop WebSocket Server. {} is {}", e.getClass().getSimpleName(), e.getMessage());
        }
        Optional.ofNullable(statusListener).ifPresent(StatusListener::onClose);
    }

    /**
     * A null document means only retry unsent products. When not registered the invoice is marked
     * sent locally and never transferred. When not connected it returns without marking, so the
     * invoice stays pending for a later call.
     */
    public void sendInvoice(HubSendingDocument document, Consumer<HubSendingDocument> onSent) {
        if (document == null) {
            sendProducts();
            return;
        }
        if (!isRegistered()) {
            markAsSent(document, onSent);
            return;
        }
        if (isNotConnected()) {
            logger.warn("Skip sendInvoice because not connected");
            return;
        }
        try {
            // Expirable documents need the invoice export date. One with no process date, one
            // processed before that date (for example, one minute earlier) or an empty one is
            // marked sent without transfer.
            if (document instanceof ExpirableDocument) {
                LocalDateTime registrationDate = settings.getInvoicesExportDate();
                if (registrationDate == null) {
                    logger.warn("Отстутствует дата регистрации для работы с учетной системой, не отправляем {}", document);
                    return;
                }
                ExpirableDocument doc = ((ExpirableDocument) document);
                if (doc.getProcessDate() == null
                        || doc.getProcessDate().isBefore(registrationDate)
                        || document.isEmpty()) {
                    markAsSent(document, onSent);
                    return;
                }
            }

            // Invoices are queued one at a time. Inside the task, registration and isErpSent are
            // checked again because state may change while the task waits, or the same document
            // may be queued twice. The document is marked sent only when sendInvoiceInner returns
            // true.
            invoiceExecutor.submit(() -> {
                try {
                    if (isRegistered() && !document.isErpSent()) {
                        InvoiceRequestData requestData = new InvoiceRequestData(document);
                        egaisLog.info(">>>> Подготовили запрос на отправку документа: {}", requestData);
                        if (sendInvoiceInner(requestData)) {
                            markAsSent(document, onSent);
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Error on sending invoice", ex);
                }
            });
        } catch (Exception e) {
            logger.error("Can't sendInvoice({}, onSent). Exception is {}", document, e.getMessage());
        }
    }

    /**
     * Returns true whenever processTasks returns, whatever result code the response carries. It
     * returns false only on HubServerException, and it marks the invoice's products in both cases.
     */
    private boolean sendInvoiceInner(InvoiceRequestData invoiceRequestData) {
        try {
            HubBaseResponse response = processTasks(
                    new InvoiceRequest(ownUUID, invoiceRequestData)
            );
            egaisLog.info(">>>> Отправили документ: {}\nПолучен ответ: {}", invoiceRequestData, response);
            markInvoiceAsProcessed(invoiceRequestData, response.getResult());
            return true;
        } catch (HubServerException e) {
            logger.error("Error on send invoice", e);
            egaisLog.error(">>>> Ошибка отправки документа: {}\nОшибка: {}", invoiceRequestData, e.getMessage());
            // On failure the exception's result code decides how products are marked, so a timeout
            // and a refused request are treated differently.
            markInvoiceAsProcessed(invoiceRequestData, e.getResult());
            return false;
        }
    }

    /**
     * Marks products by the item of each position. On success they are marked sent. On
     * REQUEST_FAILURE their try count goes up. Any other failure, such as ERP_NOT_RESPOND, leaves
     * them unchanged so they are retried without using up a try.
     */
    private void markInvoiceAsProcessed(InvoiceRequestData invoice, HubResponseResult result) {
        List<String> productItems = invoice.getPositions()
                .stream()
                .map(p -> p.getProduct().getMeta().getItem())
                .collect(Collectors.toList());
        if (result.isSuccessful()) {
            startCatalog.markProductsAsSentToErp(productItems);
        } else if (result == HubResponseResult.REQUEST_FAILURE) {
            startCatalog.incProductsErpTryCount(productItems);
        }
    }

    /**
     * Sets the flag on the document object, then calls onSent if it is not null.
     */
    private void markAsSent(HubSendingDocument document, Consumer<HubSendingDocument> onSent) {
        document.setErpSent(true);
        Optional.ofNullable(onSent).ifPresent(event -> event.accept(document));
    }

    /**
     * Отправка неотправленной номенклатуры в учетную систему
     */
    public void sendProducts() {
        // An unfinished previous upload is cancelled with interruption before a new one is queued,
        // so the loop started by the newest call is the one that carries on.
        try {
            if (!isRegistered()) {
                logger.trace("Skip sendProducts() because not registered");
                return;
            }
            if (isNotConnected()) {
                logger.trace("Skip sendProducts() because not connected");
                return;
            }
            if (productFuture != null) {
                if (!productFuture.isDone()) {
                    logger.warn("Previous sending is not done!");
                    productFuture.cancel(true);
                }
                if (productFuture.isCancelled()) {
                    logger.warn("Previous sending is cancelled!");
                }
            }
            productFuture = productsExecutor.submit(() -> {
                try {
                    boolean repeat;
                    do {
                        // Fetches at most getProductUploadSize() unsent products per pass; for
                        // example, with a size of 100, 250 pending products go out as 100, 100 and
                        // 50.
                        ProductsRequestData requestData = new ProductsRequestData(startCatalog.getUnsentEgaisProductsErp(settings.getProductUploadSize(), 3));
                        // The loop ends only when the catalog returns an empty list or a batch
                        // send fails, so it relies on products marked as sent no longer being
                        // returned.
                        repeat = !requestData.isEmpty() && sendProductsInner(requestData);
                    } while (repeat);
                } catch (Exception ex) {
                    logger.error("Error on sending products", ex);
                }
            });
        } catch (Exception e) {
            logger.error("Can't sendProducts(). Exception is {}", e.getMessage());
        }
    }

    @Override
    public boolean isByClosedShifts() {
        return settings.isByClosedShifts();
    }

    /**
     * The new value applies from the next fetch in trySendDocuments, because the loop reads the
     * setting on every pass.
     */
    public void setByClosedShifts(boolean value) {
        settings.setByClosedShifts(value);
    }

    /**
     * Returns true whenever a response arrives, even one with an unsuccessful result, so the
     * upload loop goes on to the next batch; it returns false only on HubServerException.
     */
    private boolean sendProductsInner(ProductsRequestData products) {
        try {
            ProductsResponse response = processTasks(
                    new ProductsRequest(ownUUID, products)
            );
            markProductsAsProcessed(products.getProducts(), response.getResult());
            return true;
        } catch (HubServerException e) {
            logger.error("Error on send products", e);
            markProductsAsProcessed(products.getProducts(), e.getResult());
            return false;
        }
    }

    /**
     * Same rule as for invoices: success marks items sent, REQUEST_FAILURE raises their try count,
     * and any other result leaves them unchanged.
     */
    private void markProductsAsProcessed(List<ProductData> products, HubResponseResult result) {
        List<String> productItems = products.stream()
                .map(p -> p.getMeta().getItem())
                .collect(Collectors.toList());
        if (result.isSuccessful()) {
            startCatalog.markProductsAsSentToErp(productItems);
        } else if (result == HubResponseResult.REQUEST_FAILURE) {
            startCatalog.incProductsErpTryCount(productItems);
        }
    }

    /**
     * Only schedules document sending; isCloseShift decides whether each run resets the document
     * try counters first.
     */
    @Override
    public void sendDocumentsAndCounters(boolean isCloseShift) {
        sendDocuments(isCloseShift);
    }

    private void sendDocuments(boolean isCloseShift) {
        try {
            if (!isRegistered()) {
                logger.trace("Skip sendDocuments({}) because not registered", isCloseShift);
                return;
            }
            if (isNotConnected()) {
                logger.trace("Skip sendDocuments({}) because not connected", isCloseShift);
                return;
            }
            // A schedule that exists and is not both done and cancelled is left alone while its
            // batch is still running. Otherwise it is cancelled so the new schedule can carry the
            // new isCloseShift value.
            if (docSender != null && (!docSender.isDone() || !docSender.isCancelled())) {
                if (documentsFuture != null && !documentsFuture.isDone()) {
                    logger.info(
                            "docSender.isDone = {} or docSender.isCancelled() = {} but documentsFuture.isDone() = {}. Returning and wait for previous sending is complete",
                            docSender.isDone(), docSender.isCancelled(), documentsFuture.isDone()
                    );
                    return;
                }
                docSender.cancel(true);
            }
            // Covers the first call and the state after deactivate, which shuts the scheduler
            // down.
            if (scheduledDocuments == null || scheduledDocuments.isShutdown()) {
                if (scheduledDocuments == null) {
                    logger.warn("ThreadScheduledExecutor for docSender is absent - create!");
                } else {
                    logger.warn("ThreadScheduledExecutor for docSender has shutdown - recreate!");
                }
                scheduledDocuments = Executors.newSingleThreadScheduledExecutor();
                logger.info("ThreadScheduledExecutor for docSender has recreated completely");
            }
            // The first run starts at once and later runs come every five minutes. isCloseShift is
            // captured, so every run of this schedule repeats the same flag until it is replaced.
            // trySendDocuments catches every exception, because an exception escaping a periodic
            // task would stop its later runs.
            docSender = scheduledDocuments.scheduleAtFixedRate(
                    () -> trySendDocuments(isCloseShift),
                    0, 5, TimeUnit.MINUTES
            );
        } catch (Exception e) {
            logger.warn("Can't schedule document sender as fixed rate 5 minutes. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }

    }

    /**
     * Registration and connection are checked again on every scheduled run, because either can
     * change between runs.
     */
    private void trySendDocuments(boolean isCloseShift) {
        try {
            if (!isRegistered()) {
                logger.trace("Skip trySendDocuments({}) because not registered", isCloseShift);
                return;
            }
            if (isNotConnected()) {
                logger.warn("Skip trySendDocuments({}) because not connected", isCloseShift);
                return;
            }
            // Passed to getUnsentDocuments1C on every pass; while the setting is null no documents
            // are sent at all.
            LocalDateTime registrationDate = settings.getShiftDocumentsExportDate();
            if (registrationDate == null) {
                logger.warn("Отстутствует дата регистрации для работы с учетной системой, не отправляем документы");
                return;
            }

            logger.debug(
                    "Enter trySendDocuments()\n" +
                            "documentsExecutor\n" +
                            "\tPoolSize={}\n" +
                            "\tActiveCount={}\n" +
                            "\tTaskCount={}\n" +
                            "\tCompletedTaskCount={}"
                    ,
                    documentsExecutor.getPoolSize(),
                    documentsExecutor.getActiveCount(),
                    documentsExecutor.getTaskCount(),
                    documentsExecutor.getCompletedTaskCount()
            );

            // A new batch starts only when the previous one has finished. purge first removes
            // cancelled tasks from the executor queue.
            if (documentsFuture == null || documentsFuture.isDone()) {
                documentsExecutor.purge();
                logger.debug(
                        "After documentsExecutor.purge()\n" +
                                "documentsExecutor\n" +
                                "\tPoolSize={}\n" +
                                "\tActiveCount={}\n" +
                                "\tTaskCount={}\n" +
                                "\tCompletedTaskCount={}"
                        ,
                        documentsExecutor.getPoolSize(),
                        documentsExecutor.getActiveCount(),
                        documentsExecutor.getTaskCount(),
                        documentsExecutor.getCompletedTaskCount()
                );

                documentsFuture = documentsExecutor.submit(() -> {
                    try {
                        logger.debug("documentsExecutor has submit");
                        if (isCloseShift) {
                            // Runs once per batch, before the first fetch, and only for schedules
                            // created with isCloseShift true.
                            checkService.resetErpTryCount();
                        }
                        boolean repeat;
                        do {
                            logger.debug("Try to call checkService.getUnsentDocuments({}, {}, {})",
                                    registrationDate.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()), 3, settings.isByClosedShifts()
                            );
                            StopTimer t = new StopTimer();
                            List<? extends DocumentEntity> documents = checkService.getUnsentDocuments1C(
                                    registrationDate, 3, settings.isByClosedShifts()
                            );
                            logger.debug("Call checkService.getUnsentDocuments({}, {}) size is {}. Executed in {}",
                                    registrationDate.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()),
                                    3, documents.size(), t.getElapsedTimeAsString()
                            );
                            // Repeats while the fetch returns documents and sendDocumentsInner
                            // reports success, so the loop ends on an empty fetch or on the first
                            // failed batch.
                            repeat = !documents.isEmpty() && sendDocumentsInner(documents);
                        } while (repeat);
                    } catch (Exception ex) {
                        logger.error("Error on sending documents", ex);
                    }
                });

                String docFutureHash = Integer.toHexString(documentsFuture.hashCode());
                logger.debug("Before documentsFuture({}).get()", docFutureHash);
                // Blocks the scheduler thread with no timeout until the batch ends, so the next
                // periodic run waits. An interrupt from docSender.cancel(true) or shutdownNow
                // arrives here as InterruptedException.
                documentsFuture.get();
                logger.debug(
                        "Complete trySendDocuments() documentsFuture({}).isDone={}\n" +
                                "documentsExecutor\n" +
                                "\tPoolSize={}\n" +
                                "\tActiveCount={}\n" +
                                "\tTaskCount={}\n" +
                                "\tCompletedTaskCount={}"
                        ,
                        docFutureHash, documentsFuture.isDone(),
                        documentsExecutor.getPoolSize(),
                        documentsExecutor.getActiveCount(),
                        documentsExecutor.getTaskCount(),
                        documentsExecutor.getCompletedTaskCount()
                );
            } else {
                logger.warn("Previous sending is not done! Returning and wait for done");
            }
        } catch (InterruptedException ignored) {
            // The wait was interrupted, so the batch itself is cancelled too, letting the next run
            // start a fresh one.
            logger.warn("Can't trySendDocuments() because documentsFuture was interrupted");
            if (!documentsFuture.isDone() && !documentsFuture.isCancelled()) {
                documentsFuture.cancel(true);
            }
        } catch (Exception e) {
            logger.error("Can't trySendDocuments()", e);
        }
    }

    /**
     * True when the socket for the current type is missing or not connected, and for any
     * connection type other than LOCAL or REMOTE.
     */
    private boolean isNotConnected() {
        switch (getConnectionType()) {
            case LOCAL:
                return Optional.ofNullable(server).map(s -> !s.isConnected()).orElse(true);
            case REMOTE:
                return Optional.ofNullable(client).map(c -> !c.isConnected()).orElse(true);
            default:
                return true;
        }
    }

    /**
     * Both the active flag and a stored ERP UUID are needed; deactivate and a NEED_REGISTERED
     * reply each clear one of them.
     */
    @Override
    public boolean isRegistered() {
        return isActive() && getErpUUID() != null;
    }

    @Override
    public boolean isNotRegistered() {
        return !isRegistered();
    }

    /**
     * The request type is chosen from the first document, and the whole list is cast to that type,
     * so the list must be non-empty and hold one type only. Returns true only when a response
     * arrives without HubServerException.
     */
    private boolean sendDocumentsInner(List<? extends DocumentEntity> docs) {
        boolean result = false;
        try {
            BaseRequest erpRequest;
            DocumentEntity document = docs.get(0);
            String fnsUrl = fp.getFnsUrl();
            if (document instanceof MoneyEntity) {
                erpRequest = new MoneyRequest(ownUUID, (List<MoneyEntity>) docs);
            } else if (document instanceof ReportShiftEntity) {
                erpRequest = new ShiftsRequest(ownUUID, (List<ReportShiftEntity>) docs);
            } else if (document instanceof PurchaseEntity) {
                // Every purchase in the batch gets the same registry number, fiscal storage number
                // and checking site from the printer, plus its own loyalty transaction.
                FiscalPrinterInfo fpInfo = fp.getInfo();
                String fnNumber = fpInfo.getFnNumber();
                String regNum = fpInfo.getRegNum();
                List<PurchaseHolder> purchases = docs
                        .stream()
                        .map(d -> (PurchaseEntity) d)
                        .map(purchase -> new PurchaseHolder(purchase, loyalService.getLoyTransactionEntity(purchase))
                                .setRegistryNumber(regNum)
                                .setNumberFn(fnNumber)
                                .setCheckingSite(fnsUrl)
                        )
                        .collect(Collectors.toList());
                // The last argument tells the request whether the printer has the mark-code
                // transfer license option enabled.
                erpRequest = new PurchasesRequest(ownUUID, purchases, fp.isOptionInfoActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D));
            } else if (document instanceof RegistrationEntity) {
                FiscalPrinterInfo fpInfo = fp.getInfo();
                erpRequest = new RegistrationRequest(ownUUID, (RegistrationEntity) document);
                RegistrationRequestData data = ((RegistrationRequest) erpRequest).getData();
                if (data.getRegistrationData() != null) {
                    KKTRegistrationInfo info = data.getRegistrationData().getKktRegistrationInfo();
                    FFDVersion ffdVersion = fpInfo.getFfdVersion();
                    // Each usage flag is true only when the printer reports FFD 1.2 and
                    // BytesUtils.hasBit finds the given bit set in the additional work mode.
                    int addWorkMode = fpInfo.getAddWorkMode();
                    // биты дополнительного режима работы ФР
                    info
                            .setFfdVersion(ffdVersion)
                            .setUseMarking(ffdVersion == FFDVersion.FFD_v1_2 && BytesUtils.hasBit(addWorkMode, 1))
                            .setUseLombard(ffdVersion == FFDVersion.FFD_v1_2 && BytesUtils.hasBit(addWorkMode, 2))
                            .setUseInsurance(ffdVersion == FFDVersion.FFD_v1_2 && BytesUtils.hasBit(addWorkMode, 3))
                            .setUseFoodService(ffdVersion == FFDVersion.FFD_v1_2 && BytesUtils.hasBit(addWorkMode, 5))
                            .setUseWholeSale(ffdVersion == FFDVersion.FFD_v1_2 && BytesUtils.hasBit(addWorkMode, 6))
                            .setOismHost(fp.getOismHost())
                            .setOismPort(fp.getOismPort())
                            .setFnsURL(fnsUrl);
                }
            } else {
                logger.error("Unsupported document type: {}", document.getClass());
                // Unsupported types go through the catch below like any failed send, which returns
                // false and ends the batch loop.
                throw new HubServerException(HubResponseResult.REQUEST_FAILURE);
            }
            DocumentResponse erpResponse = (DocumentResponse) processTasks(erpRequest);
            markDocumentsAsProcessed(docs, erpResponse.getResult());
            result = true;
        } catch (HubServerException e) {
            logger.error("ERP Connector: Error on send documents: {}", e.getMessage());
            // Sent state is written only when the result code reports a server result; other
            // failures leave the documents pending for the next scheduled run.
            if (e.getResult().isServerResult()) {
                markDocumentsAsProcessed(docs, e.getResult());
            }
        }
        return result;
    }

    /**
     * Records, for each document, whether the "erp" channel succeeded, keyed by its class and id.
     */
    private void markDocumentsAsProcessed(List<? extends DocumentEntity> docs, HubResponseResult result) {
        docs.forEach(document -> checkService.updateSent(document.getClass(), document.getId(), "erp", result.isSuccessful()));
    }

    /**
     * Uses the configured task timeout, which the inner overload reads as seconds.
     */
    public <T extends HubBaseResponse, R extends BaseRequest<T>> T processTasks(R request, @NotNull Predicate<ErpConnector> interrupter) {
        return processTasks(request, settings.getTaskTimeout(), interrupter);
    }

    /**
     * Отправка команды в учетную систему и получение ответа
     *
     * @param request    любой реквест наследованный от {@link BaseRequest}
     * @param timeout    время ожидания ответа
     * @param interrupter проверка - если true - оборывае ожидание полученя ответа
     * @return ответ от учетной системы
     */
    private <T extends HubBaseResponse, R extends BaseRequest<T>> T processTasks(R request, long timeout, @NotNull Predicate<ErpConnector> interrupter) {
        // Rejects calls while inactive, and rejects every call except registration while no ERP
        // UUID is stored. The request becomes one Task with a random long id and its data
        // converted to a JSON tree.
        try {
            if (!isActive()) {
                throw new HubServerException("Нет подключения к учетной системе");
            }
            if (!(request instanceof RegisterRequest) && getErpUUID() == null) {
                throw new HubServerException("Касса не подключена к учетной системе");
            }
            List<TaskResult> taskResults = processTasks(
                    Collections.singletonList(
                            new Task()
                                    .setType(request.getMethodMapping().getMethod())
                                    .setTaskId(RandomUtils.nextLong())
                                    .setData(prepareData(request.getData()))
                    ), Duration.ofSeconds(timeout), interrupter
            );
            // Only one task is sent, so at most the first matched result is converted.
            T result = taskResults.stream()
                    .map(taskResult -> dataToResponse(taskResult, request.getResponseType()))
                    .findFirst()
                    .orElse(null);
            // A NEED_REGISTERED reply deactivates without an unregister request and clears the
            // active flag, but the response is still returned to the caller.
            if (result != null && result.getResult() == HubResponseResult.NEED_REGISTERED) {
                deactivate(false);
                settings.setActive(false);
            }
            return result;
        } catch (HubServerException e) {
            logger.error("Unable to process tasks. {}.message: {}", e.getClass().getSimpleName(), e.getMessage());
            throw e;
        }
    }

    /**
     * Builds the response through its no-argument constructor; any failure, including a JSON parse
     * error, is wrapped in CashException. The data payload is parsed only on SUCCESS, and only for
     * the welcome-credential and register response types.
     */
    private <T extends HubBaseResponse> T dataToResponse(TaskResult taskResult, Class<T> clazz) {
        try {
            T result = clazz.newInstance();
            result.setMessage(taskResult.getMessage());
            result.setResult(HubResponseResult.ofTaskResultType(taskResult.getResult()));
            if (taskResult.getResult() == TaskResultType.SUCCESS) {
                JsonNode data = taskResult.getData();
                if (data != null && StringUtils.isNotBlank(data.toString())) {
                    if (result instanceof WelcomeCredentialResponse) {
                        WelcomeCredentialResponse welcomeCredentialResponse = (WelcomeCredentialResponse) result;
                        welcomeCredentialResponse.setData(mapper.readValue(data.toString(), WelcomeCredentialData.class));
                    } else if (result instanceof RegisterResponse) {
                        RegisterResponse registerResponse = (RegisterResponse) result;
                        registerResponse.setData(mapper.readValue(data.toString(), RegisterResponseData.class));
                    }
                }
                // A successful register response always ends up with data and an ERP UUID, taken
                // from the source UUID that processMessage set when the payload has none.
                if (result instanceof RegisterResponse) {
                    RegisterResponse registerResponse = (RegisterResponse) result;
                    if (registerResponse.getData() == null) {
                        registerResponse.setData(new RegisterResponseData());
                    }
                    if (registerResponse.getData().getErpUUID() == null) {
                        registerResponse.getData().setErpUUID(taskResult.getSourceUUID());
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw new CashException(e);
        }
    }

    private List<TaskResult> processTasks(List<Task> tasks, Duration timeout, @NotNull Predicate<ErpConnector> interrupter) {
        StopTimer timer = new StopTimer();
        RequestWithTasks request = new RequestWithTasks();
        // The sender UUID is read again from license settings here rather than taken from ownUUID.
        request.setUuid(SettingsManager.getSettings(LicenseSettings.class).getUUID());
        request.setDestination(getErpUUID());
        request.setData(new PollResponseData().setTasks(tasks));
        try {
            Optional.ofNullable(statusListener).ifPresent(StatusListener::onOutgoing);
            // The submitted task sends the request, then about every 100 ms looks in resultList
            // for a result whose id matches a sent task, checking the interrupter after each
            // sleep. It removes and returns only the matched results.
            Future<List<TaskResult>> taskResult = CoreExecutor.getExecutor().submit(() -> {
                processOutgoingRequest(request);
                List<TaskResult> matched = Collections.emptyList();
                while (matched.isEmpty()) {
                    matched = resultList
                            .stream()
                            .filter(tr -> tasks.stream().anyMatch(task -> task.getTaskId() == tr.getTaskId()))
                            .collect(Collectors.toList());
                    ThreadUtils.sleep(100);
                    if (interrupter.test(this)) {
                        throw new CancellationException("Операция прервана");
                    }
                }
                resultList.removeIf(matched::contains);
                return matched;
            });
            // The wait is in milliseconds; for example, the 1-second unregister timeout becomes
            // 1000 ms. Running out of time throws TimeoutException, which the generic catch turns
            // into ERP_NOT_RESPOND.
            List<TaskResult> result = taskResult.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            logger.debug("Request complete on {}", timer.getElapsedTimeAsString());
            return result;
        } catch (HubServerException e) {
            throw e;
        } catch (ExecutionException e) {
            // A HubServerException thrown inside the task, for example by processOutgoingRequest,
            // is unwrapped and passed on unchanged; an interrupter cancellation becomes
            // ERP_NOT_RESPOND.
            Throwable cause = e.getCause();
            if (cause instanceof HubServerException) {
                throw (HubServerException) cause;
            } else if (cause instanceof CancellationException) {
                throw new HubServerException(HubResponseResult.ERP_NOT_RESPOND, cause);
            }
            throw new HubServerException(HubResponseResult.ERP_NOT_RESPOND, e.getMessage());
        } catch (Exception e) {
            throw new HubServerException(HubResponseResult.ERP_NOT_RESPOND, "Не получен ответ от учетной системы");
        } finally {
            // Socket status is refreshed after every attempt, whether it succeeded or failed.
            updateStatus();
        }
    }

    @Override
    public UUID getErpUUID() {
        return settings.getErpUUID();
    }

    /**
     * Persists the UUID, refreshes socket status, then sends the connect notification, which does
     * nothing when the value is null.
     */
    public void setErpUUID(UUID value) {
        settings.setErpUUID(value);
        if (client != null) {
            client.updateStatus();
        }
        if (server != null) {
            server.updateStatus();
        }
        sentOnConnectNotification();
    }

    public ConnectionType getConnectionType() {
        return settings.getConnectionType();
    }

    public void setConnectionType(ConnectionType value) {
        // Setting the same type again is ignored, so no reconnect happens. Otherwise the new type
        // is stored before deactivate and activate run, so activate builds the socket for the new
        // type.
        if (value == settings.getConnectionType()) {
            return;
        }
        settings.setConnectionType(value);
        if (this.isActive()) {
            deactivate(true);
            activate();
        }
    }

    /**
     * REMOTE creates and connects the client on demand. LOCAL needs the server to know a peer ERP
     * UUID, and fills in a missing destination from it. JSON errors become HubServerException.
     */
    private void processOutgoingRequest(Request<?> request) {
        try {
            SocketManager manager;
            ConnectionType connectionType = getConnectionType();
            if (connectionType == ConnectionType.REMOTE) {
                if (client == null || !client.isConnected()) {
                    if (client == null) {
                        client = new WebSocketClient(ownUUID, settings.getWebSocketURL(), m -> processMessage(client, m));
                    }
                    if (!client.isConnected()) {
                        client.connect(settings.getWebSocketUsername(), settings.getWebSocketPassword());
                    }
                }
                manager = client;
            } else {
                // The combined test reduces to server == null, so only a missing server is created
                // and started here; an existing server that is not connected is left as it is.
                if ((server == null || !server.isConnected()) && (server == null)) {
                    server = new WebSocketServer(mapper, settings.getWebSocketPort(), m -> processMessage(server, m));
                    if (!server.isConnected()) {
                        server.start();
                    }
                }
                if (server.getErpUUID() == null) {
                    throw new HubServerException("Отсутствует подключение к учетной системе 1C");
                }
                if (request.getDestination() == null) {
                    request.setDestination(server.getErpUUID());
                }
                manager = server;
            }
            manager.sendMessage(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(request));
        } catch (JsonProcessingException e) {
            throw new HubServerException(e.getMessage());
        }
    }

    private void processMessage(SocketManager manager, String msg) {
        logger.debug("Got a message:\n{}", msg);
        try {
            // Read first as a loose JSON-node request only to decide the message kind, then read
            // again into the specific type.
            RequestWithJsonNode request = mapper.readValue(msg, RequestWithJsonNode.class);
            if (request.isTaskResult()) {
                // Task results are tagged with the sender UUID, which dataToResponse uses for
                // registration, and only those whose getTaskTypeEnum() is null enter resultList.
                // They are not checked by validateRequest.
                RequestWithTasksResult requestWithTasksResult = mapper.readValue(msg, RequestWithTasksResult.class);
                resultList.addAll(
                        requestWithTasksResult
                                .getTaskResults()
                                .stream()
                                .peek(t -> t.setSourceUUID(request.getUUID()))
                                .filter(t -> t.getTaskTypeEnum() == null)
                                .collect(Collectors.toList())
                );
                return;
            }
            // A message with no tasks must pass validation and then starts a resend of documents
            // and products.
            if (!request.isTasks()) {
                validateRequest(request);
                resendDocuments();
                return;
            } else if (getErpUUID() != null) {
                validateRequest(request);
                RequestWithTasks requestWithTasks = mapper.readValue(msg, RequestWithTasks.class);
                Optional.ofNullable(statusListener).ifPresent(StatusListener::onIncoming);
                RequestWithTasksResult requestWithTasksResult = processIncomingRequest(requestWithTasks);
                manager.sendMessage(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(requestWithTasksResult));
                return;
            }
            logger.warn("Skip tasks because POS not connected to ERP");
        } catch (ErpConnectorException e) {
            // A validation failure gets an error reply built from the rejected request, while any
            // other failure is handed to the socket's processException.
            sendExceptionMessage(manager, e.getRequest(), e);
        } catch (Exception e) {
            manager.processException(e);
            logger.error("Can't reply on request. {} message is {}", e.getClass().getSimpleName(), e.getMessage());
        } finally {
            updateStatus();
        }
    }

    /**
     * For example, a message from the stored ERP UUID but addressed to another till fails the
     * first check; the thrown exception carries the request so the reply can be addressed.
     */
    private void validateRequest(RequestWithJsonNode request) {
        if (!ownUUID.equals(request.getDestination())) {
            throw new ErpConnectorException(request,
                    String.format("Wrong destination UUID %s. Must be %s", request.getDestination(), ownUUID)
            );
        }
        if (!getErpUUID().equals(request.getUUID())) {
            throw new ErpConnectorException(request,
                    String.format("This message not from my ERP UUID %s. Must be %s", request.getUUID(), getErpUUID())
            );
        }
    }

    /**
     * The reply goes back to the sender. Tasks whose type is not recognised are dropped before
     * processing and get no result entry in the reply.
     */
    private RequestWithTasksResult processIncomingRequest(RequestWithTasks request) {
        RequestWithTasksResult response = new RequestWithTasksResult()
                .setUuid(ownUUID)
                .setDestination(request.getUUID());

        // ignore unknown tasks
        final List<Task> tasks = request.getTasks()
                .stream()
                .filter(t -> t.getTypeEnum() != null)
                .collect(Collectors.toList());
        List<TaskResult> taskResults = TaskProcessorFactory.processTasks(TaskSource.ERP, tasks, taskEventListener);
        return response.setData(new PollRequestData(taskResults));
    }

    /**
     * For task requests, each task gets an error result carrying the exception message. Otherwise
     * an ExceptionHolder is sent. When the sender is unknown, the reply goes to the stored ERP
     * UUID.
     */
    private void sendExceptionMessage(SocketManager manager, Request<?> request, Exception exception) {
        try {
            if (request instanceof RequestWithTasks) {
                RequestWithTasks requestWithTasks = (RequestWithTasks) request;
                manager.sendMessage(
                        mapper.writerWithDefaultPrettyPrinter().writeValueAsString(new Request()
                                .setUuid(ownUUID)
                                .setDestination(Optional.ofNullable(request.getUUID()).orElse(getErpUUID()))
                                .setData(
                                        new PollRequestData(
                                                requestWithTasks
                                                        .getTasks()
                                                        .stream()
                                                        .map(task -> TaskResult.error(task, exception.getMessage()))
                                                        .collect(Collectors.toList())
                                        )
                                ))
                );
            } else {
                manager.sendMessage(
                        mapper.writerWithDefaultPrettyPrinter().writeValueAsString(new Request()
                                .setUuid(ownUUID)
                                .setDestination(Optional.ofNullable(request.getUUID()).orElse(getErpUUID()))
                                .setData(new ExceptionHolder(exception))
                        )
                );
            }
        } catch (Exception ex) {
            // Logs the exception being reported, not the one that stopped the send.
            logger.warn("Can't sent an exception message", exception);
        }
    }

    /**
     * A null request body gives null data in the Task; otherwise it is converted into a JSON tree
     * with the module mapper.
     */
    public JsonNode prepareData(BaseRequestData requestData) {
        return Optional.ofNullable(requestData)
                .map(data -> mapper.convertValue(data, JsonNode.class))
                .orElse(null);
    }

    /**
     * Replaces the default listener, which only logs at debug level; it is used from the next
     * incoming task message on.
     */
    public void setTaskEventListener(Consumer<TaskEvent> taskEventListener) {
        this.taskEventListener = taskEventListener;
    }

    /**
     * Stored for sockets created later by activate, and also pushed to any socket that exists now.
     */
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
        if (client != null) {
            client.setStatusListener(statusListener);
        }
        if (server != null) {
            server.setStatusListener(statusListener);
        }
    }

    /**
     * Called after every incoming message and every outgoing request so the listeners see the
     * current connection state.
     */
    private void updateStatus() {
        if (client != null) {
            client.updateStatus();
        }
        if (server != null) {
            server.updateStatus();
        }
    }
}
