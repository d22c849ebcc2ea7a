/*
 * Connects the cash register to the hub service (the "cabinet"). It registers and unregisters the
 * register, forwards lookups for products, customers, marking codes and minimum retail prices, and
 * pushes register state to the hub: cash info, shift counters, fiscal documents, products and
 * invoices. Every request goes through HubServerHelper.requestWrapper with the register's UUID, so
 * start() must run before any other method. The flags isActive and registrationDate are shared
 * state: onConnect sets them and onDisconnect clears them, and the background senders read both
 * before each batch. After each send, the markXAsProcessed methods set the sent flag on success,
 * or raise the try count on REQUEST_FAILURE.
 */
package ru.cynelin.start.server.hub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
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
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LiteShiftCounters;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.viki.lang.V;
import ru.cynelin.semver.Version;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.DisaggregatedData;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.domain.ProductData;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.cash_info.CashInfoRequest;
import ru.cynelin.start.server.hub.domain.cash_info.CashInfoRequestData;
import ru.cynelin.start.server.hub.domain.cash_info.HubAgent;
import ru.cynelin.start.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.start.server.hub.domain.cash_info.KKTInfo;
import ru.cynelin.start.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.start.server.hub.domain.cash_info.License;
import ru.cynelin.start.server.hub.domain.cash_info.Service;
import ru.cynelin.start.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.start.server.hub.domain.counters.CountersRequest;
import ru.cynelin.start.server.hub.domain.counters.ShiftStatus;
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
import ru.cynelin.start.server.hub.domain.documents.shifts.ShiftsRequest;
import ru.cynelin.start.server.hub.domain.edo.CISInfoRequest;
import ru.cynelin.start.server.hub.domain.edo.CISInfoResponse;
import ru.cynelin.start.server.hub.domain.edo.DisaggregationRequest;
import ru.cynelin.start.server.hub.domain.edo.DisaggregationResponse;
import ru.cynelin.start.server.hub.domain.edo.DisaggregationResponseData;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoRequest;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponse;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.start.server.hub.domain.mrp.MinRetailPriceRequest;
import ru.cynelin.start.server.hub.domain.mrp.MinRetailPriceResponse;
import ru.cynelin.start.server.hub.domain.mrp.MinRetailPriceResponseData;
import ru.cynelin.start.server.hub.domain.order.MakeOrderRequest;
import ru.cynelin.start.server.hub.domain.order.MakeOrderResponse;
import ru.cynelin.start.server.hub.domain.poll.PollRequest;
import ru.cynelin.start.server.hub.domain.poll.PollResponse;
import ru.cynelin.start.server.hub.domain.poll.PollResponseData;
import ru.cynelin.start.server.hub.domain.register.RegisterRequest;
import ru.cynelin.start.server.hub.domain.register.RegisterResponse;
import ru.cynelin.start.server.hub.domain.register_customer_card.RegisterCustomerCardRequest;
import ru.cynelin.start.server.hub.domain.register_edx.RegisterEdxRequest;
import ru.cynelin.start.server.hub.domain.register_edx.RegisterEdxRequestData;
import ru.cynelin.start.server.hub.domain.reload_products.ReloadProductsRequest;
import ru.cynelin.start.server.hub.domain.request_mrp_tables.RequestMRPTablesRequest;
import ru.cynelin.start.server.hub.domain.search_customer.SearchCustomerRequest;
import ru.cynelin.start.server.hub.domain.search_customer.SearchCustomerResponse;
import ru.cynelin.start.server.hub.domain.search_customer.SearchCustomerResponseData;
import ru.cynelin.start.server.hub.domain.search_product.SearchProductRequest;
import ru.cynelin.start.server.hub.domain.search_product.SearchProductResponse;
import ru.cynelin.start.server.hub.domain.search_product.SearchProductResponseData;
import ru.cynelin.start.server.hub.domain.unregister.UnregisterRequest;
import ru.cynelin.start.server.hub.domain.upload.UploadRequest;
import ru.cynelin.start.server.hub.domain.upload.UploadResponseData;
import ru.cynelin.start.server.hub.domain.who_am_i.WhoAmIRequest;
import ru.cynelin.start.server.hub.domain.who_am_i.WhoAmIResponse;
import ru.cynelin.start.server.hub.domain.who_am_i.WhoAmIResponseData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.start.server.update.UpdateProduct;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;
import ru.cynelin.utils.time.Now;

public class HubServerBridgeImpl implements HubServerBridge {
    private static final Logger log = LoggerFactory.getLogger(HubServerBridgeImpl.class);

