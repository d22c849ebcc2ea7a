/*
 * Connects the bank-plugin interface to a card terminal driven through the native CashRegImpl
 * wrapper, after writing an ini config next to the library and probing serial ports until
 * test_terminal answers. start() must run before any operation, because it creates cashReg,
 * settles the port and creates the LastSale record. A sale stores its result in LastSale so a
 * later reversal can choose reversalLast over a plain reversal. Refunds, reversals and the daily
 * reconciliation clear that record. The report and service entries are BankOperation lists whose
 * actions forward to the matching cashReg call with a message listener.
 */
package ru.cynelin.pos.bank.skypos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.ini4j.Ini;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.AbstractBankPluginImpl;
import ru.vallera.pos.bank.LastSale;
import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankConfigException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankOpenPortException;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.lang.V;
import ru.cynelin.pos.bank.skypos.jna.CashRegImpl;
import ru.cynelin.start.configuration.Constants;

public class BankSkyPosImpl extends AbstractBankPluginImpl {
    private static final Logger LOG = LoggerFactory.getLogger(BankSkyPosImpl.class);
    private static final String CONFIG_FILE = "cashreg_config.ini";
    /**
     * Written only when the ini has no BaudRate yet, so a value set by hand in the file survives;
     * PACK_SIZE works the same way.
     */
    private static final String BAUD_RATE = String.valueOf(115200);
    private static final String PACK_SIZE = String.valueOf(0);
    /**
     * Unlike the baud rate, the port timeout is forced to this value on every start.
     */
    private static final Integer COM_PORT_TIMEOUT = 5000;
    /**
     * Lower bound for ResponseTimeout: a smaller value in the ini is raised to this, and a larger
     * one is kept.
     */
    private static final Integer RESPONSE_TIMEOUT = 15000;
    private static final String FILE_SIZE = String.valueOf(500 * 1024);
    private static final String LOG_LEVEL = "debug";

    private final BankSettings settings = SettingsManager.getSettings(BankSettings.class);
    /**
     * Operations offered in normal work; both reports share their action methods with the service
     * list below.
     */
    private final List<BankOperation> operations = Arrays.asList(
            new BankOperation(ResBundleBankSkyPos.getString("SHORT_REPORT"), this::shortReport),
            new BankOperation(ResBundleBankSkyPos.getString("FULL_REPORT"), this::fullReport)
    );
    /**
     * Service list, starting with the daily reconciliation, which also clears the saved last sale.
     */
    private final List<BankOperation> serviceOperations = Arrays.asList(
            new BankOperation(ResBundleBankSkyPos.getString("DAILY_LOG"), listener -> dailyLog(listener)),
            new BankOperation(ResBundleBankSkyPos.getString("SHORT_REPORT"), this::shortReport),
            new BankOperation(ResBundleBankSkyPos.getString("FULL_REPORT"), this::fullReport),
            new BankOperation(ResBundleBankSkyPos.getString("CHECK_HOST_CONNECTION"), this::checkConnection),
            new BankOperation(ResBundleBankSkyPos.getString("SESSION_TMS"), this::sessionTMS),
            new BankOperation(ResBundleBankSkyPos.getString("SERVICE_MENU"), this::serviceMenu),
            new BankOperation(ResBundleBankSkyPos.getString("REBOOT_PINPAD"), this::rebootPinPad),
            new BankOperation(ResBundleBankSkyPos.getString("INITIALIZE_CA"), this::initializeCA),
            new BankOperation(ResBundleBankSkyPos.getString("ACTIVATION"), this::activation),
            new BankOperation(ResBundleBankSkyPos.getString("UPLOAD_LOGS"), this::uploadLogs)
    );

    private CashRegImpl cashReg;
    /**
     * Port to try first. Null means scan every available port, and a successful probe sets it to
     * the port that answered.
     */
    private @Nullable String oldPort;
    private LastSale lastSale;

    @Override
    public String getReadableName() {
        return V.L("Settings.BankTerminal.SKYPOS");
    }

    @Override
    public String getProvider() {
        return "skypos";
    }

