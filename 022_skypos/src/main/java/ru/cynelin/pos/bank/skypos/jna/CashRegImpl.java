/*
 * Drives the native cashreg library. Each run serializes a Request to JSON, passes it to
 * RunOperationOnTerminal and parses the reply into a Response. Error fields in the reply become
 * exceptions. Service methods then return the slip captured by the print callback, while payment
 * methods build AuthorizationData from the reply params. The slip buffer and the static status
 * listener are shared across calls, so overlapping operations would mix their slips and messages.
 */
package ru.cynelin.pos.bank.skypos.jna;

import com.sun.jna.Native;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankExecutionException;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.utils.BigDecimalConverter;
import ru.cynelin.pos.bank.skypos.Mapper;
import ru.cynelin.pos.bank.skypos.data.Method;
import ru.cynelin.pos.bank.skypos.data.Operation;
import ru.cynelin.pos.bank.skypos.data.PaymentRequest;
import ru.cynelin.pos.bank.skypos.data.Request;
import ru.cynelin.pos.bank.skypos.data.Response;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

public class CashRegImpl {
    private static final Logger LOG = LoggerFactory.getLogger(CashRegImpl.class);

    private final CashReg lib;
    private final CashReg.LibraryConfiguration.ByValue configuration = new CashReg.LibraryConfiguration.ByValue();

    private final String provider;

    /**
     * Relative to the working directory. Any OS other than Windows uses the linux_arm folder.
     */
    private final Path libraryPath = Paths.get("banks", "skypos", SystemUtils.IS_OS_WINDOWS ? "windows" : "linux_arm").toAbsolutePath();

    public CashRegImpl(String provider) {
        this.provider = provider;
        // On Linux the library is loaded by name through jna.library.path; on other systems it is
        // loaded from the full path of libcashreg.
        if (SystemUtils.IS_OS_LINUX) {
            String jnaLibPath = StringUtils.trimToEmpty(System.getProperty("jna.library.path"));
            // A separator is added only when an existing value lacks one, so /opt/lib becomes
            // /opt/lib: followed by the library folder, while an empty property becomes just the
            // folder.
            if (StringUtils.isNoneBlank(jnaLibPath) && !StringUtils.endsWith(jnaLibPath, File.pathSeparator))
                jnaLibPath += File.pathSeparator;
            jnaLibPath += libraryPath.toAbsolutePath().toString();
            System.setProperty("jna.library.path", jnaLibPath);
            LOG.debug("jna.library.path = {}", System.getProperty("jna.library.path"));
            lib = Native.load("cashreg", CashReg.class);
        } else {
            LOG.debug("Library path is {}", libraryPath);
            lib = Native.load(libraryPath.resolve("libcashreg").toString(), CashReg.class);
        }
        // Registers the callbacks once per instance, before any operation can run.
        lib.ConfigureLibrary(configuration);
    }

    public Path getLibraryPath() {
        return libraryPath;
    }

