package ru.vallera.pos.bank;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankNeedLoadPropertiesException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.VikiDevice;
import ru.vallera.pos.techprocess.CloseShiftListener;
import ru.vallera.utils.FilesUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

/**
 * Общий класс взаимодействия с любым банковским провайдером.
 *
 */
public class BankImpl implements Bank {
	private static final Logger log = LoggerFactory.getLogger(BankImpl.class);
	private static final Logger filesUtilsLog = LoggerFactory.getLogger(FilesUtils.class);

	/**
	 * Milliseconds a new operation waits for the running one before failing with the terminal busy
	 * message.
	 */
	private static final long TRY_START_TRANSACTION_TIMEOUT = 10_000;
	private final ReentrantLock terminalOperationLock = new ReentrantLock();
	private final ExternalBankTerminal externalTerminal = new ExternalBankTerminal();

	/**
	 * Settings are read on each use, so changes made through the setters below take effect on the
	 * next call or the next onSettingsChanged.
	 */
	private final BankSettings settings = SettingsManager.getSettings(BankSettings.class);
	private final FiscalPrinter fiscalPrinter;
	private final CommandLine cmd;

	private final Map<String, BankPlugin> integratedPlugins;
	private final List<BankTerminal> terminals;
	private final Map<String, BankTerminal> terminalsByProvider;

	/**
	 * Null while no integrated plugin is running: at start-up, after a failed start, or when the
	 * bank is disabled or external.
	 */
	private BankPlugin currentPlugin;
	/**
	 * Upper limit for the first wait on the daily log in runAsync; 30 seconds unless
	 * setDailyLogTimeout changes it.
	 */
	private Duration dailyLogTimeout = Duration.ofSeconds(30L);
	private BankTerminal         currentTerminal = externalTerminal;

	public BankImpl(FiscalPrinter fiscalPrinter, Map<String, BankPlugin> plugins, CommandLine cmd) {
		this.fiscalPrinter = fiscalPrinter;
		this.cmd = cmd;
		integratedPlugins = plugins;
		// BankPlugin values fit into a BankTerminal map, so plugins and the external terminal
		// share one lookup by provider key; the external entry is put last and wins over a plugin
		// with the key "external".
		terminalsByProvider = new HashMap<>(integratedPlugins);
		terminalsByProvider.put(externalTerminal.getProvider(), externalTerminal);

		terminals = new LinkedList<>(integratedPlugins.values());
		// The external terminal always heads the supported list, ahead of the plugins in map
		// order.
		terminals.add(0, externalTerminal);
		updatePaxDriver();
	}

	/**
	 * Only on the MINI_10 device, copies the bundled ttyPos.ko kernel module to /lib/modules; the
	 * two callbacks handed to FilesUtils run rmmod and insmod for it through the command line.
	 */
	private void updatePaxDriver() {
		if (DeviceInfo.is(VikiDevice.MINI_10)) {
			Path destination = Paths.get("/", "lib", "modules", "ttyPos.ko");
			FilesUtils.saveFromResource(
					() -> BankImpl.class.getResourceAsStream("/ttyPos.ko"),
					destination,
					path -> silentExecute(path, "uninstall", "rmmod -f ttyPos"),
					path -> silentExecute(path, "install", "insmod " + destination));
		}
	}

	@SuppressWarnings({"Duplicates", "BooleanMethodIsAlwaysInverted"})
	private void silentExecute(@NotNull Path path, String action, String line) {
		try {
			filesUtilsLog.debug("Try to {} module {}", action, path.getFileName());
			// Each module command gets a one second limit; a CommandLineException is rethrown
			// unchecked.
			cmd.execCommand(line, 1_000);
			filesUtilsLog.debug("Module {} {} successfully", path.getFileName(), action);
		} catch (CommandLineException ignore) {
			throw new RuntimeException(ignore);
		}
	}

	/**
	 * Returns at once: innerStart runs once, one second later, on its own single-thread scheduler.
	 */
	public void start() throws BankException {
		Executors
				.newSingleThreadScheduledExecutor()
				.schedule((Runnable) this::innerStart, 1, TimeUnit.SECONDS);
	}

	private void innerStart() {
		try {
			// Waits on the fiscal printer's availability check, polling every 100 ms for at most
			// one minute, before the bank terminal is configured.
			ThreadUtils.waitWhile(fiscalPrinter::isAvailable, Duration.ofMillis(100), Duration.ofMinutes(1));
			onSettingsChanged(s -> {});
		} catch (BankNeedLoadPropertiesException ex) {
			log.warn(ex.getMessage());
		} catch (Exception ex) {
			log.error("", ex);
		} finally {
			// Bank is registered in BundleManager even when the plugin failed to start, so the
			// rest of the system can still use the external path.
			BundleManager.add(Bank.class, this);
		}
	}

