/*
 * Sends card sale, refund, reversal, daily-log and service operations to the plugin chosen in
 * BankSettings. When the external terminal is chosen, it instead builds approvals locally with no
 * device call. The constructor indexes the plugins by provider and puts the external terminal
 * first. start and onSettingsChanged pick currentTerminal from the saved provider, stop the
 * previous plugin and start the new one. Each sale, refund, reversal, daily log and service
 * operation runs under one ReentrantLock, taken with a ten-second wait and released in a finally
 * block. Declined results get a technical failure text appended to every slip, and a successful
 * daily log saves a time that later decides between reversal and refund.
 */
package ru.vallera.pos.bank;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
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
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class BankImpl implements Bank {

    private static final Logger log = LoggerFactory.getLogger(BankImpl.class);

    /**
     * Delimiter between bank slip text and technical failure text
     */
    private static final String TECHNICAL_SLIP_DELIMITER = "";
    /**
     * Timeout for localTransaction start.<br>
     * If this period is not enough and new try to start transaction was requested - than exception will be threw
     */
    private static final long TRY_START_TRANSACTION_TIMEOUT = 10_000;// 10 sec

    /**
     * Bank id written into approvals produced by the external terminal, in place of a plugin
     * provider.
     */
    private static final String EXTERNAL_TERMINAL_ID = "external";
    /**
     * Lets only one operation talk to the terminal at a time; each successful tryLock must be
     * matched by exactly one unlock in finishTransaction.
     */
    private final ReentrantLock terminalOperationLock = new ReentrantLock();
    /**
     * Pseudo-terminal for cards handled on a separate device; it is the fallback whenever the
     * saved provider matches no plugin.
     */
    private final ExternalBankTerminal externalTerminal = new ExternalBankTerminal();
    private final BankSettings settings = SettingsManager.getSettings(BankSettings.class);
    /**
     * Plugins keyed by provider; Collectors.toMap throws IllegalStateException if two plugins
     * report the same provider.
     */
    private final Map<String, BankPlugin> integratedPlugins;
    /**
     * The external terminal at index 0 followed by the plugins in the given order;
     * getSupportedTerminals returns this list as is.
     */
    private final List<BankTerminal> terminals;
    /**
     * Turns the saved provider string into a terminal; the external terminal's provider must not
     * equal a plugin's, or toMap fails on the duplicate key.
     */
    private final Map<String, BankTerminal> terminalsByProvider;

    /**
     * Running plugin for the current terminal; null before the first selection, after a successful
     * stop, and whenever the bank is disabled or the external terminal is selected.
     */
    private BankPlugin currentPlugin;
    /**
     * How long dailyLogAsync waits before telling the user the log is slow; after that it keeps
     * waiting with no limit.
     */
    private Duration dailyLogTimeout = Duration.ofSeconds(30);// default timeout==30sec
    /**
     * Starts as the external terminal, so calls made before start reach no plugin.
     */
    private BankTerminal currentTerminal = externalTerminal;

    /**
     * Each plugin must also implement BankTerminal because it is cast to it; a plugin that does
     * not fails here with ClassCastException.
     */
    public BankImpl(List<BankPlugin> plugins) {
        this.integratedPlugins = plugins.stream().collect(Collectors.toMap(BankPlugin::getProvider, b -> b));
        this.terminals = plugins.stream()
                .map(plugin -> ((BankTerminal) plugin))
                .collect(Collectors.toList());
        this.terminals.add(0, externalTerminal);
        this.terminalsByProvider = this.terminals.stream().collect(Collectors.toMap(BankTerminal::getProvider, t -> t));
    }

    /**
     * Applies the saved settings once and only logs any failure, so the bank is still registered
     * in BundleManager when the plugin could not start.
     */
    @Override
    public void start() throws BankException {
        try {
            // Startup shows no progress, so messages go to an empty consumer.
            onSettingsChanged(s -> {
            });
        } catch (BankNeedLoadPropertiesException e) {
            log.warn(e.getMessage());
        } catch (Exception e) {
            log.error("", e);
        }

        BundleManager.add(Bank.class, this);
    }

    /**
     * Stops the old plugin first even when the provider is unchanged, so each call restarts it. If
     * the stop throws, the method ends there and the old plugin stays current. When the bank is
     * disabled or the external terminal is chosen, no plugin is started and currentPlugin stays
     * null.
     */
    @Override
    public void onSettingsChanged(Consumer<String> messageConsumer) throws BankException {
        currentTerminal = terminalsByProvider.getOrDefault(settings.getCurrentBankProvider(), externalTerminal);

        stopIntegratedTerminal();

        if (!isEnabled() || currentTerminal.isExternal()) {
            return;
        }

        // Non-external terminals come from the plugin list, so this finds the plugin that is also
        // currentTerminal.
        currentPlugin = integratedPlugins.get(currentTerminal.getProvider());

        // For plugins flagged searchable, a fixed notice goes to messageConsumer before the start.
        if (currentPlugin.isSearchable()) {
            messageConsumer.accept("\u041f\u043e\u0438\u0441\u043a \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430");
        }

        startProvider(currentPlugin);
    }

    /**
     * Starts the plugin, wrapping unexpected exceptions into BankException
     *
     * @param plugin Bank SPI plugin
     */
    private void startProvider(BankPlugin plugin) throws BankException {
        log.info("Starting bank plugin ({})...", plugin.getClass());
        try {
            plugin.start();
            log.info("Bank plugin ({}) started\n\n", plugin.getClass());
        } catch (BankNeedLoadPropertiesException e) {
            log.warn(e.getMessage());
            throw e;
        } catch (BankException e) {
            log.error("Error on starting bank plugin ({})", plugin.getClass(), e);
            throw e;
        } catch (Exception e) {
            log.error("Error on starting bank plugin ({})", plugin.getClass(), e);
            throw new BankException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0438 \u0431\u0430\u043d\u043a\u0430", e);
        }
    }

    /**
     * currentPlugin is cleared only after stop returns normally, so a failed stop leaves it set
     * and the next call tries again; unexpected exceptions become BankException without their
     * cause.
     */
    private void stopIntegratedTerminal() throws BankException {
        if (currentPlugin == null) {
            return;
        }

        try {
            log.info("Stopping bank plugin ({})...", currentPlugin.getClass());
            currentPlugin.stop();
            currentPlugin = null;
        } catch (BankException e) {
            log.error("", e);
            throw e;
        } catch (Exception e) {
            log.error("", e);
            throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"));
        }
    }

    /**
     * With the external terminal, returns an approval at once. Otherwise the bank id is forced to
     * the plugin's provider before the call, so both the result and any error data carry it. A
     * BankException holding AuthorizationData becomes a declined result instead of being thrown.
     */
    @Override
    public AuthorizationData sale(SaleData saleData) throws BankException {
        if (currentTerminal.isExternal()) {
            return saleByExternalTerminal(saleData);
        }
        log.info("Sale with {}", saleData);
        saleData.setBankId(currentPlugin.getProvider());

        boolean isLocked = false;
        try {
            // If the lock is not taken within ten seconds, BankCommunicationException is thrown
            // before any device call and isLocked stays false, so finally does not unlock a lock
            // this thread does not hold.
            isLocked = startHighPriorityTransaction();
            AuthorizationData ad = fillAuthorizationDataOnSuccess(currentPlugin.sale(saleData), saleData);
            if (!ad.isStatus()) {
                updateSlipOnFault(ad);
            }
            log.info("AuthorizationData: {}", ad);
            return ad;
        } catch (BankException e) {
            return makeAuthorizationDataOnError(e, saleData);
        } catch (Exception e) {
            log.error("", e);
            throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"), e);
        } finally {
            finishTransaction(isLocked);
        }
    }

    /**
     * Builds the external approval and overrides its operation type with SALE.
     */
    private AuthorizationData saleByExternalTerminal(SaleData saleData) {
        AuthorizationData ad = processByExternalTerminal(saleData);
        ad.setOperationType(BankOperationType.SALE);
        return ad;
    }

    private AuthorizationData refundByExternalTerminal(SaleData saleData) {
        AuthorizationData ad = processByExternalTerminal(saleData);
        ad.setOperationType(BankOperationType.REFUND);
        return ad;
    }

    /**
     * Shared approval for the external terminal: status true, the current time, the requested
     * amount and the external bank id; both callers replace the operation type set here.
     */
    private AuthorizationData processByExternalTerminal(SaleData saleData) {
        AuthorizationData ad = new AuthorizationData();
        ad.setOperationType(BankOperationType.REFUND);
        ad.setDate(DateConverters.toDate(Now.localDateTime()));
        ad.setStatus(true);
        ad.setBankid(EXTERNAL_TERMINAL_ID);
        ad.setAmount(saleData.getAmount());
        return ad;
    }

    /**
     * Used on the error path where the plugin returned no result, so only the amount and bank id
     * come from the request.
     */
    private void fillAuthorizationDataOnFail(AuthorizationData ad, SaleData saleData) {
        ad.setAmount(saleData.getAmount());
        ad.setBankid(saleData.getBankId());
    }

    /**
     * Calls the plugin's reversal only when the original sale went through the current provider
     * and took place after the last daily log; otherwise it calls refund. With the external
     * terminal, the request is answered as a refund approval. Unlike sale and refund, the
     * request's bank id is not overwritten, because it is compared with the provider.
     */
    @Override
    public AuthorizationData reversal(ReversalData reversalData) throws BankException {
        log.info("reversalData ({})", reversalData);
        if (currentTerminal.isExternal()) {
            return refundByExternalTerminal(reversalData);
        }
        log.info("reversalData ({})", reversalData);
        boolean isLocked = false;
        final AuthorizationData result;
        try {
            boolean sameProvider = StringUtils.equals(reversalData.getBankId(), currentPlugin.getProvider());
            isLocked = startHighPriorityTransaction();
            // Example: last daily log at 18:00 yesterday and sale at 10:00 today with the same
            // provider gives reversal; a sale from before that log goes to refund.
            if (sameProvider && isEarlierThan(reversalData.getOriginalSaleTransactionDate())) {
                result = currentPlugin.reversal(reversalData);
            } else {
                result = currentPlugin.refund(reversalData);
            }
            AuthorizationData ad = fillAuthorizationDataOnSuccess(result, reversalData);
            log.info("AuthorizationData: {}", ad);
            if (!ad.isStatus()) {
                updateSlipOnFault(ad);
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
     * True when the saved daily log time is strictly before the given date, meaning the sale
     * happened after the last daily log.
     */
    private boolean isEarlierThan(Date originalSaleTransactionDate) {
        return settings.getLastDailyLogTime().before(originalSaleTransactionDate);
    }

    /**
     * Same flow as sale but calls the plugin's refund; the bank id is forced to the current
     * provider.
     */
    @Override
    public AuthorizationData refund(RefundData refundData) throws BankException {
        if (currentTerminal.isExternal()) {
            return refundByExternalTerminal(refundData);
        }
        log.info("refund ({})", refundData);
        refundData.setBankId(currentPlugin.getProvider());
        boolean isLocked = false;
        try {
            isLocked = startHighPriorityTransaction();
            AuthorizationData ad = fillAuthorizationDataOnSuccess(currentPlugin.refund(refundData), refundData);
            log.info("AuthorizationData: {}", ad);
            if (!ad.isStatus()) {
                updateSlipOnFault(ad);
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
     * When the exception carries AuthorizationData, it becomes a declined result with the
     * request's amount and bank id and the failure text on its slips; without data, the exception
     * is rethrown.
     */
    private AuthorizationData makeAuthorizationDataOnError(BankException e, SaleData saleData) throws BankException {
        log.error("", e);
        AuthorizationData ad = e.getAuthorizationData();
        if (ad != null) {
            fillAuthorizationDataOnFail(ad, saleData);
            updateSlipOnFault(ad);
            return ad;
        }
        throw e;
    }

    /**
     * Overwrites the plugin's cash transaction id, amount and bank id with the request's values; a
     * declined result also gets the failure text appended here.
     */
    private AuthorizationData fillAuthorizationDataOnSuccess(AuthorizationData ad, SaleData saleData) {
        if (!ad.isStatus()) {
            updateSlipOnFault(ad);
        }
        ad.setCashTransId(saleData.getCashTransId());
        ad.setAmount(saleData.getAmount());
        ad.setBankid(saleData.getBankId());
        return ad;
    }

    /**
     * Add technical failure text to slips from AuthorizationData
     *
     * @param ad Instance of AuthorizationData for updating
     */
    static void updateSlipOnFault(AuthorizationData ad) {
        // Null data is ignored. Every slip gets the same failure lines. The outer list is copied,
        // but the inner slip lists are the bank's own and are extended in place, so they must be
        // mutable.
        if (ad != null) {
            List<List<String>> resultAllSlips = copyOrCreateEmptySlips(ad.getSlips());
            List<String> technicalFailureText = makeTechnicalFailureSlip(ad);
            for (List<String> resultSlip : resultAllSlips) {
                addTextToSlip(resultSlip, technicalFailureText);
            }
            ad.setSlips(resultAllSlips);
        }
    }

    private static void addTextToSlip(List<String> slip, List<String> technicalFailureText) {
        // The delimiter is added only when the slip already has lines, so an empty slip starts
        // directly with the failure text.
        if (CollectionUtils.isNotEmpty(slip)) {
            slip.add(TECHNICAL_SLIP_DELIMITER);
        }
        slip.addAll(technicalFailureText);
    }

    /**
     * @param slipsFromBank Slips of malfunction bank
     * @return List of all slips. If slipsFromBank is empty - will be created one empty slip
     */
    private static List<List<String>> copyOrCreateEmptySlips(List<List<String>> slipsFromBank) {
        // With no bank slips, one empty slip is created so the failure text still prints.
        if (CollectionUtils.isNotEmpty(slipsFromBank)) {
            return new ArrayList<>(slipsFromBank);
        }
        List<List<String>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        return result;
    }

    /**
     * Making technical failure slip text
     */
    private static List<String> makeTechnicalFailureSlip(AuthorizationData ad) {
        // Order of lines: operation and card label, card number if present, blank, the
        // not-complete notice in upper case, blank, error code if present, then the message. The
        // operation type must be set, since its name is looked up in ResBundleBank.
        List<String> technicalFailureText = new ArrayList<>();

        technicalFailureText.add(ResBundleBank.getString(ad.getOperationType().name()) + ' ' + ResBundleBank.getString("WITH_BANK_CARD"));

        if (ad.getCard() != null && StringUtils.isNotBlank(ad.getCard().getCardNumber())) {
            technicalFailureText.add(ad.getCard().getCardNumber());
        }

        technicalFailureText.add("");
        technicalFailureText.add(ResBundleBank.getString("NOT_COMPLETE").toUpperCase());
        technicalFailureText.add("");
        if (ad.getResponseCode() != null) {
            technicalFailureText.add(ResBundleBank.getString("ERROR_CODE") + ": " + ad.getResponseCode());
        }
        technicalFailureText.add(ad.getMessage());

        return technicalFailureText;
    }

    /**
     * The external terminal gets an empty report and no lock. Otherwise the report runs under the
     * lock, and the log time is saved only after it succeeds; that time later decides reversal
     * versus refund.
     */
    @Override
    public List<List<String>> dailyLog(Consumer<String> messageConsumer) throws BankException {
        if (currentTerminal.isExternal()) {
            return Collections.emptyList();
        }
        messageConsumer.accept(ResBundleBank.getString("DAILY_LOG"));
        boolean isLocked = false;
        List<List<String>> result;
        try {
            isLocked = startHighPriorityTransaction();
            result = dailyLogAsync(messageConsumer);
        } catch (BankException e) {
            log.error("", e);
            throw e;
        } catch (Exception e) {
            log.error("", e);
            throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"), e);
        } finally {
            finishTransaction(isLocked);
        }
        // Reached only on success, since every failure above is rethrown.
        settings.setLastDailyLogTime(DateConverters.toDate(Now.localDateTime()));
        return result;
    }

    /**
     * Runs the plugin's daily log on CoreExecutor so the wait can be split. With the default 30
     * seconds, get waits 30000 ms; on timeout the user is told the log is slow and get waits again
     * with no limit. A BankException from the plugin is unwrapped from ExecutionException, while
     * other causes and interruptions are wrapped.
     */
    private List<List<String>> dailyLogAsync(Consumer<String> messageConsumer) throws BankException {
        CompletableFuture<List<List<String>>> dailyFuture = CompletableFuture.supplyAsync(() -> currentPlugin.dailyLog(), CoreExecutor.getExecutor());
        try {
            return dailyFuture.get(dailyLogTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            messageConsumer.accept(ResBundleBank.getString("DAILY_LOG_TOO_LONG"));
            try {
                return dailyFuture.get();
            } catch (InterruptedException ie) {
                throw new BankException(ie);
            } catch (ExecutionException ee) {
                if (ee.getCause() instanceof BankException) {
                    throw (BankException) ee.getCause();
                }
                throw new BankException(ee);
            }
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
     * Method for starting transaction with high priority. <br>
     * Waits for the terminal lock up to TRY_START_TRANSACTION_TIMEOUT
     *
     * @throws BankCommunicationException if transaction not started
     */
    private boolean startHighPriorityTransaction() throws BankCommunicationException {
        if (tryStartTransaction()) {
            return true;
        }
        // A busy terminal becomes a communication error with a fixed text, so no caller goes on
        // without the lock.
        throw new BankCommunicationException(ResBundleBank.getString("TERMINAL_IS_BUSY"));
    }

    /**
     * return {@code true} if locks terminal for this operation
     */
    private boolean tryStartTransaction() {
        // Waits up to 10000 ms for the lock. An interrupt while waiting is logged and reported as
        // false, which the caller turns into the busy error; the interrupt status is cleared by
        // the exception.
        try {
            return terminalOperationLock.tryLock(TRY_START_TRANSACTION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.debug("Current transaction is not finished in {} msec", TRY_START_TRANSACTION_TIMEOUT);
        }
        return false;
    }

    /**
     * Unlocks only when this call took the lock; unlocking a lock not held would throw
     * IllegalMonitorStateException.
     */
    private void finishTransaction(boolean hasLocked) {
        if (!hasLocked)
            return;
        terminalOperationLock.unlock();
    }

    /**
     * Empty for the external terminal and while no plugin is running.
     */
    @Override
    public List<? extends BankOperation> getAvailableOperations() {
        if (currentTerminal.isExternal()) {
            return Collections.emptyList();
        }
        return currentPlugin != null ? currentPlugin.getAvailableOperations() : Collections.emptyList();
    }

    @Override
    public List<? extends BankOperation> getAvailableServiceOperations() {
        if (currentTerminal.isExternal()) {
            return Collections.emptyList();
        }
        return currentPlugin != null ? currentPlugin.getAvailableServiceOperations() : Collections.emptyList();
    }

    /**
     * Runs under the terminal lock without checking the terminal type. A RuntimeException caused
     * by a BankException is unwrapped so the caller sees the bank's own error; any other failure
     * becomes an unknown-error BankException without its cause.
     */
    @Override
    public List<List<String>> processServiceOperation(BankOperation operation, Consumer<String> messageConsumer)
            throws BankException {
        boolean isLocked = false;
        try {
            isLocked = startHighPriorityTransaction();
            messageConsumer.accept(operation.getTitle());
            return operation.execute();
        } catch (BankException e) {
            log.error("Error during process service operation {}", operation.getTitle(), e);
            throw e;
        } catch (RuntimeException e) {
            log.error("Error during process service operation {}", operation.getTitle(), e);
            if (e.getCause() instanceof BankException) {
                throw (BankException) e.getCause();
            }
            throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"));
        } catch (Exception e) {
            log.error("Error during process service operation {}", operation.getTitle(), e);
            throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"));
        } finally {
            finishTransaction(isLocked);
        }
    }

    /**
     * True only when an integrated terminal is selected and its plugin is running.
     */
    @Override
    public boolean isDailyLog() {
        return !getBankTerminal().isExternal() && currentPlugin != null;
    }

    @Override
    public Duration getDailyLogTimeout() {
        return dailyLogTimeout;
    }

    /**
     * Read on each dailyLog call, so a change applies to the next one.
     */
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

    /**
     * Only saves the provider; currentTerminal and the plugin change when onSettingsChanged next
     * runs.
     */
    @Override
    public void setBankTerminal(BankTerminal bankTerminal) {
        settings.setCurrentBankProvider(bankTerminal.getProvider());
    }

    /**
     * Only saves the flag; the plugin is started or stopped on the next onSettingsChanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        settings.setBankEnabled(enabled);
    }

}
