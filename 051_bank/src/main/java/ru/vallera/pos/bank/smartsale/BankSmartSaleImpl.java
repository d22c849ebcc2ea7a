/*
 * Drives a smartsale-protocol card terminal over a serial port. start loads BankSettings and opens
 * a port, and must run before anything else, because port search reads baud rates from those
 * settings. Each public operation follows the same path. checkConnector reopens the port or
 * fetches the terminal ID if needed, then a FieldCollection request goes through executeCommand,
 * and the response becomes AuthorizationData or slip lines via ResultMapper. executeCommand relays
 * connector operations requested by the terminal to a TCP delegate until the terminal answers with
 * a normal response. It also closes the port on failure, so the next call searches for it again.
 * State shared across calls is the open connector, the last good port, the terminal ID and the
 * TerminalDelay timer.
 */
package ru.vallera.pos.bank.smartsale;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.AbstractBankPluginImpl;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankExecutionException;
import ru.vallera.pos.bank.exception.BankNeedLoadPropertiesException;
import ru.vallera.pos.bank.exception.BankOpenPortException;
import ru.vallera.pos.bank.smartsale.connectors.COMPortConnector;
import ru.vallera.pos.bank.smartsale.connectors.TCPConnectorDelegate;
import ru.vallera.pos.bank.smartsale.data.FieldCollection;
import ru.vallera.pos.bank.smartsale.data.ResultMapper;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

/**
 * Универсальное устройство для всех терминалов,
 * работающих на базе протокола smartsale
 *
 * @see FieldCollection
 * @see COMPortConnector
 */
public class BankSmartSaleImpl extends AbstractBankPluginImpl {

    private static final Logger log = LoggerFactory.getLogger(BankSmartSaleImpl.class);

    private static final String ERROR_OPEN_PORT = ResBundleBankSmartsale.getString("ERROR_OPEN_PORT");
    /**
     * Protected so that subclasses can wrap their own failures in the same message.
     */
    protected static final String ERROR_COMMUNICATION = ResBundleBankSmartsale.getString("ERROR_COMMUNICATION");

    /**
     * These are the report and slip-copy actions. The two copy entries differ only in the flag
     * passed to slipCopy.
     */
    private final List<BankOperation> operations = Arrays.asList(
            new BankOperation(ResBundleBankSmartsale.getString("SHORT_REPORT"),  this::shortReport),
            new BankOperation(ResBundleBankSmartsale.getString("FULL_REPORT"), this::fullReport),
            new BankOperation(ResBundleBankSmartsale.getString("COPY_LAST_CHECK"), () -> slipCopy(true)),
            new BankOperation(ResBundleBankSmartsale.getString("COPY_CHECK_BY_NUMBER"), () -> slipCopy(false))
    );

    /**
     * A null value means no port is open. stop sets it to null, and establish fills it again.
     */
    private COMPortConnector comPortConnector;
    private TCPConnectorDelegate testDelegate;
    protected String terminalID;
    /**
     * This is the port of the last successful connection. Once set, establish tries only this port
     * and no longer scans the others.
     */
    private String oldPort;
    private final TerminalDelay terminalDelay;
    private BankSettings bankSettings;

    public BankSmartSaleImpl() {
        this.terminalDelay = new TerminalDelay();
    }

    protected BankSmartSaleImpl(TerminalDelay terminalDelay, COMPortConnector comPortConnector, TCPConnectorDelegate testDelegate) {
        this.terminalDelay = terminalDelay;
        this.comPortConnector = comPortConnector;
        this.testDelegate = testDelegate;
    }

    @Override
    public synchronized void start() throws CashException {

        // The settings must be loaded first, because establish iterates
        // bankSettings.getAvailableBaudRates for every port.
        bankSettings = SettingsManager.getSettings(BankSettings.class);

        establish(true);
    }

    @Override
    public void stop() throws CashException {
        if (comPortConnector != null) {
            // close logs its own errors, so the field is cleared even when closing fails.
            close(comPortConnector);
            comPortConnector = null;
        }
    }

    private void establish(boolean retrieveTID) throws BankOpenPortException {
        // Each candidate port is tried at every available baud rate in turn. The first port and
        // rate pair that yields a connector wins and its port is remembered. For example, with
        // ports A and B and rates 9600 and 115200, the order tried is A/9600, A/115200, B/9600,
        // B/115200.
        List<String> availablePorts = oldPort != null ?  Collections.singletonList(oldPort) : SerialPortBridge.getAvailablePorts(Constants.BANK);

        for(String port : availablePorts) {
            for (int baudRate : bankSettings.getAvailableBaudRates()){
                this.comPortConnector = tryToConnect(port, baudRate, retrieveTID);
                if (comPortConnector != null) {
                    oldPort = port;
                    return;
                }
            }
        }
        if (comPortConnector == null) {
            // This is reached when no pair connected, including when the port list is empty. A
            // BankNeedLoadPropertiesException from tryToConnect is not caught here, so it ends the
            // search immediately.
            throw new BankOpenPortException(ERROR_OPEN_PORT);
        }
    }