	@Override public void onSettingsChanged(Consumer<String> info) throws BankException {
		// An unknown or missing provider falls back to the external terminal; currentTerminal is
		// updated even when the bank is disabled.
		currentTerminal = terminalsByProvider.getOrDefault(settings.getCurrentBankProvider(), externalTerminal);
		// The old plugin is stopped before the enabled check, so disabling the bank also stops a
		// running plugin; if stop throws, the new plugin is not started.
		stopIntegratedTerminal();

		if (!isEnabled() || currentTerminal.isExternal()) {
			return;
		}

		// Only reached for a non-external terminal, whose provider key came from the plugin map,
		// so the lookup finds a plugin.
		currentPlugin = integratedPlugins.get(currentTerminal.getProvider());
		if (currentPlugin.isSearchable()) info.accept("Поиск терминала");
		startProvider(currentPlugin, info);
	}

	@Override
	public BankTerminal getByProvider(String provider) {
		// A null provider gives null instead of a map lookup; an unknown one also gives null.
		return provider == null ? null : terminalsByProvider.get(provider);
	}


	/**
	 * Starting a plugin means running its search, reporting progress through info; a
	 * missing-properties exception is logged as a warning, other bank exceptions pass through
	 * unchanged, and anything else becomes a configuration error.
	 */
	private void startProvider(BankPlugin plugin, Consumer<String> info) throws BankException {
		log.info("Starting bank plugin ({})...", plugin.getClass());
		try {
			plugin.search(info);
			log.info("Bank plugin ({}) started\n\n", plugin.getClass());
		} catch (BankNeedLoadPropertiesException ex) {
			log.warn(ex.getMessage());
			throw ex;
		} catch (BankException ex) {
			log.error("Error on starting bank plugin ({})", plugin.getClass(), ex);
			throw ex;
		} catch (Exception ex) {
			log.error("Error on starting bank plugin ({})", plugin.getClass(), ex);
			throw new BankException("Ошибка конфигурации банка", ex);
		}
	}

	private void stopIntegratedTerminal() throws BankException {
		if (currentPlugin == null) {
			return;
		}

		try {
			log.info("Stopping bank plugin ({})...", currentPlugin.getClass());
			currentPlugin.stop();
			// Cleared only after a successful stop; on failure the plugin stays current and the
			// exception goes up to onSettingsChanged.
			currentPlugin = null;
		} catch (BankException ex) {
			log.error("", ex);
			throw ex;
		} catch (Exception ex) {
			log.error("", ex);
			throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"));
		}
	}

	@Override
	public AuthorizationData sale(SaleData saleData, Consumer<String> listener) throws BankException {
		// Without an integrated terminal, or when the sale itself is marked external, no lock is
		// taken and a successful result is returned at once.
		if (currentTerminal.isExternal() || saleData.isExternalBank()) {
			return saleByExternalTerminal(saleData);
		}

		log.info("Sale with {}", saleData);
		// The provider is stamped on the sale data so fillAuthorizationDataOnSuccess copies it
		// into the result.
		saleData.setBankId(currentPlugin.getProvider());
		boolean isLocked = false;
		try {
			isLocked = startHighPriorityTransaction();
			AuthorizationData ad = fillAuthorizationDataOnSuccess(currentPlugin.sale(saleData, listener), saleData);
			if (ad.isStatus()) {
				log.info("AuthorizationData: {}", ad);
			} else {
				// A declined result is thrown with its data and caught just below, so the caller
				// gets the declined AuthorizationData with a failure slip rather than an
				// exception.
				throw new BankException(ad);
			}
			return ad;
		} catch (BankException e) {
			return makeAuthorizationDataOnError(e, saleData);
		} catch (Exception e) {
			log.error("", e);
			throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"), e);
		} finally {
			// isLocked stays false when the lock was not obtained, so the lock is released only by
			// the call that acquired it.
			finishTransaction(isLocked);
		}
	}

	/*
	Оплаты без эквайрингового терминала
	 */
	private AuthorizationData saleByExternalTerminal(SaleData saleData) {
		AuthorizationData ad = processByExternalTerminal(saleData);
		ad.setOperationType(BankOperationType.SALE);
		return ad;
	}

