/*
 * Emulates a bank card terminal for the POS. Sale, refund and reversal build random approved
 * authorization data with two text slips, then wait a configurable delay. The daily log returns a
 * fixed report. The instance publishes itself over RMI as BankRemote, so a test process can change
 * the delays, read back the last request and result, and arm a one-shot failure. An armed error
 * message, kept in memory and in EmulatorParams, makes the next authorization or dailyLog call
 * throw a BankException and is then cleared.
 */
package ru.vallera.pos.bank.emulator;

import static java.lang.String.format;
import static java.lang.System.out;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;
import static org.apache.commons.lang3.RandomStringUtils.randomNumeric;
import static org.apache.commons.lang3.RandomUtils.nextInt;
import static org.apache.commons.lang3.RandomUtils.nextLong;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.repeat;
import static ru.vallera.pos.bank.datastruct.BankOperationType.REVERSAL;
import static ru.vallera.pos.bank.datastruct.BankOperationType.SALE;
import static ru.vallera.pos.settings.SettingsManager.getSettings;
import static ru.cynelin.utils.RMIUtils.publishRMI;
import static ru.cynelin.utils.concurrent.ThreadUtils.sleep;
import static ru.cynelin.utils.formatters.Pattern.DDMMYYYY_HHmmss_dots_colon;
import static ru.cynelin.utils.formatters.Pattern.DDMMYYYY_dots;
import static ru.cynelin.utils.formatters.Pattern.HHmmss_colon;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.RandomStringUtils;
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
import ru.vallera.pos.settings.TestSettings;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class BankEmulatorPlugin extends AbstractBankPluginImpl implements BankRemote {

	private static final Logger log = LoggerFactory.getLogger(BankEmulatorPlugin.class);
	/**
	 * Width in characters of each sale slip line. Label-plus-leftPad lines are sized so that label
	 * and value together fill exactly this width.
	 */
	public static final int SLIP_WIDTH = 29;
	private final List<BankOperation> operations;
	private final List<BankOperation> serviceOperations;
	private final String innerId = "Emulator";
	/**
	 * These delays are applied after the result is built, so callers wait as they would on a real
	 * terminal. They can be changed at runtime through BankRemote.
	 */
	private Duration dailyLogDuration = Duration.ofSeconds(1);
	private Duration transactionDuration = Duration.ofSeconds(2);
	/**
	 * Pending error held in memory; it takes precedence over the persisted one in getErrorMessage.
	 */
	private String errorMessage;
	/**
	 * Holds the latest result for remote inspection. It is not updated when authorization throws,
	 * so it keeps the previous successful value.
	 */
	private AuthorizationData lastAuthorizationData;
	private SaleData lastRequestData;

	/**
	 * Persisted emulator settings, fetched when the plugin is constructed; they also carry the
	 * pending error across restarts.
	 */
	EmulatorParams emulatorParams = getSettings(EmulatorParams.class);

	public BankEmulatorPlugin() {
		// The single regular operation waits one second and returns two rows of three values each.
		operations = singletonList(new BankOperation("Краткий отчет", () -> {
			sleep(1000);
			return asList(asList("1", "2", "2"), asList("31", "2", "2"));
		}));
		// Each service operation waits one second and returns one fixed 32-character-wide slip
		// stamped with the current date and time.
		serviceOperations = asList(
				new BankOperation("Смена ключей", () -> {
					sleep(1000);
					return singletonList(
							asList("           ТЕСТСЕРВИС           ",
									"Город    ул. Примерная д. 1 к.1 ",
									"              SP30              ",
									"                                ",
									"          ЗАГРУЗКА КЛЮЧЕЙ       ",
									"                                ",
									format("%s              %s", Now.localDate().format(DDMMYYYY_dots.formatter()),
											Now.localTime().format(HHmmss_colon.formatter())),
									"ТЕРМИНАЛ:               00700091",
									"                                ",
									"            УСПЕШНО             ",
									"                                ",
									"КОД ОТВЕТА                   000",
									"№ ССЫЛКИ:           002524996034",
									"================================"));
				}),
				new BankOperation("Проверка соединения до хоста банка", () -> {
					sleep(1000);
					return singletonList(
							asList("           ТЕСТСЕРВИС           ",
									"Город    ул. Примерная д. 1 к.1 ",
									"              SP30              ",
									"                                ",
									"        ПРОВЕРКА СОЕДИНЕНИЯ     ",
									"                                ",
									format("%s              %s", Now.localDate().format(DDMMYYYY_dots.formatter()),
											Now.localTime().format(HHmmss_colon.formatter())),
									"ТЕРМИНАЛ:               00700091",
									"                                ",
									"       ВЫПОЛНЕНА УСПЕШНО.       ",
									"                                ",
									"================================",
									"                                ",
									"                                "));
				}));

	}

	public void start() throws CashException {
		int remotePort = getSettings(TestSettings.class).getBankRemotePort();
		try {
			// A publish failure is only logged, so start returns normally and the plugin runs
			// without remote control.
			publishRMI(this, "BankRemote", remotePort);
			log.info("BankEmulatorPlugin RMI on {} has bind", remotePort);
		} catch (Exception e) {
			log.error("BankEmulatorPlugin init error", e);
		}
	}

	/**
	 * Terminal state checks only print a marker and report success.
	 */
	public boolean requestTerminalStateIfOnline() {
		out.println("requestOnline");
		return true;
	}

	public boolean requestTerminalStateIfOffline() {
		out.println("requestOffline");
		return true;
	}

	public AuthorizationData sale(SaleData saleData, Consumer<String> listener) throws BankException {
		// The request is recorded before authorization, so a failed call still shows in
		// getLastRequestData. On failure createAuthorizationData throws, lastAuthorizationData is
		// left unchanged and no delay is applied.
		lastRequestData = saleData;
		lastAuthorizationData = createAuthorizationData(saleData, SALE);
		sleep(transactionDuration);
		return lastAuthorizationData;
	}

	public AuthorizationData refund(RefundData refundData, Consumer<String> listener) throws BankException {
		// RefundData and ReversalData are stored and passed as SaleData and follow the same flow
		// as sale.
		lastRequestData = refundData;
		lastAuthorizationData = createAuthorizationData(refundData, BankOperationType.REFUND);
		sleep(transactionDuration);
		return lastAuthorizationData;
	}

	public AuthorizationData reversal(ReversalData reversalData, Consumer<String> listener) throws BankException {
		lastRequestData = reversalData;
		lastAuthorizationData = createAuthorizationData(reversalData, REVERSAL);
		sleep(transactionDuration);
		return lastAuthorizationData;
	}

	// Throws the pending emulated error, if any, and clears it so it fires only once
	private void getErrorIfNeed(AuthorizationData authData) throws BankException {
		if (isNotBlank(getErrorMessage())) {
			try {
				// With authorization data, the exception carries the whole record marked failed
				// with the error text. Without it, as from dailyLog, the exception carries only
				// the message.
				if (authData != null) {
					authData.setMessage(getErrorMessage());
					authData.setStatus(false);
					throw new BankException(authData);
				} else {
					throw new BankException(getErrorMessage());
				}
			} finally {
				// Clearing in finally lets the exception propagate after both the in-memory and
				// the persisted message have been set to null.
				nextTransactionFailed(null);
			}
		}
	}

	@NotNull
	private BankCard getBankCard() {
		BankCard bc = new BankCard();
		// Masked 16-character number: 12 asterisks then 4 random digits, e.g. ************4821.
		bc.setCardNumber(repeat('*', 12) + randomNumeric(4));
		// The upper bound of nextInt is exclusive, so the index is 0, 1 or 2.
		bc.setCardType(asList("MasterCard", "Maestro", "VISA").get(nextInt(0, 3)));
		// Expiry lies 0 to 29 months from today.
		bc.setExpiryDate(DateConverters.toDate(Now.localDate().plusMonths(nextLong(0, 30))));
		return bc;
	}

	private AuthorizationData createAuthorizationData(SaleData saleData, BankOperationType bankOperationType) throws BankException {
		List<List<String>> slips = new ArrayList<>();

		AuthorizationData ad = new AuthorizationData();
		// Without request data, the amount and the cash transaction id stay unset.
		if (saleData != null) {
			ad.setAmount(saleData.getAmount());
		}
		ad.setOperationType(bankOperationType);
		ad.setDate(new Date());
		// Random six-digit auth code, a 32-character upper-case reference, and a host id from 111
		// to 999 (exclusive bound).
		ad.setAuthCode(RandomStringUtils.randomNumeric(6));
		ad.setRefNumber(RandomStringUtils.randomAlphanumeric(32).toUpperCase());
		ad.setHostTransId(nextLong(111, 1000));
		if (saleData != null) {
			ad.setCashTransId(saleData.getCashTransId());
		}
		ad.setCard(getBankCard());
		// Sale maps to code 1; refund and reversal both map to 3.
		ad.setOperationCode(bankOperationType == SALE ? 1L : 3L);
		ad.setTerminalId(getTerminalID());
		ad.setMerchantId("777");
		ad.setResponseCode(RandomStringUtils.randomNumeric(4));
		ad.setResultCode(nextLong(111, 1000));
		ad.setStatus(true);
		ad.setMessage("ОДОБРЕНО");
		// The pending error is checked after the record is filled, so the exception can carry it,
		// and before the slips are built, so a failed operation produces no slips.
		getErrorIfNeed(ad);
		// Two copies of the slip are made: the first ends with the cashier signature line, the
		// second with the client's.
		slips.add(generateFirstSlip(ad, bankOperationType));
		slips.add(generateSecondSlip(ad, bankOperationType));

		ad.setSlips(slips);
		return ad;
	}

	private List<String> generateSlip(AuthorizationData authData, BankOperationType bankOperationType) {
		getErrorIfNeed(authData);
		List<String> list = new ArrayList<>();
		list.add(StringUtils.center("ОАО \"Банк  ЗООПАРК\"", SLIP_WIDTH));
		list.add(StringUtils.center("ул. Маканина, д.27", SLIP_WIDTH));
		// The 8-character label plus the value left-padded to 21 gives a right-aligned
		// 29-character line.
		list.add("Терминал" + StringUtils.leftPad("Emulator", SLIP_WIDTH - "Терминал".length()));
		list.add(StringUtils.center(Now.localDateTime().format(DDMMYYYY_HHmmss_dots_colon.formatter()), SLIP_WIDTH));
		list.add("");
		// Any type other than refund or reversal, sale included, prints the payment heading.
		switch (bankOperationType) {
			case REFUND:
				list.add(StringUtils.center("ВОЗВРАТ ПОКУПКИ", SLIP_WIDTH));
				break;
			case REVERSAL:
				list.add(StringUtils.center("ОТМЕНА ПОКУПКИ", SLIP_WIDTH));
				break;
			default:
				list.add(StringUtils.center("ОПЛАТА ПОКУПКИ", SLIP_WIDTH));
				break;
		}
		if (authData != null) {
			// The message is cut to slip width before centering, so a long error does not widen
			// the line.
			list.add(StringUtils.center(StringUtils.truncate(authData.getMessage(), SLIP_WIDTH), SLIP_WIDTH));
			list.add("");
			// The amount is divided by 100 and rounded to two places, so 12345 prints as 123.45
			// RUB. A non-null amount is required, and it is set only when request data was given.
			list.add("Сумма операции" + StringUtils.leftPad(BigDecimal.valueOf(authData.getAmount().longValue()/ 100.0)
					.setScale(2, RoundingMode.HALF_UP) + " RUB",
					SLIP_WIDTH - "Сумма операции".length()));
			list.add("");
			list.add("Код ответа" + StringUtils.leftPad(authData.getResponseCode(), SLIP_WIDTH - "Код ответа".length()));
			list.add("Код авторизации" + StringUtils.leftPad(authData.getAuthCode(), SLIP_WIDTH - "Код авторизации".length()));
			BankCard card = authData.getCard();
			list.add("Карта" + StringUtils.leftPad(card.getCardNumber(), SLIP_WIDTH - "Карта".length()));		
			// The card type padded to 24 plus the 5-character MM/yy expiry fills 29 characters,
			// e.g. VISA, 20 spaces, then 03/27.
			list.add(StringUtils.rightPad(card.getCardType(), 24)
					+ new SimpleDateFormat("MM/yy").format(card.getExpiryDate()));
		}
		list.add("");
		list.add("");
		list.add(StringUtils.repeat("_", SLIP_WIDTH));
		return list;
	}

	private List<String> generateFirstSlip(AuthorizationData authData, BankOperationType bankOperationType) {
		getErrorIfNeed(authData);
		List<String> list = generateSlip(authData, bankOperationType);
		list.add(StringUtils.center("(Подпись кассира)", SLIP_WIDTH));
		return list;
	}

	private List<String> generateSecondSlip(AuthorizationData authData, BankOperationType bankOperationType) {
		List<String> list = generateSlip(authData, bankOperationType);
		list.add(StringUtils.center("(Подпись клиента)", SLIP_WIDTH));
		return list;
	}

	public List<List<String>> dailyLog(Consumer<String> messageListener) throws BankException {
		// An armed error makes this throw a message-only exception with no delay. Otherwise it
		// returns a fixed one-row log after dailyLogDuration.
		getErrorIfNeed(null);
		sleep(dailyLogDuration);
		return singletonList(asList("Olololo", "data", "Emulator"));
	}
	
	public String getReadableName() {
		return "Эмулятор";
	}

	public String getProvider() {
		return "emulator";
	}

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
		// The millisecond overload, e.g. 1500 gives a 1.5-second transaction delay.
		this.transactionDuration = Duration.ofMillis(milliseconds);
	}

	@Override
	public void nextTransactionFailed(String errorMessage) {
		// Sets the in-memory error and writes the same value to the persisted setting; null
		// disarms both.
		emulatorParams.setNextErrorMessage(this.errorMessage = errorMessage);
	}
	
	private String getErrorMessage() {
		// The in-memory value wins. Only when it is null is the persisted value read, so an error
		// stored before a restart still fires once.
		return defaultIfNull(this.errorMessage, emulatorParams.getNextErrorMessage()); 
	}

	@Override
	public AuthorizationData getLastAuthorizationData() {
		return lastAuthorizationData;
	}

	@Override
	public SaleData getLastRequestData() {
		return lastRequestData;
	}

	public List<? extends BankOperation> getAvailableOperations() { return operations; }

	public List<? extends BankOperation> getAvailableServiceOperations() { return serviceOperations; }
}
