/*
 * Acts as the hub server connection, but answers every hub call from values held in memory instead
 * of contacting a server, and publishes itself over RMI so a remote client can choose those
 * values. start() loads server and license settings, publishes the object, and registers
 * sendInvoice as the catalog's send callback. The remote setters store canned results that the
 * matching hub methods later return unchanged. Registration state lives only in the ServerSettings
 * owner field: register sets it, unregister clears it, and isActive, sendProducts and sendInvoice
 * read it. A poll response set remotely is held once and taken by the next poll, and setting it
 * asks the hub invocation daemon to run at once.
 */
package ru.cynelin.start.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.NetworkDaemonManager;
import ru.vallera.viki.touch.daemons.network.HubInvocationDaemon;
import ru.vallera.viki.touch.daemons.network.core.AbstractJobDaemon;
import ru.cynelin.start.remote.hub.ManualHubServerException;
import ru.cynelin.start.remote.hub.RemoteHubServerBridge;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerBridgeImpl;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.HubServerHelper;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.DisaggregatedData;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.start.server.hub.domain.mrp.MinRetailPriceRequestData;
import ru.cynelin.start.server.hub.domain.poll.PollRequest;
import ru.cynelin.start.server.hub.domain.poll.PollResponseData;
import ru.cynelin.start.server.hub.domain.register.RegisterResponseData;
import ru.cynelin.start.server.hub.domain.register_edx.RegisterEdxRequestData;
import ru.cynelin.start.server.hub.domain.upload.UploadResponseData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.utils.RMIUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

public class HubServerBridgeStub implements HubServerBridge, RemoteHubServerBridge {

    /**
     * Both loggers are named after the real helper and bridge classes, so this object's log lines
     * appear under the same logger categories as theirs.
     */
    private static final Logger logExchange = LoggerFactory.getLogger(HubServerHelper.class);
    private static final Logger logBridge = LoggerFactory.getLogger(HubServerBridgeImpl.class);

    /**
     * Owner value written into the settings by register and returned by askWhoAmI whatever the
     * registration state.
     */
    private static final String OWNER = "test@cashbox.example";

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Prices are stored already divided by 100 to two decimals; a lookup finds an entry only when
     * the key it builds equals a stored key under HashMap rules.
     */
    private final Map<MinRetailPriceRequestData, BigDecimal> minRetailPriceRequestData = new HashMap<>();
    private final StartCatalogService startCatalog;

    /**
     * Holds at most one pending raw poll response; setPollResponse replaces it and poll takes it
     * with getAndSet(null), so each stored response is delivered to one poll only.
     */
    private final AtomicReference<String> rawPollResponse = new AtomicReference<>();

    private ServerSettings serverSettings;
    /**
     * Checked only by kktRegisterInfo; other hub methods ignore it.
     */
    @Nullable
    private ManualHubServerException manualException;

    private KktRegisterInfoResponseData kktRegisterInfoData;
    private boolean needUpdate;
    /**
     * Starts empty so searchProduct returns an empty list rather than null until a result is set.
     */
    private List<ProductMeta> productSearchResult = Collections.emptyList();
    private CustomerMeta customerSearchResult;
    /**
     * makeOrder reports success until setOrderResult changes this.
     */
    private boolean isSuccessfulOrderResult = true;
    private LicenseSettings licenseSettings;

    public HubServerBridgeStub(StartCatalogService startCatalog) {
        this.startCatalog = startCatalog;
    }

    @Override
    public void start() {
        // Any exception is logged and swallowed, leaving the later steps undone; for example,
        // licenseSettings stays unset if publishing fails, and poll reads it first.
        try {
            serverSettings = SettingsManager.getSettings(ServerSettings.class);

            int remotePort = SettingsManager.getSettings(TestSettings.class).getHubBrigdeRemotePort();

            // The object is bound under the remote interface's simple name on the port taken from
            // the test settings.
            RMIUtils.publishRMI(this, RemoteHubServerBridge.class.getSimpleName(), remotePort);
            // After this the catalog's send-to-cabinet action calls sendInvoice on this object.
            startCatalog.setSendToKabinet(this::sendInvoice);

            logBridge.info("RemoteHubServerBridge init ok");


            this.licenseSettings = SettingsManager.getSettings(LicenseSettings.class);

        } catch (Exception e) {
            logBridge.error("RemoteHubServerBridge init error", e);
        }
    }