	/*
	Возврат без эквайрингового терминала
	*/
	private AuthorizationData refundByExternalTerminal(SaleData saleData) {
		AuthorizationData ad = processByExternalTerminal(saleData);
		ad.setOperationType(BankOperationType.REFUND);
		return ad;
	}

	private AuthorizationData processByExternalTerminal(SaleData saleData) {
		AuthorizationData ad = new AuthorizationData();
		// REFUND is only a placeholder: both callers overwrite the operation type after this
		// returns.
		ad.setOperationType(BankOperationType.REFUND);
		ad.setDate(DateConverters.toDate(Now.localDateTime()));
		ad.setStatus(true);
		ad.setBankid("external");
		ad.setAmount(saleData.getAmount());
		return ad;
	}

	/**
	 * Keeps an operation type the plugin already set; otherwise derives it from the data class,
	 * checking ReversalData before RefundData.
	 */
	private void fillAuthorizationDataOnFail(AuthorizationData ad, SaleData saleData) {
		if (ad.getOperationType() == null) {
			if (saleData instanceof ReversalData) {
				ad.setOperationType(BankOperationType.REVERSAL);
			} else if (saleData instanceof RefundData) {
				ad.setOperationType(BankOperationType.REFUND);
			} else {
				ad.setOperationType(BankOperationType.SALE);
			}
		}
		ad.setAmount(saleData.getAmount());
		ad.setBankid(saleData.getBankId());
	}

	@Override
	public AuthorizationData reversal(ReversalData reversalData, Consumer<String> listener) throws BankException {
		log.info("reversalData ({})", reversalData);
		if (currentTerminal.isExternal() || reversalData.isExternalBank()) {
			return refundByExternalTerminal(reversalData);
		}

		boolean isLocked = false;
		try {
			// Unlike sale and refund, the stored bank id is kept and compared with the current
			// plugin to see whether the original sale went through it.
			boolean sameProvider = StringUtils.equals(reversalData.getBankId(), currentPlugin.getProvider());
			isLocked = startHighPriorityTransaction();
			AuthorizationData result;
			// A true reversal is used only when the original sale went through the same provider
			// after the last daily log; otherwise the money is returned as a refund.
			if (sameProvider && isEarlierThan(reversalData.getOriginalSaleTransactionDate())) {
				result = currentPlugin.reversal(reversalData, listener);
			} else {
				result = currentPlugin.refund(reversalData, listener);
			}

			AuthorizationData ad = fillAuthorizationDataOnSuccess(result, reversalData);
			if (ad.isStatus()) {
				log.info("AuthorizationData: {}", ad);
			} else {
				throw new BankException(ad);
			}
			return ad;
		} catch (BankException e) {
			return makeAuthorizationDataOnError(e, reversalData);
		} catch (Exception e) {
			log.error("", e);
			throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"), e);
		} finally {
			finishTransaction(isLocked);
		}
	}

	/**
	 * True when the last daily log happened before the given sale date, that is, when the sale
	 * belongs to the current, not yet closed terminal period.
	 */
	private boolean isEarlierThan(Date originalSaleTransactionDate) {
		return settings.getLastDailyLogTime().before(originalSaleTransactionDate);
	}

	@Override
	public AuthorizationData refund(RefundData refundData, Consumer<String> listener) throws BankException {
		log.info("refund ({})", refundData);
		if (currentTerminal.isExternal() || refundData.isExternalBank()) {
			return refundByExternalTerminal(refundData);
		}

		refundData.setBankId(currentPlugin.getProvider());
		boolean isLocked = false;
		try {
			isLocked = startHighPriorityTransaction();
			AuthorizationData ad = fillAuthorizationDataOnSuccess(currentPlugin.refund(refundData, listener), refundData);
			if (ad.isStatus()) {
				log.info("AuthorizationData: {}", ad);
			} else {
				throw new BankException(ad);
			}
			return ad;
		} catch (BankException e) {
			return makeAuthorizationDataOnError(e, refundData);
		} catch (Exception e) {
			log.error("", e);
			throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"), e);
		} finally {
			finishTransaction(isLocked);
		}
	}

	/**
	 * Turns a bank exception into a returnable failed result when it carries AuthorizationData;
	 * without one the exception is rethrown to the caller.
	 */
	private AuthorizationData makeAuthorizationDataOnError(BankException ex, SaleData saleData) throws BankException {
		log.error("", ex);
		AuthorizationData ad = ex.getAuthorizationData();
		if (ad != null) {
			fillAuthorizationDataOnFail(ad, saleData);
			updateSlipOnFault(ad);
			return ad;
		}
		throw ex;
	}