    private COMPortConnector tryToConnect(String port, int baudRate, boolean retrieveTID) {
        log.info("Try to connect on port {} on {}", port, baudRate);
        COMPortConnector connector = new COMPortConnector();
        try {
            connector.open(port, baudRate);
        } catch (Throwable e) {
            log.error(port + " open error", e);
            return null;
        }
        try {
            // The ID is cleared so that retrieveTerminalId really queries the terminal on this
            // connector instead of keeping an ID from an earlier connection.
            terminalID = null;
            retrieveTerminalId(connector);
            // The port and baud rate are recorded as soon as the terminal answers, even if the
            // missing ID then aborts the connection.
            SerialPortBridge.markPortAsUsed(port, Constants.BANK, getProvider());
            bankSettings.setLastBaudRate(baudRate);
            if (retrieveTID && terminalID == null) {
                throw new BankNeedLoadPropertiesException();
            }
            return connector;
        } catch (BankNeedLoadPropertiesException e) {
            log.warn(e.getMessage());
            close(connector);
            throw e;
        } catch (Exception e) {
            log.error("", e);
            close(connector);
            return null;
        }
    }

    private void close(COMPortConnector connector) {
        try {
            connector.close();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void retrieveTerminalId(COMPortConnector connector) {
        // The query runs only while no ID is known. An ID set through setTerminalID therefore
        // suppresses it.
        if (terminalID == null) {
            terminalID = executeCommand(connector, new FieldCollection().setOperationCode(26L)).getTerminalId();
            log.info("terminalID has retrieved {}", terminalID);
        }
    }

    protected void checkConnector() throws BankOpenPortException {
        checkConnector(true);
    }

    protected void checkConnector(boolean withTerminalId) throws BankOpenPortException {
        if (comPortConnector == null) {
            establish(withTerminalId);
        } else if (withTerminalId) {
            retrieveTerminalId(comPortConnector);
            if (terminalID == null) {
                throw new BankNeedLoadPropertiesException();
            }
        }
    }

    private TCPConnectorDelegate newConnector() {
        // An injected delegate is reused for every command, while in normal use a new TCP delegate
        // is created per command.
        return testDelegate != null ? testDelegate : new TCPConnectorDelegate();
    }

    protected FieldCollection executeCommand(FieldCollection request) throws BankExecutionException{
       // This uses whatever connector is current. Callers run checkConnector first so that the
       // field is not null.
       return executeCommand(this.comPortConnector, request);
    }

    private FieldCollection executeCommand(COMPortConnector connector, FieldCollection request) throws BankExecutionException {
        TCPConnectorDelegate tcpConnector = null;
        try {
            try {
                // This blocks until TerminalDelay's silence period since the previous command has
                // passed. The finally block restarts that period, so consecutive commands are
                // spaced from the end of the last one.
                terminalDelay.waitForTerminal();

                FieldCollection response;
                // When the terminal asks for a connector operation, the TCP delegate performs it
                // and its reply becomes the next packet sent. The loop ends at the first response
                // that is not such a request, and that response is returned.
                do {
                    connector.sendPacket(request);
                    response = connector.readPacket();
                    if (response.isConnectorOperation()) {
                        try {
                            if (tcpConnector == null) {
                                // The delegate is created lazily, only when the terminal first
                                // asks for a connector operation, and that one delegate is used
                                // until the loop ends.
                                tcpConnector = newConnector();
                            }
                            request = tcpConnector.executeCommand(response);
                        } catch (Exception e) {
                            throw new BankExecutionException(e);
                        }
                    }
                } while (response.isConnectorOperation());
                if (tcpConnector != null) {
                    tcpConnector.forceClose();
                }
                return response;

            } catch (BankExecutionException e) {
                // The port is closed and the field is cleared, so the next checkConnector opens a
                // fresh connection.
                stop();
                throw e;
            }
        } finally {
            terminalDelay.reset();
        }
    }

    private AuthorizationData processOperation(FieldCollection data) throws BankExecutionException {
        FieldCollection fc = executeCommand(data);
        AuthorizationData result = fc.toAuthorizationData(data.getOperationCode());
        // Only a result code of exactly 1 counts as success. A null code or any other value, such
        // as 2, gives a false status.
        result.setStatus(result.getResultCode() != null && result.getResultCode() == 1);
        ResultMapper.setAuthorizationDataMessage(result);
        result.setSlips(ResultMapper.generateBankSlip(fc));
        return result;
    }

    /**
     * @return реестр платежей
     */
    @Override
    public List<List<String>> dailyLog(Consumer<String> messageListener) throws BankException {
        checkConnector();
        try {
            FieldCollection fc = executeCommand(new FieldCollection()
                            .setCashDateTime(DateConverters.toDate(Now.localDateTime()))
                            .setTerminalId(terminalID)
                            .setOperationCode(59L)
                            .setCashTransId(RandomUtils.nextLong(900_000L, 1_000_000L))
            );
            return ResultMapper.generateBankSlip(fc);
        } catch (BankExecutionException e) {
            log.error(e.getMessage(), e);
            throw new BankCommunicationException(ERROR_COMMUNICATION, e);
        }
    }

    @Override
    public String getReadableName() {
        return V.L("Settings.BankTerminal.INPAS");
    }

    @Override
    public String getProvider() {
        return "inpas";
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void setTerminalID(String terminalID) {
        // A non-null value here makes retrieveTerminalId skip its query, so this ID is used as is.
        this.terminalID = terminalID;
    }

    @Override
    public String getTerminalID() {
        return terminalID;
    }

    @Override
    public AuthorizationData sale(SaleData saleData, Consumer<String> listener) throws BankException {
        try {
            log.info("Sale");
            // This must run before the request is built, because it may fill terminalID, which the
            // request reads.
            checkConnector();

            return processOperation(new FieldCollection()
                    .setCashDateTime(DateConverters.toDate(Now.localDateTime()))
                    .setTerminalId(terminalID)
                    .setAmount(saleData.getAmount())
                    .setCardEntryMode((byte) 0x03)
                    .setCurrencyCode(643L)
                    .setOperationCode(1L)
                    .setCashTransId(saleData.getCashTransId())
            );
        } catch (BankExecutionException e) {
            log.error("Error on sale", e);
            throw new BankCommunicationException(ERROR_COMMUNICATION, e);
        }
    }

    @Override
    public AuthorizationData reversal(ReversalData reversalData, Consumer<String> listener) throws BankException {
        try {
            log.info("Reversal");
            checkConnector();
            FieldCollection data = new FieldCollection()
                    .setCashDateTime(DateConverters.toDate(Now.localDateTime()))
                    .setTerminalId(terminalID)
                    .setAmount(reversalData.getAmount())
                    .setCardEntryMode((byte) 0x03)
                    .setCurrencyCode(643L)
                    .setOperationCode(4L)
                    .setAuthCode(reversalData.getAuthCode())
                    .setRefNumber(reversalData.getRefNumber())
                    .setCashTransId(reversalData.getCashTransId());
            // A reversal for less than the original amount is handled in one of two ways. For
            // example, reversing 400 of a 1000 sale either stays operation code 4 with an
            // additional amount of 1000, or becomes operation code 29, the same code refund sends.
            // Equal amounts stay a plain reversal.
            if (!reversalData.getAmount().equals(reversalData.getOriginalSaleTransactionAmount())) {
                if (isUsePartialReversal()) {
                    log.info("Using partial reversal");
                    data.setAdditionalAmount(reversalData.getOriginalSaleTransactionAmount());
                } else {
                    log.info("Using refund");
                    data.setOperationCode(29L);
                }
            }
            return processOperation(data);
        } catch (BankExecutionException e) {
            log.error("Error on reversal", e);
            throw new BankCommunicationException(ERROR_COMMUNICATION, e);
        }
    }

    @Override
    public AuthorizationData refund(RefundData refundData, Consumer<String> listener) throws BankException {
        try {
            log.info("Refund");
            checkConnector();
            return processOperation(new FieldCollection()
                    .setCashDateTime(DateConverters.toDate(Now.localDateTime()))
                    .setTerminalId(terminalID)
                    .setAmount(refundData.getAmount())
                    .setCardEntryMode((byte) 0x03)
                    .setCurrencyCode(643L)
                    .setOperationCode(29L)
                    .setAuthCode(refundData.getAuthCode())
                    .setRefNumber(refundData.getRefNumber())
                    .setCashTransId(refundData.getCashTransId())
            );
        } catch (BankExecutionException e) {
            log.error("error on refund", e);
            throw new BankCommunicationException(ERROR_COMMUNICATION, e);
        }
    }

    private List<List<String>> slipCopy(boolean lastCopy) {
        checkConnector();
        try {
            FieldCollection data = new FieldCollection()
                    .setTerminalId(terminalID)
                    .setOperationCode(63L)
                    .setCommandMode2(22L);

            // Mode 1 is added only for the last-check copy. The copy by number sends no command
            // mode.
            if (lastCopy){
                data.setCommandMode((byte) 1);
            }

            FieldCollection fc = executeCommand(data);
            return ResultMapper.generateBankSlip(fc);
        } catch (BankExecutionException e) {
            log.error(e.getMessage(), e);
            throw new BankCommunicationException(ERROR_COMMUNICATION);
        }
    }

    private List<List<String>> fullReport() {
        // Both reports use the same user command and differ only in command mode 21 versus 20.
        return userCommand(21L);
    }

    private List<List<String>> shortReport() {
        return userCommand(20L);
    }

    private List<List<String>> userCommand(Long commandMode) {
        // Unlike the sales path, any failure here is rethrown without the cause attached.
        checkConnector();
        try {
            FieldCollection fc = executeCommand(new FieldCollection()
                    .setTerminalId(terminalID)
                    .setOperationCode(63L)
                    .setCommandMode2(commandMode)
            );
            return ResultMapper.generateBankSlip(fc);
        } catch (BankExecutionException e) {
            log.error(e.getMessage(), e);
            throw new BankCommunicationException(ERROR_COMMUNICATION);
        }
    }

    @Override
    public List<? extends BankOperation> getAvailableOperations() {
        return operations;
    }
}