    /**
     * Passed together with registrationDate whenever unsent documents or products are looked up or
     * reset. Each REQUEST_FAILURE result adds one to a record's try count, which these lookups
     * receive.
     */
    private static final int TRY_COUNT = 3;

    private final FiscalPrinter fp;
    private final CheckService checkService;
    private final StartCatalogService startCatalog;
    private final StartLoyalService loyalService;

    /**
     * Each kind of upload has its own executor instance, so products, invoices, counters, cash
     * info and documents are queued apart and a stuck send of one kind does not block the others.
     */
    private final ExecutorService productsExecutor = ExecutorUtils.singleThreadWithMostRecentQueue(HubServerBridgeImpl.class);
    private final ExecutorService invoiceExecutor = ExecutorUtils.singleThreadWithMostRecentQueue(HubServerBridgeImpl.class);
    private final ExecutorService countersExecutor = ExecutorUtils.singleThreadWithMostRecentQueue(HubServerBridgeImpl.class);
    private final ExecutorService cashInfoExecutor = ExecutorUtils.singleThreadWithMostRecentQueue(HubServerBridgeImpl.class);
    private final ExecutorService documentsExecutor = ExecutorUtils.singleThreadWithMostRecentQueue(HubServerBridgeImpl.class);

    /**
     * Created in start() with the UUID and two callbacks. Every hub request in this class goes
     * through it.
     */
    private HubServerHelper hubHelper;
    private String model;
    private String readableModel;
    private ServerSettings serverSettings;
    private UUID uuid;
    private EgaisSettings egaisSettings;
    private OfdSettings ofdSettings;
    /**
     * Created lazily by sendDocuments() and shut down by onDisconnect(). The isShutdown() check in
     * sendDocuments() makes the next connect build a fresh one.
     */
    private ScheduledExecutorService scheduledDocuments;

    private CashSettings cashSettings;

    /**
     * Last cash info payload that was actually sent. sendCashInfo compares a new payload with it
     * to skip unchanged resends. It is cleared on connect and disconnect, so the first send after
     * either one always goes out.
     */
    @Nullable
    private volatile CashInfoRequestData lastCashInfoData;

    /**
     * Raised by the helper's callback passed in start() and cleared only by resetNeedUpdate().
     * needUpdate() also requires a stored owner.
     */
    private volatile boolean needUpdate;
    /**
     * Read by every sender before it queues work and again inside the loops. Clearing it makes
     * running loops stop after their current batch.
     */
    private volatile boolean isActive;
    /**
     * Loaded from settings in start() when registered, and reset in onConnect(). Senders pass it
     * to the unsent-record queries.
     */
    private volatile LocalDateTime registrationDate; // момент регистрации кассы в кабинете
    private Version version;

    /**
     * No-op default, so the getter returns a usable consumer until a caller replaces it.
     */
    private Consumer<String> alertStatusConsumer = s -> {};

    /**
     * Only stores the services. Settings, identity and the hub helper are loaded later in start().
     */
    public HubServerBridgeImpl(CheckService checkService, FiscalPrinter fp, StartCatalogService startCatalog, StartLoyalService loyalService) {
        this.checkService = checkService;
        this.fp = fp;
        this.startCatalog = startCatalog;
        this.loyalService = loyalService;
    }

    /**
     * Reads identity and settings, builds the hub helper, restores the active state from the
     * persisted owner, and hooks the catalog up to sendInvoice. Then it runs the after-update
     * resend and the minimum retail price table request.
     */
    public void start() {
        LicenseSettings licenseSettings = SettingsManager.getSettings(LicenseSettings.class);

        uuid = licenseSettings.getUUID();
        model = DeviceInfo.getInfo().getVikiDevice().name();
        readableModel = DeviceInfo.getInfo().getModelName();
        version = StartProductInfo.getInstance().getVersion();
        serverSettings = SettingsManager.getSettings(ServerSettings.class);
        egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
        ofdSettings = SettingsManager.getSettings(OfdSettings.class);

        // The first callback lets the helper drop the registration with the same cleanup as
        // unregister. The second marks that an update is needed.
        hubHelper = new HubServerHelper(uuid, this::onDisconnect, () -> needUpdate = true);

        // The register counts as active only when an owner is stored in settings.
        isActive = isRegistered();
        if (isActive) {
            registrationDate = serverSettings.getRegistrationDate();
        }
        // The catalog will call sendInvoice, and a null document there falls back to sendProducts.
        startCatalog.setSendToKabinet(this::sendInvoice);
        resendWrongSentData();
    }

