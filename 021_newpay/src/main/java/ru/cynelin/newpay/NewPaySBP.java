/*
 * Connects the point-of-sale terminal to a QR payment service. initSale posts a sale to the server
 * through the helper and keeps the returned QR key. It then starts either a plain socket waiter or
 * a web-socket waiter, depending on which address the server returned. The waiters call back
 * onPaymentComplete or onConnectionError, which fill two atomic slots that waitOrderStatus polls
 * until a result, an error, a timeout or interrupt arrives. The same helper also serves refunds,
 * operation reports and account management. Both waiters are assigned on a background task started
 * by the constructor, so sales need that task to have run.
 */
package ru.cynelin.newpay;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankAuthorizationException;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankExecutionException;
import ru.vallera.pos.bank.exception.InvalidConfigurationException;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.payments.PaymentExtDataKey;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.CloseShiftListener;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.lang.V;
import ru.cynelin.newpay.domain.Account;
import ru.cynelin.newpay.domain.AccountsListRequest;
import ru.cynelin.newpay.domain.AccountsListResponse;
import ru.cynelin.newpay.domain.BaseResponse;
import ru.cynelin.newpay.domain.CancelRequest;
import ru.cynelin.newpay.domain.CreateAccountRequest;
import ru.cynelin.newpay.domain.CreateAccountResponse;
import ru.cynelin.newpay.domain.DataSocket;
import ru.cynelin.newpay.domain.PaymentRequest;
import ru.cynelin.newpay.domain.PaymentResponse;
import ru.cynelin.newpay.domain.PaymentStatusRequest;
import ru.cynelin.newpay.domain.RefundRequest;
import ru.cynelin.newpay.domain.ReportData;
import ru.cynelin.newpay.domain.ReportRequest;
import ru.cynelin.newpay.domain.ReportResponse;
import ru.cynelin.newpay.domain.UpdateAccountRequest;
import ru.cynelin.newpay.exception.NewPayNeedCheckTransactionStatusException;
import ru.cynelin.newpay.socket.ConnectionErrorEvent;
import ru.cynelin.newpay.socket.NewPaySocket;
import ru.cynelin.newpay.socket.NewPayWebSocket;
import ru.cynelin.newpay.socket.PaymentEvent;
import ru.cynelin.newpay.socket.PaymentListener;
import ru.cynelin.newpay.socket.PaymentStatusWaiter;
import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.cynelin.payment_systems.PaymentSystemSaleData;
import ru.cynelin.payment_systems.ReportOperation;
import ru.cynelin.reports.ReportRangeDate;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.Timer;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.ObjectUtils.allNotNull;
import static org.apache.commons.lang3.RandomUtils.nextLong;
import static org.apache.commons.lang3.StringUtils.center;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.repeat;
import static ru.vallera.pos.bank.datastruct.BankOperationType.REFUND;
import static ru.vallera.pos.bank.datastruct.BankOperationType.SALE;
import static ru.cynelin.utils.formatters.Pattern.DDMMYYYY_HHmm_dash_colon;
import static ru.cynelin.utils.formatters.Pattern.DDMMYYYY_HHmm_dots_colon;
import static ru.cynelin.utils.time.Timer.of;

public class NewPaySBP implements PaymentSystemPlugin, PaymentListener {

    /**
     * Matches exactly eighteen decimal digits and nothing else.
     */
    public final static String USER_TOKEN_PATTERN = "\\d{18}";

    private static final String SETTINGS_DESCRIPTION_URL = "https://help.vendor.example/kb/qr-payment-setup/";
    /**
     * Lifetime sent with each PaymentRequest, and the base for WAIT_CUSTOMER_TIMEOUT, which is 600
     * + 6 = 606 seconds.
     */
    static final Integer TTL = 600;
    private static final Duration WAIT_CUSTOMER_TIMEOUT = Duration.ofSeconds(TTL + 6); //надо дольше чем TTL
    public static final String PROVIDER_NAME = "NewPaySBP";

    /**
     * Cleared when waitOrderStatus starts and set by interrupt; once set, the polling loop ends
     * and waitOrderStatus returns null.
     */
    private final AtomicBoolean interrupted = new AtomicBoolean(false);
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final NewPaySettings settings;
    private final NewPayServerHelper helper;

