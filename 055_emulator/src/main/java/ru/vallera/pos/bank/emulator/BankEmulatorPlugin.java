/*
 * Emulates a bank terminal by fabricating approved card authorizations, with a random card, codes
 * and two text slips, after a configurable delay. It also publishes itself over RMI so that a test
 * process can tune delays, force a failure, and read back the last request and result. Each of
 * sale, refund and reversal stores its request, builds the result through createAuthorizationData,
 * sleeps, then returns. A failure message armed by nextTransactionFailed is consumed by the first
 * getErrorIfNeed call that runs, which throws BankException. The delay, failure and last-result
 * fields are plain instance state shared between local callers and RMI callers.
 */
package ru.vallera.pos.bank.emulator;

import static org.apache.commons.lang3.RandomStringUtils.randomNumeric;
import static org.apache.commons.lang3.RandomUtils.nextInt;
import static org.apache.commons.lang3.RandomUtils.nextLong;
import static org.apache.commons.lang3.StringUtils.center;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.repeat;
import static org.apache.commons.lang3.StringUtils.rightPad;
import static org.apache.commons.lang3.StringUtils.truncate;
import static ru.cynelin.utils.concurrent.ThreadUtils.sleep;
import static ru.cynelin.utils.formatters.Pattern.DDMMYYYY_dots;
import static ru.cynelin.utils.formatters.Pattern.HHmmss_colon;
import static ru.cynelin.utils.time.DateConverters.toDate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import ru.cynelin.utils.time.Now;

public class BankEmulatorPlugin extends AbstractBankPluginImpl implements BankRemote {

	private static final Logger log = LoggerFactory.getLogger(BankEmulatorPlugin.class);

	/**
	 * Reports that cashiers can run: one short report that waits one second and returns two fixed
	 * rows.
	 */
	private final List<BankOperation> operations;
	private final List<BankOperation> serviceOperations;
	private final String innerId = "Emulator";
	/**
	 * dailyLog sleeps for this duration; transactions sleep transactionDuration milliseconds, 5000
	 * by default.
	 */
	private Duration dailyLogDuration = Duration.ofSeconds(1);
	private long transactionDuration = TimeUnit.SECONDS.toMillis(5);
	/**
	 * One-shot failure switch: when non-blank, the next getErrorIfNeed call fails and resets it to
	 * null.
	 */
	private String errorMessage;
	/**
	 * Exposed through BankRemote so a test can compare what it sent with what the emulator
	 * answered.
	 */
	private AuthorizationData lastAuthorizationData;
	private SaleData lastRequestData;

	public BankEmulatorPlugin() {
		// The one-second sleep imitates terminal latency before the fixed report rows are
		// returned.
		operations = Collections.singletonList(new BankOperation("Краткий отчет", () -> {
			sleep(1000);
			return Arrays.asList(Arrays.asList("1", "2", "2"), Arrays.asList("31", "2", "2"));
		}));
		// Each service operation returns a single slip whose date and time line is filled in at
		// call time.
		serviceOperations = Arrays.asList(new BankOperation("Смена ключей", () -> {
			sleep(1000);
			return Collections.singletonList(Arrays.asList(
					"           ТЕСТПРОЦЕССИНГ       ",
					"Город    ул. Примерная д. 1 к.1 ",
					"              SP30              ",
					"                                ",
					"          ЗАГРУЗКА КЛЮЧЕЙ       ",
					"                                ",
					String.format("%s              %s", Now.localDate().format(DDMMYYYY_dots.formatter()),
							Now.localTime().format(HHmmss_colon.formatter())),
					"ТЕРМИНАЛ:               00700091",
					"                                ",
					"            УСПЕШНО             ",
					"                                ",
					"КОД ОТВЕТА                   000",
					"№ ССЫЛКИ:           002524996034",
					"================================"
			));
		}), new BankOperation("Проверка соединения до хоста банка", () -> {
			sleep(1000);
			return Collections.singletonList(Arrays.asList(
					"           ТЕСТПРОЦЕССИНГ       ",
					"Город    ул. Примерная д. 1 к.1 ",
					"              SP30              ",
					"                                ",
					"        ПРОВЕРКА СОЕДИНЕНИЯ     ",
					"                                ",
					String.format("%s              %s", Now.localDate().format(DDMMYYYY_dots.formatter()),
							Now.localTime().format(HHmmss_colon.formatter())),
					"ТЕРМИНАЛ:               00700091",
					"                                ",
					"       ВЫПОЛНЕНА УСПЕШНО.       ",
					"                                ",
					"================================",
					"                                ",
					"                                "
			));
		}));
	}