    /**
     * Runs only while active. On the first start after an update, documents and products are reset
     * through the services and then sent again. It also requests the minimum retail price tables
     * when that option is on and the local table is empty.
     */
    private void resendWrongSentData() {
        if (isActive() && StartSystemInfo.isFirstStartAfterUpdate()) {
            LocalDateTime registrationDate = serverSettings.getRegistrationDate();
            checkService.resetWrongSentDocuments(registrationDate, TRY_COUNT);
            startCatalog.resetWrongSentProducts(registrationDate, TRY_COUNT);

            // Queued after the resets so the senders pick up the records the resets returned to
            // the unsent set.
            sendDocumentsAndCounters();
            sendProducts();
        }

        if (isActive() && egaisSettings.isRequestMRP() && startCatalog.isMinRetailPriceEmpty()) {
            try {
                requestMRPTables();
            } catch (Exception e) {
                // Logged and swallowed so a failed table request does not abort start().
                log.error("Ошибка при запросе таблиц МРЦ для алкоголя на старте: '{}'", e.getMessage());
            }
        }
    }

    /**
     * Sends the PIN with the register's identity. On success, onConnect stores the owner the hub
     * returns, and that owner is also returned to the caller.
     */
    @Override
    public String register(String pin) throws HubServerException {
        RegisterResponse resp = hubHelper.requestWrapper(new RegisterRequest(uuid, model, readableModel, pin));
        String newOwner = resp.getData().getOwner();

        onConnect(newOwner);
        return newOwner;
    }

    /**
     * Stores the new owner and a fresh registration moment, marks the register active and pushes
     * everything through sendAll().
     */
    private void onConnect(String newOwner) {
        // StringUtils.equals accepts nulls, so with no stored old owner any non-null new owner
        // counts as a change, and kabinet products are deleted.
        if (!StringUtils.equals(newOwner, serverSettings.getOldOwner())) {
            // если владелец отличается от прежнего, удаляем товары кабинета
            startCatalog.deleteAllKabinetProducts();
        }

        serverSettings.setOwner(newOwner);
        LocalDateTime now = Now.localDateTime();
        serverSettings.setRegistrationDate(now);
        registrationDate = now;
        isActive = true;
        // Cleared before sendAll() so cash info is sent even if it matches what was sent under an
        // earlier owner.
        lastCashInfoData = null;

        sendAll();
    }

    /**
     * Clears isActive before the request so the background loops stop taking new batches while the
     * call runs. Only a successful response leads to onDisconnect(). A HubServerException restores
     * the active flag and is rethrown.
     */
    @Override
    public void unregister() throws HubServerException {
        try {
            isActive = false;
            hubHelper.requestWrapper(new UnregisterRequest(uuid));
            onDisconnect();
        } catch (HubServerException e) {
            isActive = true;
            throw e;
        }
    }

    /**
     * Shared by unregister() and the helper's disconnect callback. It moves the owner to oldOwner,
     * which onConnect compares against, clears the owner and registration date, and stops the
     * scheduled document resend.
     */
    private void onDisconnect() {
        serverSettings.setOldOwner(serverSettings.getOwner());
        serverSettings.setOwner(null);
        serverSettings.setRegistrationDate(null);

        isActive = false;
        lastCashInfoData = null;
        // shutdown() lets a run already in progress finish but stops further five-minute runs.
        if (scheduledDocuments != null && !scheduledDocuments.isShutdown()) {
            scheduledDocuments.shutdown();
        }

        startCatalog.deleteAllImages();
        startCatalog.deleteAllKabinetDiscounts();
    }

    /**
     * Uses the services host and port from settings, joined as host:port, and sends model and
     * version with the UUID.
     */
    @Override
    public UploadResponseData requestUploadData() throws BaseServerException {
        return hubHelper.getRequestForObject(serverSettings.getServicesHost()
                + ':' + serverSettings.getServicesPort(),
                new UploadRequest(uuid, model, version));
    }