	/**
	 * Amount, bank id and cash transaction id always come from the request, replacing whatever the
	 * plugin put there.
	 */
	private AuthorizationData fillAuthorizationDataOnSuccess(AuthorizationData ad, SaleData saleData) {
		ad.setCashTransId(saleData.getCashTransId());
		ad.setAmount(saleData.getAmount());
		ad.setBankid(saleData.getBankId());
		return ad;
	}

	/**
	 * With no slips a single failure slip is set; otherwise only empty slips are filled in place
	 * and printed slips stay as they are.
	 */
	static void updateSlipOnFault(AuthorizationData ad) {
		if (ad != null) {
			List<String> failureSlip = makeTechnicalFailureSlip(ad);
			if (CollectionUtils.isEmpty(ad.getSlips())) {
				ad.setSlips(Collections.singletonList(failureSlip));
			} else {
				for (List<String> slip : ad.getSlips()) {
					if (CollectionUtils.isEmpty(slip)) {
						slip.addAll(failureSlip);
					}
				}
			}
		}
	}

	private static List<String> makeTechnicalFailureSlip(AuthorizationData ad) {
		List<String> technicalFailureText = new ArrayList<>();
		// Slip width is the fiscal printer's small-font row length, or 40 characters when no
		// printer bean is registered.
		int width = Optional.ofNullable(VikiBundleManager.getBean(FiscalPrinter.class)).map(fp -> fp.getMaxCharRow(Font.SMALL)).orElse(40);
		// Title line combines the localized operation name with the "with bank card" text, for
		// example a sale title centered in 40 columns.
		technicalFailureText.add(StringUtils.center(
				ResBundleBank.getString(ad.getOperationType().name())
						+ ' '
						+ ResBundleBank.getString("WITH_BANK_CARD"), width));
		if (ad.getCard() != null && StringUtils.isNotBlank(ad.getCard().getCardNumber())) {
			technicalFailureText.add(StringUtils.center(ad.getCard().getCardNumber(), width));
		}
		technicalFailureText.add("");
		technicalFailureText.add(StringUtils.center(ResBundleBank.getString("NOT_COMPLETE").toUpperCase(), width));
		technicalFailureText.add("");
		if (ad.getResponseCode() != null) {
			technicalFailureText.add(StringUtils.center(ResBundleBank.getString("ERROR_CODE") + ": " + ad.getResponseCode(), width));
		}
		// The plugin message is always added, even without a response code.
		technicalFailureText.add(StringUtils.center(ad.getMessage(), width));
		technicalFailureText.add("");
		return technicalFailureText;
	}

	@Override
	public List<List<String>> dailyLog(CloseShiftListener closeShiftListener) throws BankException {
		// External terminals have no daily log: an empty list is returned without taking the lock
		// or showing a status.
		if (currentTerminal.isExternal()) {
			return Collections.emptyList();
		}

		closeShiftListener.showNewStatus(ResBundleBank.getString("DAILY_LOG"), true);
		List<List<String>> result;
		boolean isLocked = false;
		try {
			isLocked = startHighPriorityTransaction();
			// The plugin's daily log runs on the core executor; its progress messages are
			// forwarded to the shift listener.
			result = runAsync(closeShiftListener, () -> currentPlugin.dailyLog(s -> closeShiftListener.showNewStatus(s, true)), dailyLogTimeout);
		} catch (BankException e) {
			log.error("", e);
			throw e;
		} catch (Exception e) {
			log.error("", e);
			throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"), e);
		} finally {
			finishTransaction(isLocked);
		}
		// Reached only when the daily log returned, including an empty result after user
		// interruption; this timestamp later makes returns for earlier sales go through refund
		// instead of reversal.
		settings.setLastDailyLogTime(DateConverters.toDate(Now.localDateTime()));
		return result;
	}

	@Override
	public List<List<String>> processServiceOperation(BankOperation operation, CloseShiftListener closeShiftListener) throws BankException {
		boolean isLocked = false;
		try {
			isLocked = startHighPriorityTransaction();

			closeShiftListener.showNewStatus(operation.getTitle(), true);
			// Passing a null timeout makes runAsync wait for the service operation without a
			// limit.
			return runAsync(closeShiftListener, () -> operation.execute(s -> closeShiftListener.showNewStatus(s, true)), null);
		} catch (BankException e){
			log.error("Error during process service operation {}", operation.getTitle(), e);
			throw e;
		} catch (RuntimeException e) {
			log.error("Error during process service operation {}", operation.getTitle(), e);
			// Bank exceptions wrapped in an unchecked exception are unwrapped so the caller sees
			// the original bank error.
			if (e.getCause() instanceof BankException) {
				throw (BankException) e.getCause();
			} else {
				throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"));
			}
		} catch (Exception e) {
			log.error("Error during process service operation {}", operation.getTitle(), e);
			throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"));
		} finally {
			finishTransaction(isLocked);
		}
	}

