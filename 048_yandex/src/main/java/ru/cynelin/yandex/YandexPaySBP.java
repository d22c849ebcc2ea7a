/*
 * Connects the POS to an online QR payment service. A sale starts by posting a payment request and
 * showing the returned QR key. A status waiter then calls back into this object through the
 * listener methods, which store the latest payment or connection-error event in atomic references.
 * waitOrderStatus polls those references every 100 ms until a result arrives, its timer runs out
 * or interrupt raises the flag, and it turns the result into authorization data with optional slip
 * lines. Refunds, operation reports and account selection all use the same settings object and
 * server helper, and initSale must run before waitOrderStatus because it clears old events and
 * starts the waiter for the new sale token.
 */
package ru.cynelin.yandex;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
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
import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.cynelin.payment_systems.PaymentSystemSaleData;
import ru.cynelin.payment_systems.ReportOperation;
import ru.cynelin.reports.ReportRangeDate;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.Timer;
import ru.cynelin.yandex.domain.Account;
import ru.cynelin.yandex.domain.AccountsListRequest;
import ru.cynelin.yandex.domain.AccountsListResponse;
import ru.cynelin.yandex.domain.BaseResponse;
import ru.cynelin.yandex.domain.CancelRequest;
import ru.cynelin.yandex.domain.PaymentRequest;
import ru.cynelin.yandex.domain.PaymentResponse;
import ru.cynelin.yandex.domain.PaymentStatusRequest;
import ru.cynelin.yandex.domain.RefundRequest;
import ru.cynelin.yandex.domain.ReportData;
import ru.cynelin.yandex.domain.ReportRequest;
import ru.cynelin.yandex.domain.ReportResponse;
import ru.cynelin.yandex.exception.YandexPayNeedCheckTransactionStatusException;
import ru.cynelin.yandex.socket.ConnectionErrorEvent;
import ru.cynelin.yandex.socket.PaymentEvent;
import ru.cynelin.yandex.socket.PaymentListener;
import ru.cynelin.yandex.socket.PaymentStatusWaiter;
import ru.cynelin.yandex.socket.YandexPayChecker;

public class YandexPaySBP implements PaymentSystemPlugin, PaymentListener {

    /**
     * Regular expression for a string of exactly 18 decimal digits when applied as a full match,
     * for example with String.matches.
     */
    public static final String USER_TOKEN_PATTERN = "\\d{18}";
    public static final String PROVIDER_NAME = "YandexPaySBP";

    /**
     * задается в секундах
     **/
    static final Integer TTL = 600;
    /**
     * Encoded into the QR image that validateProperties attaches to its configuration error, so
     * the cashier can scan it for setup instructions.
     */
    private static final String SETTINGS_DESCRIPTION_URL =
            "https://help.vendor.example/kb/payment-qr-setup/";

    /**
     * TTL of 600 seconds plus 6, so 606 seconds. When it passes, waitOrderStatus does not give up;
     * it flags a need-to-check-status error and queries the server once more.
     */
    private static final Duration WAIT_CUSTOMER_TIMEOUT = Duration.ofSeconds(TTL + 6);

    /**
     * Cleared at the start of each waitOrderStatus and set by interrupt, which may run on another
     * thread. Its only job is to end the polling loop.
     */
    private final AtomicBoolean interrupted = new AtomicBoolean(false);
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final YandexPaySettings settings;
    private final YandexPayServerHelper helper;
    /**
     * Written by onPaymentComplete on the waiter's thread and taken with getAndSet(null) by the
     * polling loop, so each stored event is handled once; a newer event overwrites one not yet
     * read.
     */
    private final AtomicReference<PaymentEvent> paymentEvent = new AtomicReference<>();
    /**
     * Non-null means the polling loop must query the payment status directly. Set by
     * onConnectionError or by timer expiry, and cleared by initSale and when the stored exception
     * is thrown.
     */
    private final AtomicReference<BankCommunicationException> connectionErrorEvent = new AtomicReference<>();
    private final BufferedImage settingsDescriptionImage;