    /**
     * Order matters: the hub must first give a log id and upload URL, then the log is saved
     * locally, and only then uploaded. logId, logPath and message report each step to the caller,
     * and interrupt is passed to both saving and uploading.
     */
    @Override
    public String publishLog(Consumer<String> logId, Consumer<Path> logPath, Consumer<String> message, Predicate<Void> interrupt) throws BaseServerException {
        UploadResponseData info = hubHelper.getRequestForObject(serverSettings.getServicesHost()
                + ':' + serverSettings.getServicesPort(),
                new UploadRequest(uuid, model, version));
        String id = info.getId();
        // Without both the id and the URL nothing can be uploaded, so the method fails before
        // saving any log.
        if (id == null || info.getUrl() == null) {
            throw new BaseServerException("Не получен идентификатор лога");
        }
        try {
            logId.accept(id);
            Path log = StartSystemInfo.saveLog(message, interrupt);
            logPath.accept(log);
            message.accept(V.L("Log.PublishToServer"));
            LogPublisher.publish(log, info.getUrl(), info.getHeaders(), info.getParameters(), interrupt);
            message.accept(V.L("Log.SaveDebugLog.Remote.Info", id, ""));
            return id;
        } catch (CancellationException|HubServerException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseServerException(e.getMessage(), e);
        }
    }

    /**
     * Returns the data part of the hub's answer as is.
     */
    @Override
    public KktRegisterInfoResponseData kktRegisterInfo() throws HubServerException {
        return hubHelper.requestWrapper(new KktRegisterInfoRequest(uuid)).getData();
    }

    /**
     * Sends the results of earlier tasks and returns the new tasks. A missing data part or task
     * list gives an empty list, never null.
     */
    @Override
    public List<Task> poll(List<TaskResult> taskResults) throws HubServerException {
        PollResponseData response = hubHelper.requestWrapper(new PollRequest(uuid, taskResults)).getData();

        return response != null && response.getTasks() != null ? response.getTasks() : Collections.emptyList();
    }

    /**
     * A blank or null barcode returns an empty list without contacting the hub. A missing answer
     * also gives an empty list.
     */
    @Override
    public List<ProductMeta> searchProduct(String barcode) throws HubServerException {
        if (StringUtils.isBlank(barcode)) return Collections.emptyList();

        SearchProductResponseData response = hubHelper.requestWrapper(new SearchProductRequest(uuid, barcode)).getData();

        return response != null && response.getProducts() != null ? response.getProducts() : Collections.emptyList();
    }

    /**
     * Returns null unless the type is excise and has an alcohol type code and a strength is given.
     * The local minimum retail price table is tried first, and the hub only when the table has no
     * price. A hub price is divided by 100 and rounded HALF_UP to two places, for example 12345
     * becomes 123.45. A zero or missing hub price gives null.
     */
    @Override
    public BigDecimal getMinRetailPrice(ProductSpiritsAlcoholTypeEntity vCode, Double alcoholContent, double alcoholVolume) throws HubServerException {
        if (vCode == null || alcoholContent == null || StringUtils.isBlank(vCode.getAlcTypeCode()) || !vCode.isExcise()) {
            return null;
        }
        // Only champagne or drinks stronger than 28 go on to a lookup. For example, 40 is looked
        // up, while 15 that is not champagne returns null.
        if (vCode.isChampagne() || alcoholContent > 28) {
            BigDecimal price = startCatalog.getMinRetailPrice(vCode, alcoholContent, alcoholVolume);

            // orElseGet calls the hub lazily, so no request is made when the local table already
            // has a price.
            return Optional.ofNullable(price).orElseGet(() -> {
                MinRetailPriceResponseData response = hubHelper.requestWrapper(new MinRetailPriceRequest(uuid, vCode, alcoholContent, alcoholVolume)).getData();

                return response != null && response.getPrice() != null && response.getPrice() != 0
                        ? BigDecimal.valueOf(response.getPrice()).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                        : null;
            });
        } else {
            return null;
        }
    }

    /**
     * An empty list returns at once without a request. A missing answer gives an empty list.
     */
    @Override
    public List<DisaggregatedData> disaggregation(List<String> barcodes) throws HubServerException {
        if (barcodes.isEmpty()) return Collections.emptyList();

        DisaggregationResponseData response = hubHelper.requestWrapper(new DisaggregationRequest(uuid, barcodes)).getData();

        return response != null && response.getData() != null ? response.getData() : Collections.emptyList();
    }

    /**
     * Same rules as disaggregation(): no request for an empty collection, and an empty list
     * instead of null.
     */
    @Override
    public List<CISInfo> cisInfo(Collection<String> barcodes) throws HubServerException {
        if (barcodes.isEmpty()) return Collections.emptyList();

        List<CISInfo> response = hubHelper.requestWrapper(new CISInfoRequest(uuid, barcodes)).getData();

        return response != null ? response : Collections.emptyList();
    }