	/**
	 * Runs the action on the core executor and waits for its slip lines; an interrupt from the
	 * listener completes the future with an empty list, which ends the wait.
	 */
	private List<List<String>> runAsync(CloseShiftListener closeShiftListener, Supplier<List<List<String>>> action, Duration timeout) throws BankException {
		CompletableFuture<List<List<String>>> dailyFuture = CompletableFuture.supplyAsync(action, CoreExecutor.getExecutor());
		try {
			// Registered before waiting so the user can abort even an unlimited wait.
			closeShiftListener.onInterrupt(() -> dailyFuture.complete(Collections.emptyList()));
			return timeout != null ? dailyFuture.get(timeout.toMillis(), TimeUnit.MILLISECONDS) : dailyFuture.get();
		} catch (TimeoutException e) {
			// A timeout does not cancel the action: the user sees a "taking too long" status and
			// the wait goes on with no limit.
			closeShiftListener.showStatus(ResBundleBank.getString("DAILY_LOG_TOO_LONG"), true);
			try {
				return dailyFuture.get();
			} catch (InterruptedException ie) {
				throw new BankException(ie);
			} catch (ExecutionException ee) {
				// A BankException thrown inside the action reaches the caller unchanged; other
				// failures are wrapped.
				if (ee.getCause() instanceof BankException) {
					throw (BankException) ee.getCause();
				} else {
					throw new BankException(ee);
				}
			}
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
	 * Returns true or throws the terminal busy error, so callers pass the result straight to
	 * finishTransaction.
	 */
	private boolean startHighPriorityTransaction() throws BankCommunicationException {
		if (tryStartTransaction()) {
			return true;
		} else {
			throw new BankCommunicationException(ResBundleBank.getString("TERMINAL_IS_BUSY"));
		}
	}

	private boolean tryStartTransaction() {
		try {
			// Waits up to 10 seconds for the running operation; interruption counts as not
			// acquired.
			return terminalOperationLock.tryLock(TRY_START_TRANSACTION_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			log.debug("Current transaction is not finished in {} msec", TRY_START_TRANSACTION_TIMEOUT);
			return false;
		}
	}

	/**
	 * hasLocked guards against unlocking a lock this thread never took, which ReentrantLock
	 * rejects.
	 */
	private void finishTransaction(boolean hasLocked) {
		if (hasLocked) {
			terminalOperationLock.unlock();
		}
	}

	@NotNull
	@Override
	public List<? extends BankOperation> getAvailableOperations() {
		if (currentTerminal.isExternal()) {
			return Collections.emptyList();
		}

		return currentPlugin.getAvailableOperations();
	}

	@NotNull
	@Override public List<? extends BankOperation> getAvailableServiceOperations() {
		if (currentTerminal.isExternal()) return Collections.emptyList();
		// currentPlugin is checked here because the bank may be disabled or failed to start while
		// a non-external terminal is selected.
		return currentPlugin != null ? currentPlugin.getAvailableServiceOperations() : Collections.emptyList();
	}

	@Override
	public boolean isDailyLog() {
		// True only when an integrated plugin is actually running, not merely selected.
		return !getBankTerminal().isExternal() && currentPlugin != null;
	}

	@Override
	public Duration getDailyLogTimeout() {
		return dailyLogTimeout;
	}

	@Override
	public void setDailyLogTimeout(Duration dailyLogTimeout) {
		this.dailyLogTimeout = dailyLogTimeout;
	}

	@Override
	public boolean isEnabled() {
		return settings.isBankEnabled();
	}

	@Override
	public List<BankTerminal> getSupportedTerminals() {
		return terminals;
	}

	@Override
	public BankTerminal getBankTerminal() {
		return currentTerminal;
	}

	@Override
	public void setBankTerminal(BankTerminal bankTerminal) {
		// Only the provider key is stored; currentTerminal changes on the next onSettingsChanged.
		settings.setCurrentBankProvider(bankTerminal.getProvider());
	}

	@Override
	public void setEnabled(boolean enabled) {
		settings.setBankEnabled(enabled);
	}

}
