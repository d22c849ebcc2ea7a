/*
 * Extends the smartsale terminal plugin with a list of service operations. Sales, refunds, reports
 * and the connection handling are all inherited from BankSmartSaleImpl. Each service operation is
 * a BankOperation wrapping a lambda. The lambda makes sure a port is open, builds a
 * FieldCollection request and sends it through the inherited executeCommand. The terminal's
 * response is turned into slip lines by ResultMapper. Any failure in these commands surfaces to
 * the caller as a BankCommunicationException carrying only the generic ERROR_COMMUNICATION text,
 * while the original cause is logged.
 */
package ru.vallera.pos.bank.gasprom;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankExecutionException;
import ru.vallera.pos.bank.smartsale.BankSmartSaleImpl;
import ru.vallera.pos.bank.smartsale.ResBundleBankSmartsale;
import ru.vallera.pos.bank.smartsale.TerminalDelay;
import ru.vallera.pos.bank.smartsale.connectors.COMPortConnector;
import ru.vallera.pos.bank.smartsale.connectors.TCPConnectorDelegate;
import ru.vallera.pos.bank.smartsale.data.FieldCollection;
import ru.vallera.pos.bank.smartsale.data.ResultMapper;
import ru.vallera.viki.lang.V;

public class BankGazPromSP30Impl extends BankSmartSaleImpl {

    private static final Logger log = LoggerFactory.getLogger(BankGazPromSP30Impl.class);

    /**
     * The labels are read from the smartsale resource bundle while the instance is being
     * constructed, so a missing key makes construction fail. changeKeys serves two entries, with
     * command modes 0x03 and 0x01, and userCommandWithoutTID serves three, each with its own
     * success test.
     */
    private final List<BankOperation> serviceOperations = Arrays.asList(
            new BankOperation(
                    ResBundleBankSmartsale.getString("LOAD_PROPERTIES"),
                    () -> userCommandWithoutTID(32L, (status, commandStatus) -> status == 1)
            ),
            new BankOperation(
                    ResBundleBankSmartsale.getString("LOAD_WORK_KEYS"),
                    () -> changeKeys((byte) 0x03)
            ),
            new BankOperation(
                    ResBundleBankSmartsale.getString("CHANGE_KEYS"),
                    () -> changeKeys((byte) 0x01)
            ),
            new BankOperation(
                    ResBundleBankSmartsale.getString("PRINT_PROPERTIES"),
                    () -> userCommandWithoutTID(30L, (status, commandStatus) -> commandStatus==0)
            ),
            new BankOperation(
                    ResBundleBankSmartsale.getString("PRINT_EMV_DATA"),
                    () -> userCommandWithoutTID(31L, (status, commandStatus) -> commandStatus==0)
            ),
            new BankOperation(
                    ResBundleBankSmartsale.getString("CHECK_HOST_CONNECTION"),
                    this::checkConnection
            )
    );

    public BankGazPromSP30Impl() {
        super();
    }

    /**
     * Passes the injected delay, COM connector and TCP delegate to the parent, so a ready
     * connector and a scripted TCP delegate can replace the real ones.
     */
    public BankGazPromSP30Impl(TerminalDelay terminalDelay, COMPortConnector comPortConnector, TCPConnectorDelegate testDelegate) {
        super(terminalDelay, comPortConnector, testDelegate);
    }

    /**
     * Выполняет пользовательскую команду без идентификатора терминала
     *
     * @param commandMode режим команды
     * @param validator   предикат определяющий, насколько ответ от терминала является успешным
     */
    private List<List<String>> userCommandWithoutTID(Long commandMode, BiPredicate<Long/*status*/, Long/*commandExecutionStatus*/> validator) {
        try {
            // With no open port, this connects without demanding a terminal ID, so the command can
            // still run on a terminal that reports none. With a port already open, the ID query is
            // skipped entirely.
            checkConnector(false);
            FieldCollection fc = executeCommand(new FieldCollection()
                    .setOperationCode(63L)
                    .setCommandMode2(commandMode));

            // A rejected response throws a BankException that carries the terminal's text. The
            // catch below handles it like any other failure.
            if (!validator.test(fc.getStatus(), fc.getCommandExecutionStatus())) {
                throw new BankException(ResultMapper.getAuthorizationDataMessage(fc.getTextResponse(), fc.getStatus()));
            }

            return ResultMapper.generateBankSlip(fc);
        } catch (BankException e) {
            // Every BankException caught here, including the rejection raised just above, is
            // logged in full and replaced by the generic communication error.
            log.error(e.getMessage(), e);
            throw new BankCommunicationException(ERROR_COMMUNICATION);
        }
    }

    private List<List<String>> checkConnection() {
        // This requires a terminal ID, so a missing one raises BankNeedLoadPropertiesException
        // before the try and is not converted.
        checkConnector();
        try {
            // Operation code 26 is the same request retrieveTerminalId sends to read the ID. Its
            // response is printed as a slip.
            FieldCollection fc = executeCommand(new FieldCollection()
                    .setTerminalId(terminalID)
                    .setOperationCode(26L)
            );

            return ResultMapper.generateBankSlip(fc);
        } catch (BankExecutionException e) {
            log.error(e.getMessage(), e);
            throw new BankCommunicationException(ERROR_COMMUNICATION);
        }
    }

    private List<List<String>> changeKeys(byte commandMode) {
        checkConnector();
        try {
            // The command mode byte comes from the caller in serviceOperations. The terminal ID is
            // sent along with the operation code.
            FieldCollection fc = executeCommand(new FieldCollection()
                    .setTerminalId(terminalID)
                    .setOperationCode(76L)
                    .setCommandMode(commandMode)
            );

            return ResultMapper.generateBankSlip(fc);
        } catch (BankExecutionException e) {
            log.error(e.getMessage(), e);
            throw new BankCommunicationException(ERROR_COMMUNICATION);
        }
    }

    @Override
    public String getReadableName() {
        return V.L("Settings.BankTerminal.GAZPROM");
    }

    @Override
    public String getProvider() {
        // The parent's tryToConnect passes this provider string to
        // SerialPortBridge.markPortAsUsed, so the port is recorded under this provider rather than
        // the parent's.
        return "gazprom_sp30";
    }

    @Override
    public List<? extends BankOperation> getAvailableServiceOperations() {
        // The same list instance is returned on every call.
        return serviceOperations;
    }
}
