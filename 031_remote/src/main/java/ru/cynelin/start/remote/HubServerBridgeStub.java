/*
 * Stands in for the hub server: HubServerBridge calls are answered from in-memory values that
 * another process sets over RMI through the RemoteHubServerBridge setters, once start() has
 * published the object. start() must run first, because it loads the ServerSettings, CashSettings
 * and LicenseSettings that register, isRegistered, poll and saveOrder read. Registration state is
 * the owner stored in ServerSettings, and isActive, sendProducts and sendInvoice act only while it
 * is set. Setters such as setPollResponse, setOrdersListResult and setMinRetailPriceResult feed
 * later poll, order-search and price calls, and saveOrder keeps the last order for
 * getLastSentOrder. throwException arms an exception that kktRegisterInfo, saveOrder and the order
 * searches throw until resetException.
 */
package ru.cynelin.start.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.viki.core.NetworkDaemonManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.network.HubInvocationDaemon;
import ru.vallera.viki.touch.daemons.network.core.AbstractJobDaemon;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.remote.hub.ManualHubServerException;
import ru.cynelin.start.remote.hub.RemoteHubServerBridge;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseData;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseHolder;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.start.server.hub.domain.mrp.MinRetailPriceRequestData;
import ru.cynelin.start.server.hub.domain.poll.PollRequest;
import ru.cynelin.start.server.hub.domain.poll.PollResponseData;
import ru.cynelin.start.server.hub.domain.register.RegisterResponseData;
import ru.cynelin.start.server.hub.domain.register_edx.RegisterEdxRequestData;
import ru.cynelin.start.server.hub.domain.upload.FilesResponseData;
import ru.cynelin.start.server.hub.domain.upload.UploadResponseData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.utils.RMIUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

/**
 * Stub of {@link HubServerBridge}, controlled over RMI as {@link RemoteHubServerBridge}.
 */
public class HubServerBridgeStub implements HubServerBridge, RemoteHubServerBridge {

    private static final Logger logBridge = LoggerFactory.getLogger(HubServerBridgeStub.class);

    /**
     * Fixed owner that register stores and returns, and that askWhoAmI reports.
     */
    private static final String OWNER = "test@shop.example";

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Canned minimum retail prices; getMinRetailPrice builds a fresh key from its arguments, so a
     * hit needs that key to compare equal to the one stored by setMinRetailPriceResult.
     */
    private final Map<MinRetailPriceRequestData, BigDecimal> minRetailPriceRequestData = new HashMap<>();

    private final StartCatalogService startCatalog;

    /**
     * One-shot raw JSON for the next poll; poll takes it with getAndSet(null), so each value set
     * yields its tasks only once.
     */
    private final AtomicReference<String> rawPollResponse = new AtomicReference<>();

    private final StartLoyalService loyalService;

    private final FiscalPrinter fp;

    /**
     * Loaded in start(); null until then, so registration checks need start() first.
     */
    private ServerSettings serverSettings;

    /**
     * Exception thrown by the stub until it is reset
     */
    @Nullable
    private ManualHubServerException manualException;

    /**
     * Returned unchanged by kktRegisterInfo; null until setKktRegisterInfoData is called.
     */
    private KktRegisterInfoResponseData kktRegisterInfoData;

    /**
     * Set remotely by setNeedUpdate and cleared by resetNeedUpdate.
     */
    private boolean needUpdate;

    /**
     * Returned unchanged by searchProduct whatever barcode is asked; empty until set.
     */
    private List<ProductMeta> productSearchResult = Collections.emptyList();

    /**
     * Shared answer for both searchCustomer and registerCustomerCard, whatever their arguments.
     */
    private CustomerMeta customerSearchResult;

    /**
     * Defaults to true, so makeOrder succeeds until setOrderResult(false).
     */
    private boolean isSuccessfulOrderResult = true;

    private LicenseSettings licenseSettings;

    /**
     * Filled by setOrdersListResult; searchOrderByString and searchOrderByDates return this same
     * list object, and searchOrderByBarcode filters it.
     */
    private final List<PurchaseEntity> nextOrderResponse = new ArrayList<>();