	@Override
	public void start() throws CashException {
		// The RMI port comes from TestSettings, so each test setup can choose it.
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
	public AuthorizationData sale(SaleData saleData) throws BankException {
		// The request is recorded before building, so it is visible even if a forced failure
		// throws; lastAuthorizationData keeps its previous value in that case.
		this.lastRequestData = saleData;
		lastAuthorizationData = createAuthorizationData(saleData, BankOperationType.SALE);
		// The sleep comes after building, so a forced failure throws at once with no delay.
		sleep(transactionDuration);
		return lastAuthorizationData;
	}

	@Override
	public AuthorizationData refund(RefundData refundData) throws BankException {
		// Stored in the SaleData-typed field, which compiles only because RefundData is a
		// SaleData.
		this.lastRequestData = refundData;
		lastAuthorizationData = createAuthorizationData(refundData, BankOperationType.REFUND);
		sleep(transactionDuration);
		return lastAuthorizationData;
	}

	@Override
	public AuthorizationData reversal(ReversalData reversalData) throws BankException {
		this.lastRequestData = reversalData;
		lastAuthorizationData = createAuthorizationData(reversalData, BankOperationType.REVERSAL);
		sleep(transactionDuration);
		return lastAuthorizationData;
	}

	/**
	 * Marks the given data as failed and throws it inside BankException; the finally block clears
	 * errorMessage so one arming causes exactly one failure.
	 */
	private void getErrorIfNeed(AuthorizationData authData) throws BankException {
		if (isNotBlank(errorMessage)) {
			try {
				authData.setMessage(errorMessage);
				authData.setStatus(false);
				throw new BankException(authData);
			} finally {
				errorMessage = null;
			}
		}
	}

	@NotNull
	private BankCard getBankCard() {
		BankCard bc = new BankCard();
		// Masked number such as twelve asterisks followed by four random digits, e.g.
		// ************4821.
		bc.setCardNumber(repeat('*', 12) + randomNumeric(4));
		// The upper bound of nextInt is exclusive, so the index is 0, 1 or 2.
		bc.setCardType(Arrays.asList("MasterCard", "Maestro", "VISA").get(nextInt(0, 3)));
		// Expiry is 0 to 29 months after today, because the upper bound is exclusive.
		bc.setExpiryDate(toDate(Now.localDate().plusMonths(nextLong(0, 30))));
		return bc;
	}

	private AuthorizationData createAuthorizationData(SaleData saleData, BankOperationType bankOperationType) throws BankException {
		List<List<String>> slips = new ArrayList<>();
		AuthorizationData ad = new AuthorizationData();
		// With null input, amount and cash transaction id stay unset.
		if (saleData != null) {
			ad.setAmount(saleData.getAmount());
		}
		ad.setOperationType(bankOperationType);
		ad.setDate(new Date());
		ad.setAuthCode(randomNumeric(6));
		// Random values in 111..999.
		ad.setRefNumber(nextLong(111, 1000));
		ad.setHostTransId(nextLong(111, 1000));
		if (saleData != null) {
			ad.setCashTransId(saleData.getCashTransId());
		}
		ad.setCard(getBankCard());
		// SALE gets code 1; refund and reversal both get 3.
		ad.setOperationCode(bankOperationType == BankOperationType.SALE ? 1L : 3L);
		ad.setTerminalId(getTerminalID());
		ad.setMerchantId("777");
		ad.setResponseCode(randomNumeric(4));
		ad.setResultCode(nextLong(111, 1000));
		ad.setStatus(true);
		ad.setMessage("ОДОБРЕНО"); // Approved
		// Checked after the approved message is set, so a forced failure overwrites it and throws
		// before any slip is built; later checks in the slip methods then find the switch cleared.
		getErrorIfNeed(ad);
		slips.add(generateFirstSlip(ad, bankOperationType));
		slips.add(generateSecondSlip(ad, bankOperationType));
		ad.setSlips(slips);
		return ad;
	}

	/**
	 * Builds the common slip body: bank header, timestamp, operation title, authorization details
	 * when present, then two blank lines and a rule.
	 */
	private List<String> generateSlip(AuthorizationData authData, BankOperationType bankOperationType) {
		getErrorIfNeed(authData);
		List<String> list = new ArrayList<>();
		list.add("    ОАО \"Банк  ЗООПАРК\"");
		list.add("     ул. Макакина, д.27");
		list.add("Терминал             Emulator");
		list.add(new Date().toString());
		switch (bankOperationType) {
			case REFUND:
				list.add("        ВОЗВРАТ ПОКУПКИ");
				break;
			case REVERSAL:
				list.add("        ОТМЕНА ПОКУПКИ");
				break;
			// Any type other than REFUND and REVERSAL prints the sale title.
			default://SALE
				list.add("        ОПЛАТА ПОКУПКИ");
				break;
		}
		if (authData != null) {
			// Message cut to 29 characters and centred in that width.
			list.add(center(truncate(authData.getMessage(), 29), 29));
			// Amount is kept in hundredths: 12345 becomes 123.45 RUB.
			list.add(BigDecimal.valueOf((double) authData.getAmount() / 100).setScale(2, RoundingMode.HALF_EVEN) + " RUB");
			list.add("Код ответа               " + authData.getResponseCode());
			list.add("Код авторизации        " + authData.getAuthCode());
			BankCard card = authData.getCard();
			list.add("Карта        " + card.getCardNumber());
			// Card type padded to 24 characters, followed by the expiry as MM/yy.
			list.add(rightPad(card.getCardType(), 24) + new SimpleDateFormat("MM/yy").format(card.getExpiryDate()));
		}
		list.add("");
		list.add("");
		list.add("____________________________");
		return list;
	}

	/**
	 * Cashier copy: common body plus the cashier signature line.
	 */
	private List<String> generateFirstSlip(AuthorizationData authData, BankOperationType bankOperationType) {
		getErrorIfNeed(authData);
		List<String> list = generateSlip(authData, bankOperationType);
		list.add("           (Подпись кассира)");
		return list;
	}

	/**
	 * Customer copy: common body plus the customer signature line.
	 */
	private List<String> generateSecondSlip(AuthorizationData authData, BankOperationType bankOperationType) {
		List<String> list = generateSlip(authData, bankOperationType);
		list.add("           (Подпись клиента)");
		return list;
	}

	@Override
	public List<List<String>> dailyLog() throws BankException {
		// A pending failure is thrown here against an empty AuthorizationData, before the sleep.
		getErrorIfNeed(new AuthorizationData());
		sleep(dailyLogDuration);
		// Fixed placeholder log content.
		return Collections.singletonList(Arrays.asList("Olololo", "data", "Emulator"));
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
	public void setTransactionDuration(long milliseconds) {
		// Used directly as the millisecond argument of sleep.
		this.transactionDuration = milliseconds;
	}

	@Override
	public void nextTransactionFailed(String errorMessage) {
		// Null or blank disarms the failure, because getErrorIfNeed tests isNotBlank.
		this.errorMessage = errorMessage;
	}

	@Override
	public AuthorizationData getLastAuthorizationData() {
		return this.lastAuthorizationData;
	}

	@Override
	public SaleData getLastRequestData() {
		return this.lastRequestData;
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