    private PaymentStatusWaiter paymentStatusChecker;
    /**
     * Cached copy of the account last passed to setAccount; used only by getAccountDescription and
     * may be null.
     */
    private Account account = null;
    /**
     * Filled by a callback once the printer bean becomes available, so it can still be null during
     * early report or slip building. It only feeds getRibbonWidth.
     */
    private FiscalPrinter fiscalPrinter;
    /**
     * Key of the most recent successful initSale only; getSaleQRCode reads it right after setting
     * it.
     */
    private String qrKey;
    private boolean canCheckStatus;

    public YandexPaySBP() {
        this(new YandexPayServerHelper(), SettingsManager.getSettings(YandexPaySettings.class), new YandexPayChecker());
    }

    /**
     * Order matters: the printer callback is registered and the setup image built before the
     * waiter is wired to this listener and helper. The account lookup then runs on the core
     * executor so construction does not wait on the network.
     */
    public YandexPaySBP(YandexPayServerHelper helper, YandexPaySettings settings, PaymentStatusWaiter paymentStatusChecker) {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> this.fiscalPrinter = obj);
        this.helper = helper;
        this.settings = settings;
        this.settingsDescriptionImage = getSettingsDescriptionImage();
        initSockets(paymentStatusChecker);
        CoreExecutor.runAsync(this::initUserToken, getClass());
    }

    /**
     * Draws a 270 by 270 pixel QR code; if encoding throws, the plugin's own getImage result is
     * used instead, so the field is never left unset by an exception.
     */
    private BufferedImage getSettingsDescriptionImage() {
        try {
            return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(SETTINGS_DESCRIPTION_URL, BarcodeFormat.QR_CODE, 270, 270));
        } catch (Exception e) {
            return getImage();
        }
    }

    /**
     * Must run before any initSale, because initSale calls start on the waiter. It registers this
     * object to receive payment and connection-error callbacks and hands the waiter the shared
     * helper.
     */
    private void initSockets(PaymentStatusWaiter paymentStatusChecker) {
        this.paymentStatusChecker = paymentStatusChecker;
        this.paymentStatusChecker.setListener(this);
        this.paymentStatusChecker.setHelper(helper);
    }

    @Override
    public List<? extends ReportOperation> getAvailableOperations() {
        return Collections.singletonList(new ReportOperation(
                "Отчет об операциях",
                range -> getReport(range.excludeEnd())
        ));
    }

    @Override
    public List<String> dailyLog(LocalDateTime startTime, CloseShiftListener closeShiftListener) throws BankException {
        if (!settings.isUseDailyReport()) {
            return Collections.emptyList();
        }
        return runAsync(
                closeShiftListener,
                () -> getReport(ReportRangeDate.of(startTime, Now.localDateTime())),
                Duration.ofSeconds(25)
        );
    }

    /**
     * Runs the report on the core executor and blocks for it. A timeout gives an empty list rather
     * than an error, and an interrupt from the listener completes the future early with an empty
     * list, so get returns at once. A BankException thrown inside the action is unwrapped from
     * ExecutionException and rethrown as is; other causes are wrapped.
     */
    private List<String> runAsync(CloseShiftListener closeShiftListener, Supplier<List<String>> action, Duration timeout) throws BankException {
        CompletableFuture<List<String>> dailyFuture = CompletableFuture.supplyAsync(action, CoreExecutor.getExecutor());
        try {
            closeShiftListener.showNewStatus(V.L("Settings.PaymentSystem.Reporting", getReadableName()), true);
            // Completing the future from the interrupt callback is what lets the waiting get below
            // return without waiting for the request.
            closeShiftListener.onInterrupt(() -> dailyFuture.complete(Collections.emptyList()));
            return (timeout != null) ?
                    dailyFuture.get(timeout.toMillis(), TimeUnit.MILLISECONDS) :
                    dailyFuture.get();
        } catch (TimeoutException e) {
            return Collections.emptyList();
        } catch (InterruptedException e) {
            throw new BankException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof BankException) {
                throw (BankException) e.getCause();
            }
            throw new BankException(e);
        }
    }

    /**
     * Checks the user token, fetches report data and formats it as text lines centred to the
     * printer's ribbon width. For each operation it writes an id, token, date, sum, acquiring rate
     * and type block closed by a dash line, with an extra line for voided ones.
     */
    private List<String> getReport(ReportRangeDate range) {
        validateUserToken();
        ReportResponse response;
        try {
            response = helper.getRequestForObject(new ReportRequest(range));
            // A null or zero error code counts as success; any other value becomes a
            // BankExecutionException carrying the server's error text.
            if (response.getCodeError() != null && response.getCodeError() != 0) {
                throw new BankExecutionException(response.getError());
            }
            ReportData data = response.getData();
            int ribbonWidth = getRibbonWidth(fiscalPrinter);
            List<String> report = new ArrayList<>();
            report.add(StringUtils.center(getReadableName(), ribbonWidth));
            report.add("");
            report.add(StringUtils.center("ОТЧЕТ ОБ ОПЕРАЦИЯХ", ribbonWidth));
            report.add(StringUtils.center(String.format("C %s по %s",
                    range.getBegin().format(Pattern.DDMMYYYY_HHmm_dash_colon.formatter()),
                    range.getEnd().format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter())), ribbonWidth));
            report.add("");
            // With no operations only a no-data line and one divider are written. Otherwise the
            // header shows the total count from getPaymentsNewpay, not the size of the operations
            // list.
            if (data.getOperations().isEmpty()) {
                report.add(StringUtils.center("ДАННЫЕ ОТСУТСТВУЮТ", ribbonWidth));
                report.add(StringUtils.repeat('-', ribbonWidth));
            } else {
                report.add(format(ribbonWidth, "ВСЕГО ОПЕРАЦИЙ", String.valueOf(data.getPaymentsNewpay())));
                report.add(StringUtils.repeat('-', ribbonWidth));
            }
            data.getOperations().forEach(operation -> {
                report.add(format(ribbonWidth, "Id операции", String.valueOf(operation.getId())));
                report.add(format(ribbonWidth, "Токен операции", operation.getSaleToken()));
                report.add(format(ribbonWidth, "Дата операции", operation.getLocalDateTime().format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter())));
                report.add(format(ribbonWidth, "Сумма операции", CurrencyUtil.formatSum(operation.getTotalCost())));
                report.add(format(ribbonWidth, "Процент эквайринга", CurrencyUtil.formatSum(operation.getEqvRate())));
                report.add(format(ribbonWidth, "Тип операции", operation.getSourceDescription()));
                if (operation.isVoided()) {
                    report.add(StringUtils.center("ТРАНЗАКЦИЯ ОТМЕНЕНА", ribbonWidth));
                }
                report.add(StringUtils.repeat('-', ribbonWidth));
            });
            return report;

        } catch (BankExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new BankExecutionException(e.getMessage());
        }
    }

    /**
     * Does nothing without a user token or when the account list is null. A single account is
     * chosen whatever key is stored. With several accounts and a stored key, the account with that
     * key is chosen, or null is stored if none matches. With several and no key, nothing changes.
     * Errors are only logged, so the background call from the constructor cannot fail.
     */
    private void initUserToken() {
        if (getUserToken() == null) {
            return;
        }
        try {
            AccountsListResponse accounts = getAccounts();
            if (accounts == null) {
                return;
            }
            if (accounts.size() == 1) {
                setAccount(accounts.iterator().next());
            } else if (getAccountKey() != null) {
                setAccount(accounts
                        .stream()
                        .filter(a -> a.getKey().equals(getAccountKey()))
                        .findFirst()
                        .orElse(accounts.size() == 1 ? accounts.iterator().next() : null));
            }
        } catch (Exception e) {
            log.warn("Can't get accounts list. Exception is {}", e.getMessage());
        }
    }

    /**
     * The message uses a non-breaking-space dash as both prefix and separator, so each failed
     * check appears on its own bulleted line. Here the only check is a blank user token.
     */
    public void validateUserToken() throws BankException {
        StringJoiner message = new StringJoiner("\n\u00a0-\u00a0", ResBundleBank.getString("VALIDATION_ERROR") + ":\n\u00a0-\u00a0", "");
        boolean hasError = false;
        if (StringUtils.isBlank(getUserToken())) {
            message.add("Код филиала (user-token)");
            hasError = true;
        }
        if (hasError) {
            throw new BankException(message.toString());
        }
    }

    @Override
    public void validateConnection() throws BankException {
        validateProperties();
        PaymentSystemSaleData sd = new PaymentSystemSaleData();
        try {
            sd.setBankId(getProvider());
            sd.setAmount(1L);
            sd.setCashTransId(RandomUtils.nextLong(10000000L, Long.MAX_VALUE));
            sd.setOrderNumber(UUID.randomUUID().toString().replace("-", ""));
            sd.setOrderCreateTime(Now.localDateTime());
            initSale(sd);
            ThreadUtils.sleep(Duration.ofMillis(300));
        } finally {
            interrupt(sd);
        }
    }

    /**
     * Both the user token and the account key must be non-blank. Otherwise the error carries setup
     * text and the setup QR image, so the UI can show how to configure the service.
     */
    private void validateProperties() throws BankException {
        if (StringUtils.isBlank(getUserToken()) || StringUtils.isBlank(getAccountKey())) {
            throw new InvalidConfigurationException(
                    "Процентная ставка до 1,2%, в зависимости от оборота.\n\n" +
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
    public boolean canCheckStatus() {
        return canCheckStatus;
    }

    @Override
    public AuthorizationData initSale(PaymentSystemSaleData saleData) throws BankException {
        validateProperties();
        canCheckStatus = false;
        try {
            PaymentResponse response = helper.postRequestForObject(new PaymentRequest(saleData, TTL));
            if (response.getCodeError() != null && response.getCodeError() != 0)
                throw new BankAuthorizationException(response.getError());
            saleData.setClientToken(response.getSaleToken());
            qrKey = response.getQrKey();
            paymentEvent.set(null);
            connectionErrorEvent.set(null);
            canCheckStatus = false;
            // The waiter tracks the sale by the token the server returned; the same token was
            // saved into saleData for later status queries.
            paymentStatusChecker.start(null, null, response.getSaleToken());
        } catch (BankAuthorizationException e) {
            throw e;
        } catch (Exception e) {
            throw new BankException(e.getMessage());
        }
        return null; // see onPaymentComplete
    }

    @Override
    public void onPaymentComplete(PaymentEvent paymentEvent) {
        try {
            log.debug(
                    "Payment event received:\n{}",
                    helper.getServerMapper().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(paymentEvent)
            );
        } catch (Exception ignore) {
        }
        this.paymentEvent.set(paymentEvent);
    }

    @Override
    public void onConnectionError(ConnectionErrorEvent connectionErrorEvent) {
        log.error("ConnectionError event received:\n{}", connectionErrorEvent.getMessage());
        this.connectionErrorEvent.set(new YandexPayNeedCheckTransactionStatusException(this, ResBundleYandexPay.getString("CheckTransaction")));
    }

    @Override
    public AuthorizationData waitOrderStatus(PaymentSystemSaleData saleData) throws BankException {
        Timer timer = Timer.of(WAIT_CUSTOMER_TIMEOUT);
        interrupted.set(false);

        while (!interrupted.get()) {
            // After a connection error the server is asked directly. Code 1 with status 0 is
            // treated as still undecided: the waiter is stopped and the stored exception is thrown
            // and cleared. Any other answer is stored as the payment event and handled just below
            // in the same pass.
            if (connectionErrorEvent.get() != null) {
                try {
                    PaymentEvent response = helper.getRequestForObject(new PaymentStatusRequest(saleData.getClientToken()));
                    if (response.getCode() == 1 && response.getStatus() == 0) {
                        paymentStatusChecker.stop();
                        throw connectionErrorEvent.getAndSet(null);
                    }
                    paymentEvent.set(response);
                } catch (YandexPayNeedCheckTransactionStatusException e) {
                    throw e;
                } catch (Exception e) {
                    // The status request itself failed, so the sale is cancelled before the stored
                    // exception is raised.
                    interrupt(saleData);
                    throw connectionErrorEvent.getAndSet(null);
                }
            }

            if (paymentEvent.get() != null) {
                PaymentEvent payment = paymentEvent.getAndSet(null);
                // A failed result still produces a slip marked revoked, attached to the exception
                // so it can be printed.
                if (!payment.isResult()) {
                    throw new BankAuthorizationException(
                            ResBundleBank.getString("OPERATION_REVOKED"),
                            new AuthorizationData()
                                    .setSlips(makeSaleSlip(BankOperationType.SALE, saleData.getAmount(), payment.isResult(), payment.getSaleToken()))
                    );
                }
                return getAuthDataForSale(saleData, payment.isResult(), payment.getSaleToken());
            }
            if (timer.isExpired()) {
                // Converts expiry into the same path as a connection error, so the next pass
                // queries the status rather than ending the loop.
                connectionErrorEvent.set(new YandexPayNeedCheckTransactionStatusException(this, ResBundleYandexPay.getString("CheckTransaction")));
            }
            ThreadUtils.sleep(100);
        }
        return null;
    }

    public PaymentEvent getCheckPaymentStatus(PaymentSystemSaleData saleData) {
        return helper.getRequestForObject(new PaymentStatusRequest(saleData.getClientToken()));
    }

    @Override
    public AuthorizationData getPaymentStatus(PaymentSystemSaleData saleData) {
        try {
            PaymentEvent payment = getCheckPaymentStatus(saleData);

            if (payment.getStatus() == 0) {
                throw new YandexPayNeedCheckTransactionStatusException(this, ResBundleYandexPay.getString("StatusUnknown"));
            }
            if (!payment.isResult()) {
                throw new BankAuthorizationException(
                        ResBundleBank.getString("OPERATION_REVOKED"),
                        new AuthorizationData()
                                .setSlips(makeSaleSlip(BankOperationType.SALE, saleData.getAmount(), payment.isResult(), payment.getSaleToken()))
                );
            }
            return getAuthDataForSale(saleData, payment.isResult(), saleData.getClientToken());
        } catch (YandexPayNeedCheckTransactionStatusException e) {
            throw e;
        } catch (Exception e) {
            interrupt(saleData);
            throw e;
        }
    }

    @Override
    public void interrupt(PaymentSystemSaleData saleData) {
        try {
            paymentStatusChecker.stop();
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
            if (!ObjectUtils.allNotNull(saleToken)) {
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

    /**
     * The cast works only when the helper returned an account list. Otherwise a BaseResponse with
     * a non-zero error code becomes BankExecutionException, and anything else becomes
     * BaseServerException.
     */
    public AccountsListResponse getAccounts() {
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

    /**
     * Stores the sale token in the ext data so refund can read it back later. Slips are null when
     * slip printing is off.
     */
    public AuthorizationData getAuthDataForSale(PaymentSystemSaleData saleData, boolean completed, String saleToken) {
        AuthorizationData authData = getAuthorizationData();
        authData.setOperationCode(1L);
        authData.setOperationType(BankOperationType.SALE);
        authData.setResultCode(0L);
        authData.setAmount(saleData.getAmount());
        authData.addExtData(PaymentExtDataKey.SALE_TOKEN, saleToken);
        authData.setSlips(makeSaleSlip(authData.getOperationType(), saleData.getAmount(), completed, saleToken));
        return authData;
    }

    /**
     * The refund amount is the original sale amount, so only full refunds are described; no slip
     * is attached.
     */
    private AuthorizationData getAuthDataForRefund(RefundData refundData) {
        AuthorizationData authData = getAuthorizationData();
        authData.setOperationCode(3L);
        authData.setOperationType(BankOperationType.REFUND);
        authData.setResultCode(0L);
        authData.setAmount(refundData.getOriginalSaleTransactionAmount());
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
        authData.setMessage(ResBundleYandexPay.getString("Approved"));
        return authData;
    }

    /**
     * Returns null when slip printing is off; otherwise one slip with a header, date, total and
     * complete or revoked line, with null lines dropped. A non-blank token adds a barcode marker
     * line, for example "BARCODE{YandexPaySBP;SALE_TOKEN:abc}" for token abc.
     */
    private List<List<String>> makeSaleSlip(BankOperationType type, Long amount, boolean completed, String saleToken) {
        if (!settings.isUsePrintSlip()) {
            return null;
        }
        int ribbonWidth = getRibbonWidth(fiscalPrinter);
        List<String> slip = Stream.of(
                StringUtils.center(getReadableName(), ribbonWidth),
                "",
                StringUtils.center(getOperationDescription(type), ribbonWidth),
                StringUtils.center(Now.localDateTime().format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()), ribbonWidth),
                "",
                format(ribbonWidth, ResBundleBank.getString("OPERATION_TOTAL", type.getDescription()), CurrencyUtil.convertMoneyToText(amount)),
                "",
                StringUtils.center(
                        completed ? ResBundleBank.getString("OPERATION_COMPLETE") : ResBundleBank.getString("OPERATION_REVOKED"),
                        ribbonWidth),
                ""
        ).filter(Objects::nonNull).collect(Collectors.toList());

        if (StringUtils.isNotBlank(saleToken)) {
            slip.add(StringUtils.center(ResBundleBank.getString("QR_FOR_REFUND"), ribbonWidth));
            slip.add("BARCODE{" + getProvider() + ";" + PaymentExtDataKey.SALE_TOKEN.name() + ":" + saleToken + "}");
        }

        return Collections.singletonList(slip);
    }

    public String getUserToken() {
        return settings.getUserToken();
    }

    /**
     * Re-runs the account lookup at once on the caller's thread, so a new token can change the
     * chosen account before this returns.
     */
    public void setUserToken(String value) {
        settings.setUserToken(value);
        initUserToken();
    }

    public String getAccountKey() {
        return settings.getAccountKey();
    }

    /**
     * Updates the cached field and the settings in one step, so both always hold the same account,
     * including null.
     */
    public void setAccount(Account account) {
        settings.setAccount(this.account = account);
    }

    public Boolean isPrintSlip() {
        return settings.isUsePrintSlip();
    }

    public void setPrintSlip(boolean value) {
        settings.setUsePrintSlip(value);
    }

    public boolean isUseDailyReport() {
        return settings.isUseDailyReport();
    }

    public void setUseDailyReport(boolean value) {
        settings.setUseDailyReport(value);
    }

    /**
     * Shows the account name with an active or inactive label, or a not-assigned text when no
     * account is cached.
     */
    public String getAccountDescription() {
        if (account != null) {
            return ResBundleYandexPay.getString(
                    "AccountAssigned",
                    account.getName(),
                    BooleanUtils.toString(
                            account.isActive(),
                            ResBundleYandexPay.getString("ACTIVE"),
                            ResBundleYandexPay.getString("INACTIVE")
                    )
            );
        }
        return ResBundleYandexPay.getString("NotAssigned");
    }

    @Override
    public String getReadableName() {
        return ResBundleYandexPay.getString("ReadableName");
    }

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
        // Fixed tag, independent of the localized readable name.
        return "ЯндексПэй_СБП";
    }

    @Override
    public String getHelpText() {
        return ResBundleYandexPay.getString("HELP_TEXT");
    }

    @Override
    public String getPaymentInstructionForDialog() {
        return ResBundleYandexPay.getString("PAYMENT_INSTRUCTION_DIALOG");
    }

    @Override
    public String getPaymentInstructionForPrint() {
        return ResBundleYandexPay.getString("PAYMENT_INSTRUCTION_PRINT");
    }

    @Override
    public String getPaymentHintForPrint() {
        return ResBundleYandexPay.getString("PAYMENT_HINT_PRINT");
    }
}