    @Override
    public List<? extends BankOperation> getAvailableOperations() {
        return operations;
    }

    @Override
    public List<? extends BankOperation> getAvailableServiceOperations() {
        return serviceOperations;
    }

    @Override
    public void start() throws CashException {
        cashReg = new CashRegImpl(getProvider());

        // The remembered port narrows the first probe to one candidate.
        oldPort = settings.getLastUsedPort();
        try {
            establish();
        } catch (BankOpenPortException e) {
            // With no remembered port the probe already tried every port, so retrying would not
            // help.
            if (oldPort == null) {
                throw e;
            } else {
                // The remembered port failed, so it is erased from the settings and a full scan
                // runs; a failure there propagates.
                settings.setProperty(getProvider(), "port", null);
                oldPort = null;
                establish();
            }
        }

        setLastSale(new LastSale(getProvider()));
    }

    /**
     * Tries candidate ports in order, stopping at the first one where test_terminal returns
     * without throwing.
     */
    private void establish() {
        var iniFilePath = cashReg.getLibraryPath().resolve(CONFIG_FILE);
        var conf = createConfig(iniFilePath);

        List<String> availablePorts;
        if (oldPort != null) {
            // Copied into an ArrayList because the list may be sorted in place below.
            availablePorts = new ArrayList<>(Collections.singletonList(oldPort));
            LOG.info("Pinpad was connected on port {}", oldPort);
        } else {
            availablePorts = new ArrayList<>(SerialPortBridge.getAvailablePorts(Constants.BANK));
            LOG.info("Available ports to search pinpad [{}]", String.join(", ", availablePorts));
        }

        if (availablePorts.size() > 1) {
            availablePorts.sort(SerialPortBridge.comparePorts());
        }
        for (String port : availablePorts) {
            try {
                // Each candidate port is stored in the library-side ini, and the file is then
                // copied into the working directory so both copies name the port being tested.
                conf.put("terminal", "ComPortPath", port);
                conf.store();
                Files.copy(iniFilePath, Paths.get(CONFIG_FILE), StandardCopyOption.REPLACE_EXISTING);

                LOG.info("Let's try to connect to pinpad on port {}", port);
                // Any exception here, including one from storing or copying the ini, only logs a
                // warning and moves on to the next port.
                cashReg.test_terminal(LOG::debug);
                oldPort = port;
                LOG.info("Connected to pinpad on port {}", port);
                // Marking the port as used runs asynchronously, so start() does not wait for it.
                CoreExecutor.runAsync(() -> SerialPortBridge.markPortAsUsed(port, Constants.BANK, getProvider()), getClass());
                LOG.info("PinPad completely found on port {}", port);
                return;
            } catch (Exception e) {
                LOG.warn("PinPad not found on port {}. Exception: {}", port, e.getMessage());
            }
        }
        // Reached when the candidate list is empty or every port failed; start() catches this type
        // to decide on a rescan.
        throw new BankOpenPortException(ResBundleBank.getString("ERROR_COMMUNICATION"));
    }