    private CashSettings cashSettings;

    /**
     * Holds only the order from the latest saveOrder call; read and optionally cleared by
     * getLastSentOrder.
     */
    private final AtomicReference<PurchaseData> lastSentOrder = new AtomicReference<>();

    /**
     * Set by interruptLog and read by the cancel predicate that publishLog passes to saveLog.
     */
    private final AtomicBoolean logInterrupt = new AtomicBoolean();

    /**
     * True only while publishLog is running; the finally block resets it even when saving fails.
     */
    private final AtomicBoolean logInProgress = new AtomicBoolean();

    /**
     * Extra status receiver that publishLog chains after its per-call consumer.
     */
    private BiConsumer<StatusItem, String[]> logStatus;

    /**
     * Stores collaborators only; settings are read later, in start().
     */
    public HubServerBridgeStub(StartCatalogService catalogService, FiscalPrinter fp, StartLoyalService loyalService){
        this.startCatalog = catalogService;
        this.fp = fp;
        this.loyalService = loyalService;
    }

    /**
     * Any exception here is logged rather than rethrown, so a failed start leaves the stub
     * unpublished and possibly with unloaded settings.
     */
    public void start() {
        try {
            licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
            cashSettings = SettingsManager.getSettings(CashSettings.class);
            serverSettings = SettingsManager.getSettings(ServerSettings.class);
            // Both catalog send paths go to sendInvoice, so documents meant for either target are
            // handled the same way.
            startCatalog.setSendToKabinet(this::sendInvoice);
            startCatalog.setSendToErp(this::sendInvoice);

            int remotePort = SettingsManager.getSettings(TestSettings.class).getHubBridgeRemotePort();
            RMIUtils.publishRMI(this, "RemoteHubServerBridge", remotePort);
            logBridge.info("RemoteHubServerBridge init ok on port {}", remotePort);
        } catch (Exception e){
            logBridge.error("RemoteHubServerBridge init error. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    @Override
    public String register(String pin) throws HubServerException {
        try {
            serverSettings.setOwner(OWNER);
            serverSettings.setRegistrationDate(Now.localDateTime());
            RegisterResponseData data = new RegisterResponseData().setOwner(OWNER);
            return DefaultServerMapper.getInstance().createAnyData(mapper.writeValueAsString(data), RegisterResponseData.class).getOwner();
        } catch (IOException e) {
            throw new HubServerException(HubResponseResult.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void unregister() throws HubServerException {
        // Keeps the previous owner as the old owner before clearing, after which isRegistered
        // returns false.
        serverSettings.setOldOwner(serverSettings.getOwner());
        serverSettings.setOwner(null);
        serverSettings.setRegistrationDate(null);
    }

    @Override
    public KktRegisterInfoResponseData kktRegisterInfo() throws HubServerException {
        // An armed manual exception replaces the normal answer until resetException.
        if (manualException != null) {
            throw manualException;
        }
        return kktRegisterInfoData;
    }

    @Override
    public List<Task> poll(List<TaskResult> taskResults) throws HubServerException {
        List<Task> tasks = Collections.emptyList();
        UUID uuid = licenseSettings.getUUID();

        // Taking the value here means it is consumed even if parsing below fails.
        String pollResponse = rawPollResponse.getAndSet(null);
        // Nothing to report and nothing queued: returns the empty list without logging.
        if (taskResults.isEmpty() && pollResponse == null) {
            return tasks;
        }

        StopTimer timer = new StopTimer();
        // Fallback request text if serialization of the real PollRequest fails; that exception is
        // swallowed, since the text only goes to the debug log.
        String rawRequest = String.format("{\"uuid\":\"%s\",\"data\":{}}", uuid);
        String rawResponse = "{\"result\":\"OK\"}";
        try {
            rawRequest = DefaultServerMapper.getInstance().getMapper().writerWithDefaultPrettyPrinter()
                    .writeValueAsString(new PollRequest(uuid, taskResults));
        } catch (JsonProcessingException e) {}
        if (pollResponse != null) {
            // Example: a queued response with a tasks array is parsed into PollResponseData, and
            // its tasks are written back into the logged body; a parse error becomes
            // REQUEST_FAILURE.
            try {
                tasks = DefaultServerMapper.getInstance().createAnyData(pollResponse, PollResponseData.class).getTasks();
                rawResponse = String.format("{\"data\":{\"tasks\":%s},\"result\":\"OK\"}",
                        DefaultServerMapper.getInstance().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(tasks));
            } catch (IOException e) {
                logBridge.error("", e);
                throw new HubServerException(HubResponseResult.REQUEST_FAILURE, e.getMessage());
            }
        }
        logBridge.debug("Request PollRequest (RMI Stub) '{}' processed in {}: http status = 200, body = '{}'",
                rawRequest, timer.getElapsedTimeAsString(), rawResponse);
        return tasks;
    }

    @Override
    public UploadResponseData requestUploadData() throws BaseServerException {
        return null;
    }

    @Override
    public boolean logInProgress(){
        return logInProgress.get();
    }

    @Override
    public void interruptLog() {
        logInterrupt.set(true);
    }

    @Override
    public void setLogStatusConsumer(BiConsumer<StatusItem, String[]> logStatus) {
        this.logStatus = logStatus;
    }

    @Override
    public String publishLog(Consumer<String> logURL, BiConsumer<StatusItem, String[]> statusMessage)
            throws BaseServerException {
        // andThen rejects a null argument, so setLogStatusConsumer must have supplied a consumer
        // before publishLog is called.
        BiConsumer<StatusItem, String[]> message = statusMessage.andThen(logStatus);
        logInProgress.set(true);
        try {
            // Each progress text is reported as LOG_SAVING with an empty first argument; saving
            // stops when logInterrupt becomes true, and only the saved file's name is returned.
            return StartSystemInfo.saveLog(s -> message.accept(InfoStatusItem.LOG_SAVING, new String[]{"", s}),
                    x -> logInterrupt.get()).getFileName().toString();
        } finally {
            logInProgress.set(false);
        }
    }

    @Override
    public void publishFile(String folder, String filename, Path path) throws BaseServerException {
    }

    @Override
    public FilesResponseData requestFileForDownload(String folder) throws BaseServerException {
        return null;
    }

    @Override
    public String getFileContent(String folder, String fileName) {
        return null;
    }

    @Override
    public FilesResponseData deleteFile(String folder, String fileName) {
        return null;
    }

    @Override
    public List<ProductMeta> searchProduct(String barcode) throws HubServerException {
        return productSearchResult;
    }

    @Override
    public BigDecimal getMinRetailPrice(ProductSpiritsAlcoholTypeEntity vCode, Double alcoholContent, double alcoholVolume)
            throws HubServerException {
        // Returns null when no price was stored under an equal key.
        return minRetailPriceRequestData.getOrDefault(new MinRetailPriceRequestData(vCode, alcoholContent, alcoholVolume), null);
    }

    public List<CISInfo> cisDisaggregation(String inn, List<String> barcodes, Consumer<Double> progress) throws HubServerException {
        return Collections.emptyList();
    }

    @Override
    public CISInfo cisInfo(String inn, String exciseBarcode, boolean requestExpireDuration) {
        return null;
    }

    @Override
    public void registerEdx(RegisterEdxRequestData requestData) throws HubServerException {
    }

    @Override
    public CustomerMeta searchCustomer(String phoneNumber, String email, String barcode) throws HubServerException {
        return customerSearchResult;
    }

    @Override
    public CustomerMeta registerCustomerCard(String phoneNumber, String barcode) throws HubServerException {
        return customerSearchResult;
    }

    @Override
    public boolean isActive() {
        // Activity here means registration only.
        return isRegistered();
    }

    @Override
    public boolean needUpdate() {
        return needUpdate;
    }

    @Override
    public void resetNeedUpdate() {
        this.needUpdate = false;
    }

    @Override
    public boolean isRegistered() {
        // register sets the owner and unregister clears it.
        return serverSettings.getOwner() != null;
    }

    @Override
    public void sendCashInfo() {
    }

    @Override
    public void sendCashInfo(boolean alwaysSend) {
    }

    @Override
    public void sendDocumentsAndCounters(boolean isShiftClose, boolean sendToErp) {
    }

    @Override
    public void sendProducts() {
        // Takes products not yet sent since the registration date and marks them sent without
        // transmitting anything; nothing happens while unregistered.
        if (isActive()) {
            List<ProductEntity> productEntities = startCatalog.getUnsentEgaisProductsHub(serverSettings.getRegistrationDate(), 3);
            startCatalog.markProductsAsSent(productEntities.stream().map(ProductEntity::getItem).collect(Collectors.toList()));
        }
    }

    @Override
    public void sendInvoice(HubSendingDocument bill, Consumer<HubSendingDocument> afterSend) {
        // A null document means only products are to be sent.
        if (bill == null){
            sendProducts();
            return;
        }
        // While unregistered the document is not marked and afterSend is not called.
        if (isActive()) {
            // Waybills and rests acts have their position items marked as sent; any other document
            // type only gets its hub-sent flag.
            if (bill instanceof EgaisWayBill) {
                startCatalog.markProductsAsSent(((EgaisWayBill) bill).getPositions().values().stream()
                        .map(EgaisWayBillPosition::getItem).collect(Collectors.toList()));
            } else if (bill instanceof EgaisRestsAct) {
                startCatalog.markProductsAsSent(((EgaisRestsAct) bill).getPositions().values().stream()
                        .map(EgaisRestsActPosition::getItem).collect(Collectors.toList()));
            }
            bill.setHubSent(true);

            // afterSend is optional and runs after the document is flagged as sent.
            Optional.ofNullable(afterSend).ifPresent(event -> event.accept(bill));
        }
    }

    @Override
    public void sendAll(boolean sendToErp) {
    }

    @Override
    public boolean makeOrder(String phoneNumberOrCustId, String promoCode, String tag, String message) {
        return isSuccessfulOrderResult;
    }

    @Override
    public Duration getOfflineInterval() {
        // All three polling intervals are one second.
        return Duration.ofSeconds(1L);
    }

    @Override
    public Duration getOnlineInterval() {
        return Duration.ofSeconds(1L);
    }

    @Override
    public Duration getFastOnlineInterval() {
        return Duration.ofSeconds(1L);
    }

    @Override
    public String askWhoAmI() {
        return OWNER;
    }

    @Override
    public void reloadProducts() {
    }

    public void requestMRPTables() {

    }

    @Override
    public void throwException(ManualHubServerException manualException) {
        this.manualException = manualException;
    }

    @Override
    public void resetException() {
        this.manualException = null;
    }

    @Override
    public void setKktRegisterInfoData(KktRegisterInfoResponseData kktRegisterInfoData) {
        this.kktRegisterInfoData = kktRegisterInfoData;
    }

    @Override
    public void setNeedUpdate(boolean needUpdate){
        this.needUpdate = needUpdate;
    }

    @Override
    public void setProductSearchResult(List<ProductMeta> productSearchResult) {
        this.productSearchResult = productSearchResult;
    }

    @Override
    public void setMinRetailPriceResult(MinRetailPriceRequestData minRetailPriceRequestData, BigDecimal minRetailPrice){
        // Stored price is the given value divided by 100, rounded half-up to two decimals: 12345
        // becomes 123.45 and 5 becomes 0.05. putIfAbsent keeps the first price for a key, so a
        // later call with an equal key changes nothing.
        this.minRetailPriceRequestData.putIfAbsent(minRetailPriceRequestData, minRetailPrice.divide(BigDecimal.valueOf(100L),2, RoundingMode.HALF_UP));
    }

    @Override
    public void setCustomerSearchResult(CustomerMeta customerSearchResult) {
        this.customerSearchResult = customerSearchResult;
    }

    @Override
    public void setPollResponse(String rawPollResponse) {
        this.rawPollResponse.set(rawPollResponse);
        // Asks the hub invocation daemon, if the manager has one, to run now, so poll picks up the
        // response without waiting for its interval.
        NetworkDaemonManager.getDaemon(HubInvocationDaemon.class).ifPresent(AbstractJobDaemon::executeNow);
    }

    @Override
    public void setOrderResult(boolean isSuccessfulOrderResult) {
        this.isSuccessfulOrderResult = isSuccessfulOrderResult;
    }

    @Override
    public boolean needToUseFastOnlineInterval() {
        return false;
    }

    @Override
    public void updateLastExternalPurchaseDate() {

    }

    @Override
    public void setOrdersListResult(List<PurchaseData> ordersResult) throws RemoteException {
        // Replaces the previous list entirely; each PurchaseData is converted to a PurchaseEntity
        // here, once.
        nextOrderResponse.clear();
        nextOrderResponse.addAll(ordersResult.stream().map(PurchaseData::toPurchaseEntity).collect(Collectors.toList()));
    }

    @Override
    public PurchaseData getLastSentOrder(boolean clear) throws RemoteException {
        // The value is read before the finally block runs, so clear=true still returns the order
        // and then makes the call one-shot.
        try {
            return lastSentOrder.get();
        } finally {
            if (clear) {
                lastSentOrder.set(null);
            }
        }
    }

    @Override
    public void saveOrder(PurchaseEntity purchase) {
        if (manualException != null) {
            throw manualException;
        }
        @NotNull FiscalPrinterInfo fpInfo = fp.getInfo();
        // Builds the order from the purchase, its loyalty transaction, the shop name and fiscal
        // printer data; the barcode is filled only for deferred purchases.
        PurchaseHolder purchaseHolder = new PurchaseHolder(purchase, loyalService.getLoyTransactionEntity(purchase))
                .setShopName(cashSettings.getShopName())
                .setRegistryNumber(fpInfo.getRegNum())
                .setNumberFn(fpInfo.getFnNumber())
                .setCheckingSite(fp.getFnsUrl())
                .setCommentary(purchase.getExtData(PurchaseExtDataKey.DEFER_COMMENT))
                .setBarcode(purchase.isDeferred() ? purchase.getReadableBarcode() : null);

        // Replaces any earlier captured order.
        lastSentOrder.set(new PurchaseData(purchaseHolder, true));
    }

    @Override
    public List<PurchaseEntity> searchOrderByBarcode(String barcode) {
        if (manualException != null) {
            throw manualException;
        }
        // Matches stored orders whose readable barcode equals the label parsed from the scanned
        // barcode; StringUtils.equals treats two nulls as equal.
        DocumentNumber docNumber = DocumentNumber.parseDocumentNumber(barcode);
        return nextOrderResponse.stream()
                .filter(p -> StringUtils.equals(
                        p.getReadableBarcode(), docNumber.getReadableBarcodeLabel()))
                .peek(p -> {
                    String number = p.getExtData(PurchaseExtDataKey.DEFER_ORIGINAL_NUMBER);
                    switch (p.getCheckStatus()) {
                        case Registered: throw new CashException(V.L("Purchase.Defer.Paid", number, Pattern.DDMMYYYY_HHmm_dots_colon.toString(p.getDateCreate())));
                        case Deleted: throw new CashException(V.L("Purchase.Defer.Deleted", number, Pattern.DDMMYYYY_HHmm_dots_colon.toString(p.getDateCreate())));
                    }
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<PurchaseEntity> searchOrderByString(String findBy, int limit) {
        if (manualException != null) {
            throw manualException;
        }
        // findBy and limit are ignored; every stored order comes back.
        return nextOrderResponse;
    }

    @Override
    public List<PurchaseEntity> searchOrderByDates(LocalDate from, LocalDate to) {
        if (manualException != null) {
            throw manualException;
        }
        // The date range is ignored as well.
        return nextOrderResponse;
    }
}