    /**
     * Works depth first. Each code's info is followed by the info of the codes packed inside it,
     * found by recursive calls. A box A holding B and C therefore yields A, B, C, then anything
     * inside B or C. The recursion ends when a level has no children, because cisInfo() of an
     * empty list returns empty. Progress is reported only at 0 and 100 by the top call, and nested
     * calls get a no-op consumer.
     */
    @Override
    public List<CISInfo> cisDisaggregation(String inn, List<String> barcodes, Consumer<Double> progress) throws HubServerException {
        progress.accept(0.0);
        List<CISInfo> result = new ArrayList<>();
        // The hub answers for the register's own organization, so inn is not sent. Each code is
        // followed by the codes packed inside it, asked level by level.
        Map<String, List<String>> children = disaggregation(barcodes).stream()
                .filter(d -> d.getId() != null && d.getResult() != null)
                .collect(Collectors.toMap(DisaggregatedData::getId, DisaggregatedData::getResult, (a, b) -> a));
        // Output follows the order of the hub's cisInfo answer, not the order of the barcodes
        // passed in. A duplicate id in the disaggregation answer keeps the first child list.
        for (CISInfo info : cisInfo(barcodes)) {
            result.add(info);
            result.addAll(cisDisaggregation(inn, children.getOrDefault(info.getCis(), Collections.emptyList()), d -> {}));
        }
        progress.accept(100.0);
        return result;
    }

    @Override
    public void registerEdx(RegisterEdxRequestData requestData) throws HubServerException {
        hubHelper.requestWrapper(new RegisterEdxRequest(uuid, requestData));
    }

    @Override
    public CustomerMeta searchCustomer(String phone, String email, String card) throws HubServerException {
        SearchCustomerResponseData response = hubHelper.requestWrapper(new SearchCustomerRequest(uuid, phone, email, card)).getData();

        return response != null ? response.getCustomer() : null;
    }

    @Override
    public CustomerMeta registerCustomerCard(String phone, String card) throws HubServerException {
        SearchCustomerResponseData response = hubHelper.requestWrapper(new RegisterCustomerCardRequest(uuid, phone, card)).getData();

        return response != null ? response.getCustomer() : null;
    }

    @Override
    public boolean makeOrder(String phone, String promoCode, String tag) {
        MakeOrderResponse response = hubHelper.requestWrapper(new MakeOrderRequest(uuid, model, phone, tag, promoCode, serverSettings.getOwner(), cashSettings.getShopINN(), cashSettings.getShopOrganization()));

        return response != null && response.getResult() == HubResponseResult.OK;
    }

    @Override
    public String askWhoAmI() {
        WhoAmIResponseData responseData = hubHelper.requestWrapper(new WhoAmIRequest(uuid, model, readableModel)).getData();

        String newOwner = responseData.getOwner();

        if (newOwner != null) {
            onConnect(newOwner);
        }

        return newOwner;
    }

    @Override
    public void sendCashInfo() {
        // Sends only when the data differs from the last sent payload.
        sendCashInfo(false);
    }