    /**
     * Creates an empty ini if it is missing, loads it and applies the defaults and forced values
     * in memory. Saving is left to establish, which also writes the port.
     */
    private Ini createConfig(Path iniFilePath) {
        //если файла настроек нет - создаем
        if (!Files.exists(iniFilePath)) {
            try {
                Files.createFile(iniFilePath);
            } catch (IOException e) {
                throw new BankConfigException("Невозможно создать файла настроек " + iniFilePath.toAbsolutePath() + "\n" + e.getMessage());
            }
        }

        //загружаем настройки из файла
        try {
            Ini config = new Ini(iniFilePath.toFile());

            //настройки COM-порта
            Ini.Section terminal = config.computeIfAbsent("terminal", config::add);
            terminal.putIfAbsent("BaudRate", BAUD_RATE);
            terminal.putIfAbsent("PackSize", PACK_SIZE);
            terminal.put("Timeout", COM_PORT_TIMEOUT);
            //таймаут ответа не должен быть меньше RESPONSE_TIMEOUT
            int currentValue = Integer.parseInt(StringUtils.defaultIfBlank(StringUtils.trim(StringUtils.substringBefore(
                    (String)
                            ObjectUtils.defaultIfNull(terminal.putIfAbsent("ResponseTimeout", RESPONSE_TIMEOUT.toString()), String.valueOf(RESPONSE_TIMEOUT)),
                    ";")),
                    RESPONSE_TIMEOUT.toString())
            );
            if (currentValue < RESPONSE_TIMEOUT) {
                terminal.put("ResponseTimeout", RESPONSE_TIMEOUT);
            }
            //Настройки логгирования
            Ini.Section logger = config.computeIfAbsent("logger", config::add);
            logger.putIfAbsent("FileSize", FILE_SIZE);
            logger.putIfAbsent("Level", LOG_LEVEL);
            // Logging always goes to a file and never to the console, whatever the ini says.
            logger.put("UseConsole", false);
            logger.put("UseFile", true);

            return config;
        } catch (IOException e) {
            throw new BankConfigException("Неверный формат файла настроек " + iniFilePath.toAbsolutePath());
        }
    }

    private void setLastSale(LastSale lastSale) {
        this.lastSale = lastSale;
    }

    /**
     * Created lazily, so sale, refund and dailyLog have a record even if start() did not set one.
     */
    private LastSale getLastSale() {
        if (lastSale == null) {
            setLastSale(new LastSale(getProvider()));
        }
        return lastSale;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    /**
     * Each service action passes the listener to the matching native call and returns its rows
     * unchanged.
     */
    private List<List<String>> checkConnection(Consumer<String> listener) {
        return cashReg.test_host(listener);
    }

    private List<List<String>> sessionTMS(Consumer<String> listener) {
        return cashReg.session_tms(listener);
    }

    private List<List<String>> fullReport(Consumer<String> listener) {
        return cashReg.full_report(listener);
    }

    private List<List<String>> shortReport(Consumer<String> listener) {
        return cashReg.short_report(listener);
    }

    private List<List<String>> serviceMenu(Consumer<String> listener) {
        return cashReg.service_menu(listener);
    }

    private List<List<String>> rebootPinPad(Consumer<String> listener) {
        return cashReg.reboot_terminal(listener);
    }

    private List<List<String>> activation(Consumer<String> listener) {
        return cashReg.activation(listener);
    }

    private List<List<String>> initializeCA(Consumer<String> listener) {
        return cashReg.initializeCA(listener);
    }

    private List<List<String>> uploadLogs(Consumer<String> listener) {
        return cashReg.uploadLogs(listener);
    }

    @Override
    public AuthorizationData sale(SaleData saleData, Consumer<String> listener) throws BankException {
        var result = cashReg.sale(saleData, listener);
        // Only a sale that returns without throwing is remembered for a later reversal.
        getLastSale().saveLastSale(result);
        return result;
    }

    @Override
    public AuthorizationData reversal(ReversalData reversalData, Consumer<String> listener) throws BankException {
        // A reversal that matches the remembered sale uses the last-operation call, and any other
        // uses the general one. The record is cleared only if the call returns.
        var result = lastSale.isLastSale(reversalData)
                ? cashReg.reversalLast(reversalData, listener)
                : cashReg.reversal(reversalData, listener);
        getLastSale().clear();
        return result;
    }

    @Override
    public AuthorizationData refund(RefundData refundData, Consumer<String> listener) throws BankException {
        var result = cashReg.refund(refundData, listener);
        getLastSale().clear();
        return result;
    }

    @Override
    public List<List<String>> dailyLog(Consumer<String> messageListener) throws BankException {
        try {
            // Cleared before the reconciliation starts, so the record is gone even when the call
            // below fails.
            getLastSale().clear();
            return cashReg.reconciliation(messageListener);
        } catch (Exception e) {
            LOG.error("Error on call checkConnection(): {}", e.getMessage());
            // Any failure is rethrown as a communication error that carries only the original
            // message.
            throw new BankCommunicationException(e.getMessage());
        }
    }
}