    /**
     * Both waiters stay null until the asynchronous initSockets call has run.
     */
    private PaymentStatusWaiter newPaymentStatusWaiter;
    private PaymentStatusWaiter oldPaymentStatusWaiter;
    /**
     * Written by a waiter's callback thread and consumed with getAndSet(null) by the polling
     * thread, so each event is acted on at most once.
     */
    private final AtomicReference<PaymentEvent> paymentEvent = new AtomicReference<>();
    /**
     * Holds the exception waitOrderStatus throws; it is filled by onConnectionError or by the wait
     * timer expiring, and being non-null also triggers an HTTP status check.
     */
    private final AtomicReference<BankCommunicationException> connectionErrorEvent = new AtomicReference<>();

    private final BufferedImage settingsDescriptionImage;

    /**
     * Cached copy of the chosen account, read by getAccountDescription; it is replaced on each
     * setAccount call.
     */
    private Account account = null;
    private FiscalPrinter fiscalPrinter;
    /**
     * QR key from the latest initSale; it is a single field shared across sales, so getSaleQRCode
     * reads it right after its own initSale call.
     */
    private String qrKey;

    /**
     * The fiscal printer arrives through a callback whenever its bean becomes available, so it may
     * still be null when a report or slip is built. Socket setup and the account lookup run on
     * CoreExecutor, and the two suppliers are only invoked there, not on the caller's thread.
     */
    public NewPaySBP(NewPayServerHelper helper, NewPaySettings settings, Supplier<PaymentStatusWaiter> oldWaiter, Supplier<PaymentStatusWaiter> newWaiter) {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fiscalPrinter = obj);
        this.helper = helper;
        this.settings = settings;
        this.settingsDescriptionImage = getSettingsDescriptionImage();
        CoreExecutor.runAsync(() -> {
            initSockets(oldWaiter.get(), newWaiter.get());
            initUserToken();
        }, getClass());
    }

    /**
     * Default wiring: the old waiter is a NewPaySocket and the new one a NewPayWebSocket, with
     * settings loaded from the SettingsManager.
     */
    public NewPaySBP() {
        this(new NewPayServerHelper(), SettingsManager.getSettings(NewPaySettings.class), NewPaySocket::new, NewPayWebSocket::new);
    }

    /**
     * Encodes the setup help address as a 270 by 270 QR image for the configuration dialog; if
     * encoding fails for any reason, the plugin's getImage() result is used instead.
     */
    private BufferedImage getSettingsDescriptionImage() {
        try {
            return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(SETTINGS_DESCRIPTION_URL, BarcodeFormat.QR_CODE, 270, 270));
        } catch (Exception e) {
            return getImage();
        }
    }

    /**
     * Both waiters report to this instance and share the server mapper, so socket events are
     * deserialized with the same mapper the helper uses.
     */
    private void initSockets(PaymentStatusWaiter oldWaiter, PaymentStatusWaiter newWaiter) {
        newPaymentStatusWaiter = newWaiter;
        newPaymentStatusWaiter.setListener(this);
        newPaymentStatusWaiter.setMapper(helper.getServerMapper().getMapper());
        oldPaymentStatusWaiter = oldWaiter;
        oldPaymentStatusWaiter.setListener(this);
        oldPaymentStatusWaiter.setMapper(helper.getServerMapper().getMapper());
    }

    @Override
    public List<? extends ReportOperation> getAvailableOperations() {
        // The end of the selected range is excluded before the report is requested.
        return singletonList(new ReportOperation("Отчет об операциях", range -> getReport(range.excludeEnd())));
    }

    @Override
    public List<String> dailyLog(LocalDateTime startTime, CloseShiftListener closeShiftListener) {
        // When daily reports are turned off, closing the shift adds no lines; otherwise the report
        // gets at most 25 seconds.
        if (!settings.isUseDailyReport()) {
            return emptyList();
        }
        return runAsync(closeShiftListener, () -> getReport(ReportRangeDate.of(startTime, Now.localDateTime())), Duration.ofSeconds(25));
    }

    /**
     * Shows a status line, then blocks on the future. A cashier interrupt completes the future
     * with an empty list, so get returns at once. A timeout also yields an empty list rather than
     * an error, so closing the shift is not blocked. A null timeout waits without limit. A
     * BankException thrown by the action comes back as the cause of an ExecutionException and is
     * rethrown unchanged; any other cause, or a thread interrupt, is wrapped in a new
     * BankException.
     */
    private List<String> runAsync(CloseShiftListener closeShiftListener, Supplier<List<String>> action, Duration timeout) throws BankException {
        CompletableFuture<List<String>> dailyFuture = CompletableFuture.supplyAsync(action, CoreExecutor.getExecutor());
        try {
            closeShiftListener.showNewStatus(V.L("Settings.PaymentSystem.Reporting", getReadableName()), true);
            closeShiftListener.onInterrupt(() -> dailyFuture.complete(emptyList()));
            return timeout != null ? dailyFuture.get(timeout.toMillis(), TimeUnit.MILLISECONDS) : dailyFuture.get();
        } catch (TimeoutException e) {
            return emptyList();
        } catch (InterruptedException e) {
            throw new BankException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof BankException) {
                throw (BankException) e.getCause();
            } else {
                throw new BankException(e);
            }
        }
    }

    /**
     * Needs a user token. A response whose error code is non-null and non-zero becomes a
     * BankExecutionException. Every other failure, including formatting errors, is rewrapped with
     * its message only. Lines are centred or padded to the printer's ribbon width.
     */
    private List<String> getReport(ReportRangeDate range) {
        validateUserToken();
        try {
            ReportResponse response = helper.getRequestForObject(new ReportRequest(range));
            if (response.getCodeError() != null && response.getCodeError() != 0) {
                throw new BankExecutionException(response.getError());
            }
            ReportData data = response.getData();
            int ribbonWidth = getRibbonWidth(fiscalPrinter);
            List<String> report = new ArrayList<>();
            report.add(center(getReadableName(), ribbonWidth));
            report.add("");
            report.add(center("ОТЧЕТ ОБ ОПЕРАЦИЯХ", ribbonWidth));
            report.add(center(String.format("C %s по %s",
                            range.getBegin().format(DDMMYYYY_HHmm_dash_colon.formatter()),
                            range.getEnd().format(DDMMYYYY_HHmm_dots_colon.formatter())),
                    ribbonWidth));
            report.add("");
            // With no operations, a single "no data" line and a dash rule replace the total count.
            // Otherwise the total comes from the server's payment counter, not from the size of
            // the operations list.
            if (data.getOperations().isEmpty()) {
                report.add(center("ДАННЫЕ ОТСУТСТВУЮТ", ribbonWidth));
                report.add(repeat('-', ribbonWidth));
            } else {
                report.add(format(ribbonWidth, "ВСЕГО ОПЕРАЦИЙ", String.valueOf(data.getPaymentsNewpay())));
                report.add(repeat('-', ribbonWidth));
            }
            // Each operation prints six label/value rows, an optional "transaction cancelled" line
            // when it was voided, and a closing dash rule.
            data.getOperations()
                    .forEach(operation -> {
                        report.add(format(ribbonWidth, "Id операции", String.valueOf(operation.getId())));
                        report.add(format(ribbonWidth, "Токен операции", operation.getSaleToken()));
                        report.add(format(ribbonWidth, "Дата операции", operation.getDatetime().format(DDMMYYYY_HHmm_dots_colon.formatter())));
                        report.add(format(ribbonWidth, "Сумма операции", CurrencyUtil.formatSum(operation.getTotalCost())));
                        report.add(format(ribbonWidth, "Процент эквайринга", CurrencyUtil.formatSum(operation.getEqvRate())));
                        report.add(format(ribbonWidth, "Тип операции", operation.getSourceDescription()));
                        if (operation.isVoided()) {
                            report.add(center("ТРАНЗАКЦИЯ ОТМЕНЕНА", ribbonWidth));
                        }
                        report.add(repeat('-', ribbonWidth));
                    });
            return report;
        } catch (BankExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new BankExecutionException(e.getMessage());
        }
    }

    /**
     * Runs only once a user token is set. A single account is chosen outright; with several, the
     * one whose key equals the stored account key is chosen, and if none matches, null is stored.
     * Any failure, including a missing token or a server error, is only logged, so construction
     * never fails on it.
     */
    private void initUserToken() {
        if (getUserToken() != null) {
            try {
                AccountsListResponse accounts = getAccounts();
                if (accounts != null) {
                    if (accounts.size() == 1) {
                        setAccount(accounts.iterator().next());
                    } else if (getAccountKey() != null) {
                        setAccount(accounts.stream().filter(a -> a.getKey().equals(getAccountKey())).findFirst()
                                .orElse(accounts.size() == 1 ? accounts.iterator().next() : null));
                    }
                }
            } catch (Exception e) {
                log.warn("Can't get accounts list. Exception is {}", e.getMessage());
            }
        }
    }

    @Override
    public void validateUserToken() throws BankException {
        // Builds a bulleted message, with non-breaking spaces around each dash, that starts with
        // the localized validation error. Only the user token is checked, so at most one item is
        // ever added.
        StringJoiner message = new StringJoiner("\n\u00a0-\u00a0", ResBundleBank.getString("VALIDATION_ERROR") + ":\n\u00a0-\u00a0", "");
        boolean hasError = false;
        if (isBlank(getUserToken())) {
            message.add("Код филиала (user-token)");
            hasError = true;
        }
        if (hasError) {
            throw new BankException(message.toString());
        }
    }

    @Override
    public void validateConnection() throws BankException {
        // Probes the service with a real sale of amount 1. The cash transaction id is random in
        // [10000000, Long.MAX_VALUE), and the order number is a dashless UUID of 32 hex
        // characters. Success only means initSale did not throw. After a 300 ms pause, the finally
        // block always calls interrupt, which stops the waiters and sends a cancel request.
        validateProperties();
        PaymentSystemSaleData sd = new PaymentSystemSaleData();
        try {
            sd.setBankId(getProvider());
            sd.setAmount(1L);
            sd.setCashTransId(nextLong(10000000L, Long.MAX_VALUE));
            sd.setOrderNumber(UUID.randomUUID().toString().replace("-", ""));
            sd.setOrderCreateTime(Now.localDateTime());
            initSale(sd);
            ThreadUtils.sleep(Duration.ofMillis(300));
        } finally {
            interrupt(sd);
        }
    }

    /**
     * Both the user token and the account key must be non-blank. Otherwise an
     * InvalidConfigurationException carries the setup text and the QR image built in the
     * constructor.
     */
    private void validateProperties() throws BankException {
        //просто проверяем на accountKey и без него считаем что не настроено
        if (isBlank(getUserToken()) || isBlank(getAccountKey())) {
            throw new InvalidConfigurationException(
                    "Процентная ставка до 1,2%, в зависимости от оборота.\n" +
                            "\n" +
                            "Отсканируйте QR код с экрана, чтобы узнать\n" +
                            "как настроить.",
                    "Чтобы принимать оплату по СБП, подключите сервис Яндекс Пэй",
                    settingsDescriptionImage);
        }
    }

    @Override
    public boolean isUnConfigured() {
        try {
            validateProperties();
            return false;
        } catch (BankException e) {
            return true;
        }
    }

    @Override
    public String getSaleQRCode(PaymentSystemSaleData saleData) throws BankException {
        initSale(saleData);
        return qrKey;
    }

    @Override
    public AuthorizationData initSale(PaymentSystemSaleData saleData) throws BankException {
        validateProperties();
        try {
            PaymentResponse response = helper.postRequestForObject(new PaymentRequest(saleData, TTL));
            if (response.getCodeError() != null && response.getCodeError() != 0) {
                throw new BankAuthorizationException(response.getError());
            }
            saleData.setClientToken(response.getSaleToken());
            DataSocket socketData = response.getDataSocket();
            qrKey = response.getQrKey();
            // Clears events left from a previous sale before the waiter starts, so a stale result
            // cannot be taken as this sale's outcome.
            paymentEvent.set(null);
            connectionErrorEvent.set(null);
            // A web-socket address in the response selects the new waiter; otherwise the plain
            // socket address goes to the old one. Only one waiter is started per sale.
            if (socketData.getWebSocketServer() != null) {
                newPaymentStatusWaiter.start(socketData.getWebSocketServer(),
                        socketData.getAccessToken(),
                        response.getSaleToken());
            } else {
                oldPaymentStatusWaiter.start(socketData.getSocketServer(), socketData.getAccessToken(), response.getSaleToken());
            }
            return null;
        } catch (BankAuthorizationException e) {
            throw e;
        } catch (Exception e) {
            throw new BankException(e.getMessage());
        }
    }

    @Override
    public void onPaymentComplete(PaymentEvent paymentEvent) {
        try {
            log.debug("Payment event received:\n{}", helper.getServerMapper().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(paymentEvent));
        } catch (Exception ignored) {
        }
        this.paymentEvent.set(paymentEvent);
    }

    @Override
    public void onConnectionError(ConnectionErrorEvent connectionErrorEvent) {
        log.error("ConnectionError event received:\n{}", connectionErrorEvent.getMessage());
        // The connection error is not thrown here; it is stored, so the polling loop first checks
        // the payment status over HTTP.
        this.connectionErrorEvent.set(new NewPayNeedCheckTransactionStatusException(this, ResBundleNewPay.getString("CheckTransaction")));
    }

    @Override
    public AuthorizationData waitOrderStatus(PaymentSystemSaleData saleData) throws BankException {
        Timer timer = of(WAIT_CUSTOMER_TIMEOUT);
        interrupted.set(false);
        while (!interrupted.get()) {
            if (connectionErrorEvent.get() != null) {
                try {
                    PaymentEvent response = helper.getRequestForObject(new PaymentStatusRequest(saleData.getClientToken()));
                    if (response.getCode() == 1 && response.getStatus() == 0) {
                        oldPaymentStatusWaiter.stop();
                        newPaymentStatusWaiter.stop();
                        // getAndSet clears the slot, so the same exception is not thrown twice.
                        throw connectionErrorEvent.getAndSet(null);
                    }
                    paymentEvent.set(response);
                } catch (NewPayNeedCheckTransactionStatusException e){
                    throw e;
                } catch (Exception e) {
                    interrupt(saleData);
                    throw connectionErrorEvent.getAndSet(null);
                }
            }
            if (paymentEvent.get() != null) {
                PaymentEvent payment = paymentEvent.getAndSet(null);
                if (!payment.isResult()) { //REVOKE
                    // The revoke exception carries a slip marked as revoked, so it can still be
                    // printed when slips are enabled.
                    throw new BankAuthorizationException(ResBundleBank.getString("OPERATION_REVOKED"), new AuthorizationData().setSlips(makeSaleSlip(SALE, saleData.getAmount(), payment.isResult(), payment.getSaleToken())));
                }
                return getAuthDataForSale(saleData, payment.isResult(), payment.getSaleToken());
            }
            // After 606 seconds without an event, the loop switches to the HTTP status check on
            // its next pass instead of waiting on the socket.
            if (timer.isExpired()) {
                connectionErrorEvent.set(new NewPayNeedCheckTransactionStatusException(this, ResBundleNewPay.getString("CheckTransaction")));
            }
            ThreadUtils.sleep(100);
        }
        return null;
    }


    @Override
    public PaymentEvent getCheckPaymentStatus(PaymentSystemSaleData saleData){
       return helper.getRequestForObject(new PaymentStatusRequest(saleData.getClientToken()));
    }

    @Override
    public AuthorizationData getPaymentStatus(PaymentSystemSaleData saleData) {
        try {
            PaymentEvent payment = getCheckPaymentStatus(saleData);
            if (payment.getStatus() == 0) {
                throw new NewPayNeedCheckTransactionStatusException(this, ResBundleNewPay.getString("StatusUnknown"));
            }
            if (!payment.isResult()) { //REVOKE
                throw new BankAuthorizationException(ResBundleBank.getString("OPERATION_REVOKED"), new AuthorizationData().setSlips(makeSaleSlip(SALE, saleData.getAmount(), payment.isResult(), payment.getSaleToken())));
            }
            return getAuthDataForSale(saleData, payment.isResult(), saleData.getClientToken());
        } catch (NewPayNeedCheckTransactionStatusException e){
            throw e;
        } catch (Exception e) {
            interrupt(saleData);
            throw e;
        }
    }

    @Override
    public void interrupt(PaymentSystemSaleData saleData) {
        try {
            oldPaymentStatusWaiter.stop();
            newPaymentStatusWaiter.stop();
            interrupted.set(true);
            helper.postRequestForObject(new CancelRequest());
        } catch (Exception e) {
            log.warn("Can't execute CancelRequest", e);
        }
    }

    @Override
    public AuthorizationData refund(RefundData refundData) throws BankException {
        validateProperties();
        try {
            String saleToken = refundData.getExtData(PaymentExtDataKey.SALE_TOKEN);
            if (!allNotNull(saleToken)) {
                throw new BankException(ResBundleBank.getString("REFUND_PARAMETERS_ERROR"));
            }
            BaseResponse baseResponse = helper.postRequestForObject(new RefundRequest(saleToken));
            if (baseResponse.getCodeError() != null && baseResponse.getCodeError() != 0) {
                throw new BankAuthorizationException(baseResponse.getError());
            }
            return getAuthDataForRefund(refundData);
        } catch (BankAuthorizationException e) {
            throw e;
        } catch (Exception e) {
            throw new BankException(e.getMessage());
        }
    }

    public AccountsListResponse getAccounts() {
        // The helper's reply is cast to the accounts type. If the cast fails and the reply is a
        // base response with a non-zero error code, that server error is raised; any other
        // mismatch raises BaseServerException.
        validateUserToken();
        Object obj = helper.getRequestForObject(new AccountsListRequest());
        try {
            return (AccountsListResponse) obj;
        } catch (Exception e) {
            if (obj instanceof BaseResponse) {
                BaseResponse response = (BaseResponse) obj;
                if (response.getCodeError() != null && response.getCodeError() != 0) {
                    throw new BankExecutionException(response.getError());
                }
            }
            throw new BaseServerException(e.getMessage());
        }
    }

    public void updateAccount(Account account) {
        // Any non-null, non-zero error code from the server becomes a BankExecutionException;
        // success returns nothing.
        validateUserToken();
        BaseResponse response = helper.postRequestForObject(new UpdateAccountRequest(account));
        if (response.getCodeError() != null && response.getCodeError() != 0) {
            throw new BankExecutionException(response.getError());
        }
    }

    public void createAccount(Account account) {
        // Same error check as updateAccount; the returned response is used only for its error
        // code.
        validateUserToken();
        CreateAccountResponse response = helper.postRequestForObject(new CreateAccountRequest(account));
        if (response.getCodeError() != null && response.getCodeError() != 0) {
            throw new BankExecutionException(response.getError());
        }
    }

    /**
     * Marks an approved sale with operation code 1 and result code 0. The sale token goes into the
     * extra data so a later refund can find it. A slip is attached only when slip printing is on.
     */
    public AuthorizationData getAuthDataForSale(PaymentSystemSaleData saleData, boolean completed, String saleToken) {
        AuthorizationData authData = getAuthorizationData();

        authData.setOperationCode(1L);
        authData.setOperationType(SALE);
        authData.setResultCode(0L);
        authData.setAmount(saleData.getAmount());
        // дополнительные данные
        // используем это поле для сохранения токена сале, для дальнейшего рефанда
        authData.addExtData(PaymentExtDataKey.SALE_TOKEN, saleToken);

        authData.setSlips(makeSaleSlip(authData.getOperationType(), saleData.getAmount(), completed, saleToken));
        return authData;
    }

    /**
     * Refund counterpart with operation code 3, using the original sale's amount. It attaches no
     * slip, only the sale token copied from the refund data.
     */
    private AuthorizationData getAuthDataForRefund(RefundData refundData) {
        AuthorizationData authData = getAuthorizationData();

        authData.setOperationCode(3L);
        authData.setOperationType(REFUND);
        authData.setResultCode(0L);
        authData.setAmount(refundData.getOriginalSaleTransactionAmount());
        // дополнительные данные
        // используем это поле для сохранения токена сале, для дальнейшего рефанда
        authData.addExtData(PaymentExtDataKey.SALE_TOKEN, refundData.getExtData(PaymentExtDataKey.SALE_TOKEN));
        return authData;
    }

    @NotNull
    private AuthorizationData getAuthorizationData() {
        AuthorizationData authData = new AuthorizationData();

        authData.setBankid(getProvider());
        authData.setMerchantId(settings.getApiKey());
        authData.setTerminalId(settings.getAccountKey());

        authData.setDate(DateConverters.toDate(Now.localDateTime()));
        authData.setStatus(true);
        authData.setMessage(ResBundleNewPay.getString("Approved"));
        return authData;
    }

    /**
     * Returns null when slip printing is disabled. Otherwise it builds one slip whose lines are
     * centred to the ribbon width; null entries, such as centred null text, are filtered out.
     */
    private List<List<String>> makeSaleSlip(BankOperationType type, Long amount, boolean completed, String saleToken) {
        if (!settings.isUsePrintSlip()) {
            return null;
        }
        int ribbonWidth = getRibbonWidth(fiscalPrinter);
        List<String> slip = Stream.of(
                        center(getReadableName(), ribbonWidth),
                        "",
                        center(getOperationDescription(type), ribbonWidth),
                        center(Now.localDateTime().format(DDMMYYYY_HHmm_dots_colon.formatter()), ribbonWidth),
                        "",
                        format(ribbonWidth,
                                ResBundleBank.getString("OPERATION_TOTAL", type.getDescription()),
                                CurrencyUtil.convertMoneyToText(amount)),
                        "",
                        center(completed
                                ? ResBundleBank.getString("OPERATION_COMPLETE")
                                : ResBundleBank.getString("OPERATION_REVOKED"), ribbonWidth),
                        ""
                )
                .filter(Objects::nonNull)
                .collect(toList());
        // With a sale token, adds a refund QR marker; for token abc this is
        // BARCODE{NewPaySBP;SALE_TOKEN:abc}, in the format that refund later reads back as
        // SALE_TOKEN.
        if (isNotBlank(saleToken)) {
            slip.add(center(ResBundleBank.getString("QR_FOR_REFUND"), ribbonWidth));
            slip.add("BARCODE{" + getProvider() + ";" + PaymentExtDataKey.SALE_TOKEN.name() + ":" + saleToken + "}");
        }
        return singletonList(slip);
    }

    public String getUserToken() {
        return settings.getUserToken();
    }

    /**
     * Saving a new token immediately repeats the account lookup on the caller's thread.
     */
    public void setUserToken(String value) {
        settings.setUserToken(value);
        initUserToken();
    }

    public String getAccountKey() {
        return settings.getAccountKey();
    }

    /**
     * Updates both the cached account and the persisted settings in one step.
     */
    public void setAccount(Account account) {
        settings.setAccount(this.account = account);
    }

    public boolean isUseProduction(){
        return settings.isUseProduction();
    }

    public void setUseProduction(boolean value){
        settings.setUseProduction(value);
    }

    public Boolean isPrintSlip() {
        return settings.isUsePrintSlip();
    }

    public void setPrintSlip(boolean value) {
        settings.setUsePrintSlip(value);
    }

    public void setUseDailyReport(boolean value) {
        settings.setUseDailyReport(value);
    }

    public boolean isUseDailyReport(){
        return settings.isUseDailyReport();
    }

    /**
     * Describes the cached account's name and active state, or says no account is assigned when
     * none is cached.
     */
    public String getAccountDescription() {
        if (account != null) {
            return ResBundleNewPay.getString("AccountAssigned", account.getName(), BooleanUtils.toString(account.isActive(), ResBundleNewPay.getString("ACTIVE"), ResBundleNewPay.getString("INACTIVE")));
        } else {
            return ResBundleNewPay.getString("NotAssigned");
        }
    }

    @Override
    public String getReadableName() {
        return ResBundleNewPay.getString("ReadableName");
    }

    /**
     * Used as the bank id in authorization data and as the prefix inside the refund QR marker.
     */
    @Override
    public String getProvider() {
        return PROVIDER_NAME;
    }

    @Override
    public Logger getLog() {
        return log;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @NotNull
    @Override
    public String getTag() {
        return "ЯндексПэй_СБП";
    }

    @Override
    public String getHelpText() {
        return ResBundleNewPay.getString("HELP_TEXT");
    }

    @Override
    public String getPaymentInstructionForDialog() {
        return ResBundleNewPay.getString("PAYMENT_INSTRUCTION_DIALOG");
    }

    @Override
    public String getPaymentInstructionForPrint() {
        return ResBundleNewPay.getString("PAYMENT_INSTRUCTION_PRINT");
    }

    @Override
    public String getPaymentHintForPrint() {
        return ResBundleNewPay.getString("PAYMENT_HINT_PRINT");
    }
}