    @Override
    public void sendCashInfo(boolean alwaysSend) {
        if (!isActive()) {
            return;
        }

        if (!fp.isConnected()) {
            log.warn("Unable to prepare send cash info: {}", fp.getErrorState());
            return;
        }

        cashInfoExecutor.submit(() -> {
            try {
                // Read once so every field below comes from the same printer snapshot.
                FiscalPrinterInfo info = fp.getInfo();
                LocalDate expirationDate = info.getExpirationDate();

                CashInfoRequestData data = new CashInfoRequestData()
                        .setVersion(UpdateProduct.getStartProduct(), StartProductInfo.getInstance().getVersion().toComparableString())
                        .setShopInfo(new ShopInfo()
                                .setShopName(cashSettings.getShopName())
                                .setAddress(cashSettings.getShopAddress())
                                .setInn(cashSettings.getShopINN())
                                .setKpp(cashSettings.getShopKPP())
                                .setLegalName(cashSettings.getShopOrganization())
                                .setRealAddress(cashSettings.getPaymentPlace()))
                        .setJacartaExpireDate(egaisSettings.getUtmTokenCertificateExpiredOn())
                        .setKktExpireDate(expirationDate == null ? null : LocalDateTime.of(expirationDate, LocalTime.MIDNIGHT))
                        .setLocalTime(Now.zonedDateTime())
                        .setUtmClientRegId(egaisSettings.getOwnerId());

                data.setIsFN(info.useFN())
                        .setKktInfo(new KKTInfo()
                                .setFnRegistered(info.isFNRegistered())
                                .setKktRegistered(info.isFiscalMode())
                                .setKktFactoryNumber(info.getFactoryNumber())
                                .setKktRegistryName(info.getReadableFiscalModelName())
                                .setFnNumber(info.getFnNumber())
                                .setFnRegistryName(info.getFiscalModel().getFnRegistryName())
                                .setFnFullness(info.useFN() ? (fp.isFnAlmostFull() ? "более " : "менее ") + "90%" : null)
                                .setDaysBeforeExpire(expirationDate != null ? ChronoUnit.DAYS.between(Now.localDate(), expirationDate) - 1 : null)
                                .setFfdVersion(Optional.ofNullable(info.getFfdVersion()).filter(ffd -> ffd != FFDVersion.NON_FFD).map(FFDVersion::getVersion).orElse(null))
                                .setLicense(new License(info.getLicenses().values().stream()
                                        .filter(LicenseInfo::isActivated)
                                        .map(activeLicense -> new Service(activeLicense.getCode(), activeLicense.getExpireDate()))
                                        .collect(Collectors.toList()))));

                // Registration details are sent only in fiscal mode. The FN-specific fields inside
                // them are filled only when the register uses an FN.
                if (info.isFiscalMode()) {
                    Set<WorkMode> workModes = info.getWorkModes();
                    KKTRegistrationInfo kktRegistrationInfo = new KKTRegistrationInfo()
                            .setRegistryNumber(info.getRegNum());

                    if (info.useFN()) {
                        kktRegistrationInfo.setAutonomic(workModes.contains(WorkMode.AUTONOMIC))
                                .setAutonomicInn(workModes.contains(WorkMode.AUTONOMIC) ? null : ofdSettings.getOfdProvider().getInn())
                                .setOfdProvider(ofdSettings.getOfdProvider())
                                .setSenderEmail(ofdSettings.getSenderEmail())
                                .setTaxModes(info.getTaxModes())
                                .setWorkMode(HubWorkMode.fromWorkModes(workModes))
                                .setAgents(HubAgent.fromWorkModes(workModes));
                    }
                    data.setKktRegistrationInfo(kktRegistrationInfo);
                }

                // alwaysSend skips the comparison with the previous payload. lastCashInfoData is
                // updated only after the request returns, so a failed send is not recorded and is
                // sent again next time.
                if (alwaysSend || !data.equals(lastCashInfoData)) {
                    hubHelper.requestWrapper(new CashInfoRequest(uuid, data));
                    lastCashInfoData = data;
                }
            } catch (Exception e) {
                // Any failure, from the printer or the hub, is only logged, and the task ends.
                log.error("Cash info sending error", e);
            }
        });
    }

    @Override
    public void sendInvoice(ExpirableDocument document, Consumer<HubSendingDocument> onSent) {
        if (document == null) {
            sendProducts();
            return;
        }

        if (!isActive()) return;

        invoiceExecutor.submit(() -> {
            try {
                boolean repeat;
                do {
                    repeat = false;
                    if (isActive()) {
                        // Rebuilt on every pass, so a retry sends the document's current contents.
                        InvoiceRequestData requestData = new InvoiceRequestData(document);
                        // An empty invoice sends nothing, and onSent is not called.
                        if (requestData.isEmpty()) {
                            break;
                        }

                        // при ошибке отправки повторяем попытку через 30 секунд
                        repeat = !sendInvoiceInner(requestData);
                        if (repeat) {
                            ThreadUtils.sleep(Duration.ofSeconds(30));
                        } else if (document instanceof HubSendingDocument) {
                            HubSendingDocument hubSendingDocument = (HubSendingDocument) document;
                            hubSendingDocument.setHubSent(true);
                            Optional.ofNullable(onSent).ifPresent(event -> event.accept(hubSendingDocument));
                        }
                    }
                } while (repeat);
            } catch (Exception e) {
                log.error("Error on sending invoice", e);
            }
        });
    }

    @Override
    public void sendProducts() {
        if (!isActive()) return;

        productsExecutor.submit(() -> {
            try {
                boolean repeat;
                do {
                    repeat = false;
                    if (isActive()) {
                        ProductsRequestData requestData = new ProductsRequestData(
                                startCatalog.getUnsentEgaisProducts(registrationDate, TRY_COUNT));
                        // если пакет обработан сервером, отправляем следующий
                        repeat = !requestData.isEmpty() && sendProductsInner(requestData);
                    }
                } while (repeat);
            } catch (Exception e) {
                log.error("Error on sending products", e);
            }
        });
    }