    /**
     * Returns the captured slip as a single slip made of its lines. For example, A\nB gives [[A,
     * B]]; with no slip printed the list is empty.
     */
    private List<List<String>> getSlip() {
        if (configuration.printPtr.getSlip() == null) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList(Arrays.asList(configuration.printPtr.getSlip().split("\n")));
        }
    }

    private Response runOperationOnTerminal(Request request, Consumer<String> messageListener) {
        try {
            StopTimer t = new StopTimer();
            // The listener is installed before the native call because the status callback reads
            // it while the call is running.
            ListenerContainer.setMessageListener(messageListener);
            CashReg.StringView.ByValue data = new CashReg.StringView.ByValue();
            data.setValue(Mapper.INSTANCE.writeValueAsString(request));
            // Clearing the slip first means getSlip afterwards shows only what this operation
            // printed.
            configuration.printPtr.clearSlip();
            LOG.debug("runOperationOnTerminal request is '{}'", data.ptr);
            String string = lib.RunOperationOnTerminal(data).ptr;
            LOG.debug("runOperationOnTerminal response is '{}. Duration is {}'", string, t.getElapsedTimeAsString());
            List<List<String>> slips = getSlip();
            if (!slips.isEmpty()) {
                LOG.debug("Строки для печати:\n{}", getSlip().stream().flatMap(Collection::stream).collect(Collectors.joining("\n")));
            }
            // Only a reply that is parsed and passes the error checks is returned.
            Response response = Mapper.INSTANCE.createAnyData(string, Response.class);
            checkExceptionAndThrow(response);
            return response;
        } catch (BankExecutionException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error("Bank library error", e);
            throw new BankException(String.format("Ошибка работы библиотеки банка:\n«%s»", e.getMessage()));
        } finally {
            // Restores the no-op listener even on failure, so later status callbacks do not reach
            // a finished caller.
            ListenerContainer.setMessageListener(s->{});
        }
    }

    /**
     * The checks run in a fixed order and the first match throws. For example, Code 5 throws with
     * the Text param, and State Failed throws with "State: Failed". A reply without Code or State
     * passes, and NeedReconciliation is read as a commons-lang boolean such as true or yes.
     */
    private void checkExceptionAndThrow(Response response) {
        Map<String, String> errors = response.getError();
        if (errors != null && errors.containsKey("message"))
            throw new BankExecutionException(errors.get("message"));

        Map<String, String> params = response.getStringParams();
        if (params.containsKey("Code") && !StringUtils.equalsIgnoreCase("0", params.get("Code")))
            throw new BankExecutionException(params.get("Text"));
        if (params.containsKey("State") && !StringUtils.equalsIgnoreCase("Success", params.get("State")))
            throw new BankExecutionException("State: " + params.get("State"));

        if (BooleanUtils.toBoolean(params.getOrDefault("NeedReconciliation", "false")))
            throw new BankExecutionException("Требуется выполнить сверку итогов!");
    }

    public void test_terminal(Consumer<String> messageListener) {
        // Returns nothing; success only means no exception was thrown.
        runOperationOnTerminal(new Request(Method.TestConnection), messageListener);
    }

    public List<List<String>> test_host(Consumer<String> messageListener) {
        // Each service method below runs its request and then returns the slip captured during
        // that run; a failed run throws before the slip is read.
        runOperationOnTerminal(new Request(Method.TestConnectionWithHost), messageListener);
        return getSlip();
    }

    public List<List<String>> reconciliation(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.Reconciliation), messageListener);
        return getSlip();
    }

    public List<List<String>> short_report(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.ShortReport), messageListener);
        return getSlip();
    }

    public List<List<String>> full_report(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.FullReport), messageListener);
        return getSlip();
    }

    public List<List<String>> service_menu(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.ServiceMenu), messageListener);
        return getSlip();
    }

    public List<List<String>> session_tms(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.SessionTMS), messageListener);
        return getSlip();
    }

    public List<List<String>> reboot_terminal(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.Reboot), messageListener);
        return getSlip();
    }

    public List<List<String>> activation(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.Activation), messageListener);
        return getSlip();
    }

    public List<List<String>> initializeCA(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.InitializeCA), messageListener);
        return getSlip();
    }

    /**
     * Загрузка логов
     * @param messageListener - слушатель
     * @return строки слипа (пустой список, если слипа нет)
     */
    public List<List<String>> uploadLogs(Consumer<String> messageListener) {
        runOperationOnTerminal(new Request(Method.UploadLogs), messageListener);
        return getSlip();
    }

    public AuthorizationData reversalLast(ReversalData reversalData, Consumer<String> messageListener) {
        // Reports its result as REVERSAL like reversal(), but sends ReversalLast instead of
        // Cancel.
        Response response = runOperationOnTerminal(new PaymentRequest(Operation.ReversalLast, reversalData), messageListener);
        return fillAuthorizationData(reversalData, response, BankOperationType.REVERSAL);
    }

    public AuthorizationData reversal(ReversalData reversalData, Consumer<String> messageListener) {
        Response response = runOperationOnTerminal(new PaymentRequest(Operation.Cancel, reversalData), messageListener);
        return fillAuthorizationData(reversalData, response, BankOperationType.REVERSAL);
    }

    public AuthorizationData refund(RefundData refundData, Consumer<String> messageListener) {
        Response response = runOperationOnTerminal(new PaymentRequest(Operation.Refund, refundData), messageListener);
        return fillAuthorizationData(refundData, response, BankOperationType.REFUND);
    }

    public AuthorizationData sale(SaleData saleData, Consumer<String> messageListener) {
        Response response = runOperationOnTerminal(new PaymentRequest(Operation.Purchase, saleData), messageListener);

        return fillAuthorizationData(saleData, response, BankOperationType.SALE);
    }

    /**
     * Runs outside the try in runOperationOnTerminal, so errors while parsing here propagate
     * unwrapped.
     */
    private AuthorizationData fillAuthorizationData(SaleData operationData, Response responseData,
                                                    BankOperationType operationType) {
        AuthorizationData ad = new AuthorizationData();
        Map<String, String> params = responseData.getStringParams();

        // If the reply has no Date and Time, the local current time is used.
        ad.setDate(DateConverters.toDate(
                params.containsKey("Date") && params.containsKey("Time")
                    ? LocalDateTime.parse(params.get("Date") + " " + params.get("Time"), Pattern.YYYYMMDD_HHmmss_dash_colon.formatter())
                    : Now.localDateTime()));
        ad.setOperationType(operationType);
        // The reply id must be numeric, or parseLong throws.
        ad.setHostTransId(Long.parseLong(responseData.getId()));
        ad.setCashTransId(operationData.getCashTransId());

        // The reply amount is read with '.' as the decimal separator; without it, the requested
        // amount is used.
        ad.setAmount(params.containsKey("Amount")
                ? CurrencyUtil.convertMoney(BigDecimalConverter.fromString(params.get("Amount"), '.'))
                : operationData.getAmount());

        ad.setBankid(provider);
        ad.setResponseCode(params.get("Host RC"));
        // The checks already rejected any Code other than "0", and a missing Code makes parseLong
        // throw, so a returned result always has code 0.
        ad.setResultCode(Long.parseLong(params.get("Code")));
        ad.setMessage(params.get("Text"));
        ad.setCard(responseData.getBankCard());
        ad.setTerminalId(params.get("Terminal ID"));
        // A reply without RRN gets the reference number "0".
        ad.setRefNumber(params.getOrDefault("RRN", "0"));

        ad.setStatus(ad.getResultCode() == 0);
        // Slips are read after the run, from the same buffer the print callback filled.
        ad.setSlips(getSlip());
        return ad;
    }

}
