/*
 * Simulates a bank card terminal for the POS, answering sales, refunds and reversals with randomly
 * generated approval data and two printed slips after a configurable delay. It publishes itself
 * over RMI as "BankRemote" so that a remote controller can change delays, read the last request
 * and response, and queue a one-shot error. A queued error is read from a field or, when that is
 * null, from the stored EmulatorParams settings. The next transaction or daily log that checks it
 * throws a BankException and clears it in both places. Fixed report and service operations return
 * canned slip lines after a one-second pause.
 */
package ru.vallera.pos.bank.emulator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.AbstractBankPluginImpl;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankCard;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.cynelin.utils.RMIUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class BankEmulatorPlugin extends AbstractBankPluginImpl implements BankRemote {
    private static final Logger log = LoggerFactory.getLogger(BankEmulatorPlugin.class);

    /**
     * Report operations offered to the cashier; a single fixed entry whose action waits one second
     * and returns two short rows.
     */
    private final List<BankOperation> operations;
    /**
     * Service operations, key change and host connection check; each waits one second and returns
     * one slip stamped with the current date and time.
     */
    private final List<BankOperation> serviceOperations;

    private final String innerId = "Emulator";
    /**
     * Pause applied by dailyLog; the default of one second can be changed through
     * setDailyLogDuration.
     */
    private Duration dailyLogDuration = Duration.ofSeconds(1L);
    /**
     * Pause applied by sale, refund and reversal after the response is built; the default is five
     * seconds.
     */
    private Duration transactionDuration = Duration.ofSeconds(5L);

    /**
     * One-shot error set by nextTransactionFailed and cleared after the first check that throws
     * it; null means no error is queued here.
     */
    private String errorMessage;
    private AuthorizationData lastAuthorizationData;
    private SaleData lastRequestData;

    /**
     * Persistent settings that also hold the queued error, so getErrorMessage can fall back to
     * them when the field is null.
     */
    EmulatorParams emulatorParams;

    public BankEmulatorPlugin() {
        emulatorParams = SettingsManager.getSettings(EmulatorParams.class);

        operations = Collections.singletonList(new BankOperation(
                "Краткий отчет", () -> {
            ThreadUtils.sleep(1000);
            return Arrays.asList(
                    Arrays.asList("1", "2", "2"),
                    Arrays.asList("31", "2", "2")
            );
        }));

        serviceOperations = Arrays.asList(
                new BankOperation(
                        "Смена ключей", () -> {
                    ThreadUtils.sleep(1000);
                    return Collections.singletonList(
                            Arrays.asList(
                                    "           ОБРАЗЕЦБАНК          ",
                                    "Город    ул. Примерная д. 1 к.1 ",
                                    "              SP30              ",
                                    "                                ",
                                    "          ЗАГРУЗКА КЛЮЧЕЙ       ",
                                    "                                ",
                                    String.format("%s              %s",
                                            Now.localDate().format(Pattern.DDMMYYYY_dots.formatter()),
                                            Now.localTime().format(Pattern.HHmmss_colon.formatter())
                                    ),
                                    "ТЕРМИНАЛ:               00700091",
                                    "                                ",
                                    "            УСПЕШНО             ",
                                    "                                ",
                                    "КОД ОТВЕТА                   000",
                                    "№ ССЫЛКИ:           002524996034",
                                    "================================"
                            ));
                }),
                new BankOperation(
                        "Проверка соединения до хоста банка", () -> {
                    ThreadUtils.sleep(1000);
                    return Collections.singletonList(
                            Arrays.asList(
                                    "           ОБРАЗЕЦБАНК          ",
                                    "Город    ул. Примерная д. 1 к.1 ",
                                    "              SP30              ",
                                    "                                ",
                                    "        ПРОВЕРКА СОЕДИНЕНИЯ     ",
                                    "                                ",
                                    String.format("%s              %s",
                                            Now.localDate().format(Pattern.DDMMYYYY_dots.formatter()),
                                            Now.localTime().format(Pattern.HHmmss_colon.formatter())
                                    ),
                                    "ТЕРМИНАЛ:               00700091",
                                    "                                ",
                                    "       ВЫПОЛНЕНА УСПЕШНО.       ",
                                    "                                ",
                                    "================================",
                                    "                                ",
                                    "                                "
                            ));
                })
        );
    }

    @Override
    public void start() throws CashException {
        // The port comes from test settings; a failure to publish is only logged, so the plugin
        // still starts without remote control.
        int remotePort = SettingsManager.getSettings(TestSettings.class).getBankRemotePort();
        try {
            RMIUtils.publishRMI(this, "BankRemote", remotePort);
            log.info("BankEmulatorPlugin RMI on {} has bind", remotePort);
        } catch (Exception e) {
            log.error("BankEmulatorPlugin init error", e);
        }
    }

    @Override
    public boolean requestTerminalStateIfOnline() {
        System.out.println("requestOnline");
        return true;
    }

    @Override
    public boolean requestTerminalStateIfOffline() {
        System.out.println("requestOffline");
        return true;
    }

    @Override
    public AuthorizationData sale(SaleData saleData, Consumer<String> listener) throws BankException {
        // Recorded before the response is built, so when a queued error is thrown the request is
        // still visible while lastAuthorizationData keeps the previous response.
        lastRequestData = saleData;
        lastAuthorizationData = createAuthorizationData(saleData, BankOperationType.SALE);
        // The delay follows a successful build; an error is thrown at once without waiting.
        ThreadUtils.sleep(transactionDuration);
        return lastAuthorizationData;
    }

    @Override
    public AuthorizationData refund(RefundData refundData, Consumer<String> listener) throws BankException {
        // RefundData is stored in a SaleData field, so it must be a SaleData subtype; the same
        // holds for ReversalData below.
        lastRequestData = refundData;
        lastAuthorizationData = createAuthorizationData(refundData, BankOperationType.REFUND);
        ThreadUtils.sleep(transactionDuration);
        return lastAuthorizationData;
    }

    @Override
    public AuthorizationData reversal(ReversalData reversalData, Consumer<String> listener) throws BankException {
        lastRequestData = reversalData;
        lastAuthorizationData = createAuthorizationData(reversalData, BankOperationType.REVERSAL);
        ThreadUtils.sleep(transactionDuration);
        return lastAuthorizationData;
    }

    /**
     * Does nothing when no non-blank error is queued. With authData it marks the response as
     * failed with the error text and throws it inside the exception; with null it throws a
     * message-only exception. The finally block clears the error in the field and the settings, so
     * each queued error fails exactly one check.
     */
    private void getErrorIfNeed(AuthorizationData authData) throws BankException {
        if (StringUtils.isNotBlank(getErrorMessage())) {
            try {
                if (authData != null) {
                    authData.setMessage(getErrorMessage());
                    authData.setStatus(false);
                    throw new BankException(authData);
                } else {
                    throw new BankException(getErrorMessage());
                }
            } finally {
                nextTransactionFailed(null);
            }
        }
    }

    @NotNull
    private BankCard getBankCard() {
        BankCard bc = new BankCard();
        bc.setCardNumber(StringUtils.repeat('*', 12) + RandomStringUtils.randomNumeric(4));
        bc.setCardType(Arrays.asList("MasterCard", "Maestro", "VISA").get(RandomUtils.nextInt(0, 3)));
        bc.setExpiryDate(DateConverters.toDate(
                Now.localDate().plusMonths(RandomUtils.nextLong(0, 30))
        ));
        return bc;
    }

    /**
     * Fills an approved response, applies any queued error, then attaches a cashier slip and a
     * customer slip in that order.
     */
    private AuthorizationData createAuthorizationData(SaleData saleData, BankOperationType bankOperationType) throws BankException {
        List<List<String>> slips = new ArrayList<>();
        AuthorizationData ad = new AuthorizationData();
        if (saleData != null) {
            ad.setAmount(saleData.getAmount());
        }
        ad.setOperationType(bankOperationType);
        ad.setDate(new Date());
        // Random identifiers: a 6-digit auth code, a 32-character upper-case reference, and a host
        // transaction id and result code in the range 111 to 999.
        ad.setAuthCode(RandomStringUtils.randomNumeric(6));
        ad.setRefNumber(RandomStringUtils.randomAlphanumeric(32).toUpperCase());
        ad.setHostTransId(RandomUtils.nextLong(111, 1000));
        if (saleData != null) {
            ad.setCashTransId(saleData.getCashTransId());
        }
        ad.setCard(getBankCard());
        // Only SALE gets code 1; refunds and reversals both get 3.
        ad.setOperationCode(bankOperationType == BankOperationType.SALE ? 1L : 3L);
        ad.setTerminalId(getTerminalID());
        ad.setMerchantId("777");
        ad.setResponseCode(RandomStringUtils.randomNumeric(4));
        ad.setResultCode(RandomUtils.nextLong(111, 1000));
        ad.setStatus(true);
        ad.setMessage("ОДОБРЕНО");

        // Runs before any slip is built, so a failed response carries no slips and is delivered
        // only through the thrown exception.
        getErrorIfNeed(ad);

        slips.add(generateFirstSlip(ad, bankOperationType));
        slips.add(generateSecondSlip(ad, bankOperationType));
        ad.setSlips(slips);

        return ad;
    }

    private List<String> generateSlip(AuthorizationData authData, BankOperationType bankOperationType) {
        // Repeats the queued-error check; because the earlier check clears the error when it
        // throws, this one throws only if an error was queued after that point.
        getErrorIfNeed(authData);

        List<String> list = new ArrayList<>();
        // Slips are 29 characters wide: headings are centred, and each label is followed by its
        // value left-padded to the remaining width.
        list.add(StringUtils.center("ОАО \"Банк  ЗООПАРК\"", 29));
        list.add(StringUtils.center("ул. Макакина, д.27", 29));
        list.add("Терминал" + StringUtils.leftPad(innerId, 29 - "Терминал".length()));
        list.add(StringUtils.center(Now.localDateTime().format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter()), 29));
        list.add("");
        // Any operation type other than REFUND or REVERSAL gets the sale heading.
        switch (bankOperationType) {
            case REFUND:
                list.add(StringUtils.center("ВОЗВРАТ ПОКУПКИ", 29));
                break;
            case REVERSAL:
                list.add(StringUtils.center("ОТМЕНА ПОКУПКИ", 29));
                break;
            case SALE:
            default:
                list.add(StringUtils.center("ОПЛАТА ПОКУПКИ", 29));
                break;
        }
        if (authData != null) {
            // The message is truncated to 29 characters before centring, so a long error or
            // approval text never widens the slip.
            list.add(StringUtils.center(StringUtils.truncate(
                    authData.getMessage(),
                    29),
                    29));
            list.add("");
            list.add("Сумма операции" + StringUtils.leftPad(
                    BigDecimal.valueOf(authData.getAmount().longValue() / 100D).setScale(2, RoundingMode.HALF_UP) + " RUB",
                    29 - "Сумма операции".length()));
            list.add("");
            list.add("Код ответа" + StringUtils.leftPad(authData.getResponseCode(), 29 - "Код ответа".length()));
            list.add("Код авторизации" + StringUtils.leftPad(authData.getAuthCode(), 29 - "Код авторизации".length()));
            BankCard card = authData.getCard();
            // The 16-character masked number padded after "Карта" (5 characters) fills 24
            // positions, giving a 29-character line.
            list.add("Карта" + StringUtils.leftPad(card.getCardNumber(), 29 - "Карта".length()));
            list.add(StringUtils.rightPad(card.getCardType(), 24) + new SimpleDateFormat("MM/yy").format(card.getExpiryDate()));
        }
        list.add("");
        list.add("");
        list.add(StringUtils.repeat("_", 29));
        return list;
    }

    private List<String> generateFirstSlip(AuthorizationData authData, BankOperationType bankOperationType) {
        getErrorIfNeed(authData);

        List<String> list = generateSlip(authData, bankOperationType);
        // Cashier copy, first in the slip list, ends with a centred cashier-signature line.
        list.add(StringUtils.center("(Подпись кассира)", 29));
        return list;
    }

    private List<String> generateSecondSlip(AuthorizationData authData, BankOperationType bankOperationType) {
        List<String> list = generateSlip(authData, bankOperationType);
        // Customer copy, second in the slip list, ends with the client-signature line indented by
        // fixed spaces.
        list.add("           (Подпись клиента)");
        return list;
    }

    @Override
    public List<List<String>> dailyLog(Consumer<String> messageListener) throws BankException {
        // A queued error fails the daily log with a message-only exception, before any delay.
        getErrorIfNeed(null);
        ThreadUtils.sleep(dailyLogDuration);
        return Collections.singletonList(Arrays.asList("Olololo", "data", innerId));
    }

    @Override
    public String getReadableName() {
        return "Эмулятор";
    }

    @Override
    public String getProvider() {
        return "emulator";
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void setDailyLogDuration(Duration dailyLogDuration) {
        this.dailyLogDuration = dailyLogDuration;
    }

    @Override
    public void setTransactionDuration(Duration transactionDuration) {
        this.transactionDuration = transactionDuration;
    }

    @Override
    public void setTransactionDuration(long milliseconds) {
        this.transactionDuration = Duration.ofMillis(milliseconds);
    }

    @Override
    public void nextTransactionFailed(String errorMessage) {
        // Writes the same value to the field and to the settings; passing null clears both and
        // cancels a queued error.
        this.emulatorParams.setNextErrorMessage(this.errorMessage = errorMessage);
    }

    private String getErrorMessage() {
        // The field wins when non-null; otherwise the value stored in the settings is used.
        return ObjectUtils.defaultIfNull(this.errorMessage, emulatorParams.getNextErrorMessage());
    }

    @Override
    public AuthorizationData getLastAuthorizationData() {
        // Response from the last call that completed without an error; it stays null until then.
        return lastAuthorizationData;
    }

    @Override
    public SaleData getLastRequestData() {
        return lastRequestData;
    }

    @Override
    public List<? extends BankOperation> getAvailableOperations() {
        return operations;
    }

    @Override
    public List<? extends BankOperation> getAvailableServiceOperations() {
        return serviceOperations;
    }
}