    /**
     * Returns true when the hub answered, even if the answer is not successful, and false when the
     * request threw. Both paths pass the result on so the products are marked or have their try
     * count raised.
     */
    private boolean sendProductsInner(ProductsRequestData products) {
        try {
            ProductsResponse response = hubHelper.requestWrapper(new ProductsRequest(uuid, products));
            markProductsAsProcessed(products.getProducts(), response.getResult());
            return true;
        } catch (HubServerException e) {
            log.error("Error on send products", e);
            // The exception carries the hub result, so a REQUEST_FAILURE still raises the try
            // count.
            markProductsAsProcessed(products.getProducts(), e.getResult());
            return false;
        }
    }

    /**
     * Same contract as sendProductsInner, applied to the products listed in the invoice positions.
     */
    private boolean sendInvoiceInner(InvoiceRequestData invoiceRequestData) {
        try {
            HubBaseResponse response = hubHelper.requestWrapper(new InvoiceRequest(uuid, invoiceRequestData));
            markInvoiceAsProcessed(invoiceRequestData, response.getResult());
            return true;
        } catch (HubServerException e) {
            log.error("Error on send invoice", e);
            markInvoiceAsProcessed(invoiceRequestData, e.getResult());
            return false;
        }
    }

    @Override
    public void sendDocumentsAndCounters() {
        if (!isActive()) return;

        sendDocuments();
        sendCounters();
    }

    /**
     * Skipped when the printer is disconnected. It sends shift totals net of returns, for example
     * cash purchases 1000 and cash returns 200 give 800, along with the end-of-shift cash sum, the
     * count of documents not yet sent to the OFD, and the shift state.
     */
    private void sendCounters() {
        if (!fp.isConnected()) {
            return;
        }

        countersExecutor.submit(() -> {
            try {
                LiteShiftCounters counters = fp.getLiteShiftCounters();
                hubHelper.requestWrapper(new CountersRequest(uuid,
                        counters.getSumCashPurchase() - counters.getSumCashReturn(),
                        counters.getSumCashlessPurchase() - counters.getSumCashlessReturn(),
                        counters.getSumCashEnd(),
                        counters.getUnsentOfdDocumentsCount(),
                        ShiftStatus.ofBoolean(counters.isShiftOpen())));
            } catch (FiscalPrinterException e) {
                // Printer and hub errors are logged separately, and nothing is retried until the
                // next call.
                log.error("Unable to get counters to send", e);
            } catch (HubServerException e) {
                log.error("Unable to send counters {}", e.getResult(), e);
            }
        });
    }

    private void sendDocuments() {
        //Установить менеджер ScheduledExecutorService, если он не был установлен до этого.
        //Нужно при первом подключении к кабинету, а так же при последущем подключении после любого отключения.
        if (scheduledDocuments == null || scheduledDocuments.isShutdown()) {
            scheduledDocuments = Executors.newSingleThreadScheduledExecutor();
            // The first scheduled run comes five minutes after creation and then every five
            // minutes. Each run only queues work on documentsExecutor.
            scheduledDocuments.scheduleAtFixedRate(this::trySendDocuments, 5, 5, TimeUnit.MINUTES);
        }
        // Sends at once as well, without waiting for the first scheduled run.
        trySendDocuments();
    }

    /**
     * Keeps sending batches of unsent documents on documentsExecutor while each batch gets a hub
     * response. It stops on an empty batch, a failed request, or loss of the active state.
     */
    private void trySendDocuments() {
        documentsExecutor.submit(() -> {
            try {
                boolean repeat;
                do {
                    repeat = false;
                    if (isActive()) {
                        List<? extends DocumentEntity> documents = checkService.getUnsentDocuments(registrationDate, TRY_COUNT);
                        // если пакет обработан сервером, отправляем следующий
                        repeat = !documents.isEmpty() && sendDocumentsInner(documents);
                    }
                } while (repeat);
            } catch (Exception e) {
                log.error("Error on sending documents", e);
            }
        });
    }