    @Override
    public String register(String pin) throws HubServerException {
        try {
            // The pin is ignored; registration always succeeds and stamps the current time as the
            // registration date.
            serverSettings.setOwner(OWNER);
            serverSettings.setRegistrationDate(Now.localDateTime());
            RegisterResponseData responseData = new RegisterResponseData()
                    .setOwner(OWNER);

            // The response is written to JSON and read back through the shared server mapper, so
            // the returned owner goes through the same deserialization as a parsed server reply.
            final Object obj = DefaultServerMapper.getInstance()
                    .createAnyData(mapper.writeValueAsString(responseData), RegisterResponseData.class);

            return ((RegisterResponseData) obj).getOwner();
        } catch (IOException e) {
            // Only a serialization or parsing failure reaches here and is reported as an UNKNOWN
            // result.
            throw new HubServerException(HubResponseResult.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void unregister() throws HubServerException {
        // The current owner is kept as the old owner before clearing, and isRegistered is false
        // afterwards.
        serverSettings.setOldOwner(serverSettings.getOwner());
        serverSettings.setOwner(null);
        serverSettings.setRegistrationDate(null);
    }

    @Override
    public KktRegisterInfoResponseData kktRegisterInfo() throws HubServerException {
        if (manualException != null) {
            throw manualException;
        }
        // Null until setKktRegisterInfoData is called.
        return kktRegisterInfoData;
    }

    @Override
    public List<Task> poll(List<TaskResult> taskResults) throws HubServerException {
        List<Task> result = Collections.emptyList();
        // The pending response is taken before the empty check, so it is cleared even on the
        // early-return path.
        UUID uuid = licenseSettings.getUUID();
        String pollResponse = rawPollResponse.getAndSet(null);
        // With nothing to report and nothing pending, the method returns an empty list and logs
        // nothing.
        if (taskResults.isEmpty() && pollResponse == null) {
            return result;
        }

        StopTimer timer = new StopTimer();

        // Fallback text used in the log only if serializing the real PollRequest fails.
        String request = String.format("{\"uuid\":\"%s\",\"data\":{}}", uuid);
        String response = "{\"result\":\"OK\"}";

        try {
            // Serialization errors are ignored because the request text is used only for logging.
            request = DefaultServerMapper.getInstance().getMapper().writeValueAsString(new PollRequest(uuid, taskResults));
        } catch (JsonProcessingException e) {
            //ignore
        }

        if (pollResponse != null) {

            try {
                // The stored JSON is parsed as poll response data, and its tasks become the
                // result.
                final Object obj = DefaultServerMapper.getInstance().createAnyData(pollResponse, PollResponseData.class);
                PollResponseData responseData = (PollResponseData) obj;
                result = responseData.getTasks();
                // Rebuilds a reply envelope around the tasks purely for the log line.
                response = String.format("{\"data\":{\"tasks\":%s},\"result\":\"OK\"}",
                        DefaultServerMapper.getInstance().getMapper().writeValueAsString(result));
            } catch (IOException e) {
                logExchange.error("", e);
                // The pending response was already cleared, so a failed parse is not retried on
                // the next poll.
                throw new HubServerException(HubResponseResult.REQUEST_FAILURE, e.getMessage());
            }
        }

        // Logged as a status-200 exchange whether or not a pending response was present.
        logExchange.debug("Request PollRequest (RMI Stub) '{}' processed in {}: http status = 200, body = '{}'", request, timer.getElapsedTimeAsString(), response);

        return result;
    }

    @Override
    public UploadResponseData requestUploadData() throws BaseServerException {
        return null;
    }

    @Override
    public String publishLog(Consumer<String> setLogLongName, Consumer<Path> setLogLocalPath, Consumer<String> setLogShortName, Predicate<Void> tokenCheck) throws BaseServerException {
        // Only the short-name setter and the token check are passed on; the long-name and
        // local-path consumers are never called here. The result is the file name of the saved
        // log.
        return StartSystemInfo.saveLog(setLogShortName, tokenCheck).getFileName().toString();
    }

    @Override
    public List<ProductMeta> searchProduct(String barcode) throws HubServerException {
        return productSearchResult;
    }

    @Override
    public BigDecimal getMinRetailPrice(ProductSpiritsAlcoholTypeEntity vCode, Double alcoholContent, double volume) throws HubServerException {
        // getOrDefault with a null default behaves like get, giving null for any combination never
        // set.
        return minRetailPriceRequestData.getOrDefault(new MinRetailPriceRequestData(vCode, alcoholContent, volume), null);
    }

    @Override
    public List<DisaggregatedData> disaggregation(List<String> cis) throws HubServerException {
        // Always empty, whatever codes are passed.
        return Collections.emptyList();
    }

    @Override
    public List<CISInfo> cisInfo(Collection<String> cis) throws HubServerException {
        return Collections.emptyList();
    }

    /**
     * Accepts the request and does nothing.
     */
    @Override
    public void registerEdx(RegisterEdxRequestData requestData) throws HubServerException {

    }

    @Override
    public CustomerMeta searchCustomer(String phone, String email, String card) throws HubServerException {
        // The phone, email and card arguments are ignored; the last stored customer, possibly
        // null, is returned.
        return customerSearchResult;
    }

    @Override
    public CustomerMeta registerCustomerCard(String customerPhone, String cardNumber) throws HubServerException {
        // Returns the same stored customer as searchCustomer, ignoring the phone and card.
        return customerSearchResult;
    }

    @Override
    public boolean isActive() {
        return isRegistered();
    }

    @Override
    public boolean needUpdate() {
        return needUpdate;
    }

    @Override
    public void resetNeedUpdate() {
        needUpdate = false;
    }

    @Override
    public boolean isRegistered() {
        // Requires start() to have loaded serverSettings.
        return this.serverSettings.getOwner() != null;
    }

    @Override
    public void sendCashInfo() {

    }

    @Override
    public void sendCashInfo(boolean async) {

    }


    @Override
    public void sendDocumentsAndCounters() {

    }

    @Override
    public void sendProducts() {

        if (isActive()) {
            // Unsent EGAIS products since the registration date are only marked as sent; nothing
            // is transmitted.
            List<ProductEntity> egaisProducts = startCatalog.getUnsentEgaisProducts(serverSettings.getRegistrationDate(), 3);

            List<String> collect = egaisProducts.stream().map(ProductEntity::getItem).collect(Collectors.toList());
            startCatalog.markProductsAsSent(collect);
        }
    }

    @Override
    public void sendInvoice(ExpirableDocument document, Consumer<HubSendingDocument> onThatsMe) {
        // A null document falls back to the product-only path.
        if (document == null) {
            sendProducts();
            return;
        }

        if (isActive()) {
            // Items from waybill or rests-act positions are marked as sent; other document types
            // mark nothing.
            if (document instanceof EgaisWayBill)
                startCatalog.markProductsAsSent(((EgaisWayBill) document).getPositions().values().stream().map(EgaisWayBillPosition::getItem).collect(Collectors.toList()));
            else if (document instanceof EgaisRestsAct)
                startCatalog.markProductsAsSent(((EgaisRestsAct) document).getPositions().values().stream().map(EgaisRestsActPosition::getItem).collect(Collectors.toList()));

            // Only when registered is the document flagged as hub-sent and the optional callback
            // notified; otherwise neither happens.
            if (document instanceof HubSendingDocument) {
                HubSendingDocument hubSendingDocument = (HubSendingDocument) document;
                hubSendingDocument.setHubSent(true);
                Optional.ofNullable(onThatsMe).ifPresent(ui -> ui.accept(hubSendingDocument));
            }
        }
    }

    @Override
    public void sendAll() {

    }

    @Override
    public boolean makeOrder(String number, String promoCode, String urlCode) {
        return isSuccessfulOrderResult;
    }

    @Override
    public Duration getOfflineInterval() {
        // Both intervals are a fixed one second regardless of online state.
        return Duration.ofMillis(1000L);
    }

    @Override
    public Duration getOnlineInterval() {
        return Duration.ofMillis(1000L);
    }

    @Override
    public String askWhoAmI() {
        return OWNER;
    }

    @Override
    public void reloadProducts() {
    }

    @Override
    public void requestMRPTables() {
    }

    @Override
    public void throwException(ManualHubServerException exception) {
        // Makes every later kktRegisterInfo call throw this exception until resetException is
        // called.
        manualException = exception;
    }

    @Override
    public void resetException() {
        manualException = null;
    }

    @Override
    public void setKktRegisterInfoData(KktRegisterInfoResponseData data) {
        kktRegisterInfoData = data;
    }

    @Override
    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    @Override
    public void setProductSearchResult(List<ProductMeta> productSearchResult) {
        this.productSearchResult = productSearchResult;
    }

    @Override
    public void setMinRetailPriceResult(MinRetailPriceRequestData minRetailPriceRequestData, BigDecimal minPrice) {
        // The first price stored for a key wins, and later calls with an equal key are ignored.
        // For example, 12345.5 becomes 123.455 and rounds half-up to 123.46. A null price throws
        // NullPointerException.
        this.minRetailPriceRequestData.putIfAbsent(minRetailPriceRequestData,
                minPrice.divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP));
    }

    @Override
    public void setCustomerSearchResult(CustomerMeta customerSearchResult) {
        this.customerSearchResult = customerSearchResult;
    }

    @Override
    public void setPollResponse(String pollResponseData) {
        // This overwrites any response not yet taken by poll.
        rawPollResponse.set(pollResponseData);
        // If the daemon is present it runs at once, so poll consumes the response without waiting;
        // otherwise the response waits for the next scheduled poll.
        NetworkDaemonManager.getDaemon(HubInvocationDaemon.class).ifPresent(AbstractJobDaemon::executeNow);
    }

    @Override
    public void setOrderResult(boolean value) {
        isSuccessfulOrderResult = value;
    }
}