    /**
     * The type of the first document decides which request the whole batch goes in, and the raw
     * List casts depend on the batch holding one kind. It returns true when the hub answered and
     * false when a HubServerException was thrown.
     */
    private boolean sendDocumentsInner(List<? extends DocumentEntity> docs) {
        boolean result = false;
        try {
            DocumentResponse response;
            DocumentEntity document = docs.get(0); //Пакет документов всегда состоит из одинакового вида документов
            if (document instanceof MoneyEntity) {
                response = hubHelper.requestWrapper(new MoneyRequest(uuid, (List) docs));
            } else if (document instanceof ReportShiftEntity) {
                response = hubHelper.requestWrapper(new ShiftsRequest(uuid, (List) docs));
            } else if (document instanceof PurchaseEntity) {
                // Printer info is read once per batch and copied into every purchase with the FNS
                // checking site from OFD settings.
                FiscalPrinterInfo info = fp.getInfo();

                // Each purchase is paired with its loyalty transaction from the loyalty service.
                List<PurchaseHolder> purchases = docs.stream().map(d -> (PurchaseEntity) d).map(purchase -> new PurchaseHolder(purchase, loyalService.getLoyTransactionEntity(purchase))
                        .setRegistryNumber(info.getRegNum())
                        .setNumberFn(info.getFnNumber())
                        .setCheckingSite(ofdSettings.getFnsURL())).collect(Collectors.toList());
                // The flag tells the hub whether the printer's TRANSFER_MARKCODE_444D option is
                // activated.
                response = hubHelper.requestWrapper(new PurchasesRequest(uuid, purchases, fp.isOptionInfoActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D)));
            } else if (document instanceof RegistrationEntity) {
                response = hubHelper.requestWrapper(new RegistrationRequest(uuid, (RegistrationEntity) document));
                // для регистрации отправляется и отмечается только первый документ пакета
                markDocumentsAsProcessed(Collections.singletonList(document), response.getResult());
                return true;
            } else {
                // An unknown type is turned into a REQUEST_FAILURE, so the catch below raises the
                // try count of every document in the batch and the loop stops.
                log.error("Unsupported document type: {}", document.getClass());
                throw new HubServerException(HubResponseResult.REQUEST_FAILURE);
            }

            markDocumentsAsProcessed(docs, response.getResult());
            result = true;
        } catch (HubServerException e) {
            log.error("Error on send documents", e);
            markDocumentsAsProcessed(docs, e.getResult());
        }

        return result;
    }

    /**
     * A successful result sets the sent flag. REQUEST_FAILURE adds one to the try count. Any other
     * result leaves the documents unchanged. Each changed document is saved on its own through the
     * check service.
     */
    private void markDocumentsAsProcessed(List<? extends DocumentEntity> items, HubResponseResult result) {
        items.forEach(document -> {
            if (result.isSuccessful()) {
                document.setHubSent(true);
                checkService.saveDocument(document);
            } else if (result == HubResponseResult.REQUEST_FAILURE) {
                document.setHubTryCount(document.getHubTryCount() + 1);
                checkService.saveDocument(document);
            }
        });
    }

    /**
     * Products are identified by their meta item, and the same success and REQUEST_FAILURE rules
     * as for documents apply in one catalog call.
     */
    private void markProductsAsProcessed(List<ProductData> products, HubResponseResult result) {
        List<String> productItems = products.stream().map(p -> p.getMeta().getItem()).collect(Collectors.toList());
        if (result.isSuccessful()) {
            startCatalog.markProductsAsSent(productItems);
        } else if (result == HubResponseResult.REQUEST_FAILURE) {
            startCatalog.incProductsHubTryCount(productItems);
        }
    }

    /**
     * Collects the item of each invoice position's product, so a sent invoice marks those catalog
     * products as sent.
     */
    private void markInvoiceAsProcessed(InvoiceRequestData invoice, HubResponseResult result) {
        List<String> productItems = invoice.getPositions().stream().map(p -> p.getProduct().getMeta().getItem()).collect(Collectors.toList());
        if (result.isSuccessful()) {
            startCatalog.markProductsAsSent(productItems);
        } else if (result == HubResponseResult.REQUEST_FAILURE) {
            startCatalog.incProductsHubTryCount(productItems);
        }
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public boolean needUpdate() {
        return isRegistered() && needUpdate;
    }

    @Override
    public void resetNeedUpdate() {
        needUpdate = false;
    }

    @Override
    public boolean isRegistered() {
        return serverSettings.getOwner() != null;
    }

    @Override
    public void sendAll() {
        sendCashInfo();
        sendDocumentsAndCounters();
        sendProducts();
    }

    @Override
    public Duration getOfflineInterval() {
        return serverSettings.getHubOfflineInterval();
    }

    @Override
    public Duration getOnlineInterval() {
        return serverSettings.getHubOnlineInterval();
    }

    @Override
    public Consumer<String> getAlertStatusConsumer() {
        return alertStatusConsumer;
    }

    @Override
    public void setAlertStatusConsumer(Consumer<String> alertStatusConsumer) {
        this.alertStatusConsumer = alertStatusConsumer;
    }

    @Override
    public void reloadProducts() {
        hubHelper.requestWrapper(new ReloadProductsRequest(uuid));
    }

    @Override
    public void requestMRPTables() {
        hubHelper.requestWrapper(new RequestMRPTablesRequest(uuid));
    }
}
