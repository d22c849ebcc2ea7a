/*
 * Connects the application to the unified service module (ESM) and checks marking codes through
 * it. It picks a Linux or Windows service launcher by OS, starts the module binary and its
 * controller, and waits until the module API answers. Single-code checks go through
 * ESMServerHelper. The `available` flag is shared state: start, startEsmModule, initFrom and
 * setUseEsmModule write it, and isAvailable reads it. When a code check times out, cisInfo falls
 * back to the local CRPT module, so it relies on the constructor's bean callback having already
 * delivered that module.
 */
package ru.cynelin.start.server.esm;

import java.time.Duration;
import java.util.function.Consumer;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.esm.settings.ESMSettings;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.ProductInfo;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.esm.domain.ClientInfo;
import ru.cynelin.start.server.esm.domain.CodesCheckRequest;
import ru.cynelin.start.server.esm.domain.CodesCheckResponse;
import ru.cynelin.start.server.esm.domain.InitState;
import ru.cynelin.start.server.esm.domain.Step;
import ru.cynelin.start.server.esm.exception.EsmResponseTimeoutException;
import ru.cynelin.start.server.esm.exception.EsmUnavailableException;
import ru.cynelin.start.server.esm.service.ESMServiceLinux;
import ru.cynelin.start.server.esm.service.ESMServiceWindows;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.localcrpt.CRPTLocalModule;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class ESMConnectorImpl implements ESMConnector {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final ESMServerHelper helper;
    private final ESMSettings esmSettings;

    /**
     * False until a start or initialization succeeds; setUseEsmModule can also set it true on
     * Windows without any start or check.
     */
    private boolean available;
    private final ProductInfo product = StartProductInfo.getInstance();

    /*
     * Сервис запуска ЕСМ
     */
    private final ESMService esmService;
    /**
     * Filled in by the bundle manager callback, so it stays null until the CRPTLocalModule bean is
     * delivered.
     */
    private CRPTLocalModule crptLocalModule;

    public ESMConnectorImpl(CommandLine cmd) {
        // Only Linux gets the Linux launcher; every other OS falls through to the Windows one.
        esmService = SystemUtils.IS_OS_LINUX ? new ESMServiceLinux(cmd) : new ESMServiceWindows(cmd);
        helper = new ESMServerHelper(new ESMServerMapper());
        esmSettings = SettingsManager.getSettings(ESMSettings.class);
        // Registers a callback instead of looking the bean up now, so the field can be assigned
        // after the constructor returns.
        VikiBundleManager.getBeanWhenAvailable(CRPTLocalModule.class, module -> crptLocalModule = module);
    }

    @Override
    public void start() throws CashException {
        // Cleared before the settings check, so a disabled module reports unavailable without
        // trying to start.
        available = false;

        if (!esmSettings.isUseEsmModule()) {
            return;
        }

        startEsmModule();
    }

    /**
     * @return true - если модуль ЕСМ запущен и готов к работе
     */
    @Override
    public boolean startEsmModule() {
        // Cleared first so an aborted or failed start cannot leave an earlier true value behind.
        available = false;
        try {
            esmService.startEsmBinary();
            ServiceState state = esmService.getStatusEsmController();
            // A STOPPED controller is started; NOT_INSTALLED and UNKNOWN return false at once
            // without waiting; any other state goes straight to the waits.
            if (state == ServiceState.STOPPED) {
                esmService.startEsmService();
            } else if (state == ServiceState.NOT_INSTALLED || state == ServiceState.UNKNOWN) {
                log.warn("ESM controller cannot be started. Current state is '{}'", state);
                return false;
            }

            // Polls the controller state every 500 ms with a 10 s limit; anything this call throws
            // is caught below and turns into false.
            ThreadUtils.waitWhileAndThrow(
                () -> esmService.getStatusEsmController() == ServiceState.RUNNING,
                Duration.ofMillis(500),
                Duration.ofSeconds(10)
            );
            // Polls the API check every second with a 3 minute limit; available becomes true only
            // after both waits finish.
            ThreadUtils.waitWhileAndThrow(esmService::isEsmApiAvailable, Duration.ofSeconds(1), Duration.ofMinutes(3));

            available = true;
            log.info("ESM controller successfully started");
            return true;
        } catch (Exception e) {
            available = false;
            log.warn("ESM controller start failed. {}. Message is '{}'", e.getClass().getSimpleName(), e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void restartEsmModule() {
        // Stops the service, then runs the full start sequence, which resets and recomputes
        // available.
        esmService.stopEsmService();
        startEsmModule();
    }

    @Override
    public boolean isReady() {
        // Reports whether the ESM is present, which is separate from the available flag set by a
        // successful start.
        return esmService.isESMExists();
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public CISInfo cisInfo(String exciseBarcode, CRPTProductGroup crptProductGroup) throws CRPTException {
        try {
            ClientInfo clientInfo = new ClientInfo(
                DeviceInfo.getInfo().getModelName(),
                product.getShortVersionWithProductName()
            );
            // Запрос сведений об одном коде маркировки
            helper.initReportData("Запрос информации по коду маркировки");
            CodesCheckResponse response = helper.postRequestForObject(new CodesCheckRequest(exciseBarcode, clientInfo));
            if (response == null) {
                throw new CRPTException("Получен пустой ответ от Единого сервисного модуля").setReportData(helper.getReportData());
            }
            // Error code 203 yields null instead of an exception, so callers must handle a null
            // result; any other non-zero code becomes a CRPTException with the module's
            // description.
            if (response.getErrorCode() == 203) {
                return null;
            }
            if (response.getErrorCode() != 0) {
                throw new CRPTException(response.getErrorDescription()).setReportData(helper.getReportData());
            }
            if (response.getFirst() == null) {
                throw new CRPTException("Получен пустой ответ").setReportData(helper.getReportData());
            }

            // crptProductGroup may be null here when this is called as the code checker from
            // initFrom.
            CISInfo result = new CISInfo(response.getFirst(), crptProductGroup);
            log.debug("Complete cis info for sale:\n{}", result);

            return result.setReportData(helper.getReportData());
        }
        catch (EsmResponseTimeoutException e) {
            // A response timeout is answered from the local CRPT database, with the timeout
            // exception and its report passed along.
            return crptLocalModule.checkCisInLocalCRPTDatabase(exciseBarcode, crptProductGroup, e.setReportData(helper.getReportData()));
        }
        catch (EsmUnavailableException e) {
            // An unavailable module does not throw; the result carries the exception message for
            // the code instead.
            return new CISInfo(exciseBarcode, crptProductGroup, e.getMessage()).setReportData(helper.getReportData());
        }
    }

    @Override
    public boolean init(Consumer<InitState> listener) {
        return initFrom(Step.GET_INFO, listener);
    }

    @Override
    public boolean initFrom(Step step, Consumer<InitState> listener) {
        try {
            esmService.startEsmBinary();

            // The code checker given to the service calls cisInfo with no product group.
            available = esmService.initEsmFrom(step, listener, cis -> cisInfo(cis, null));
            return available;
        } catch (Exception e) {
            available = false;
            log.warn("ESM initialization failed from step {}. {}. Message is '{}'",
                step, e.getClass().getSimpleName(), e.getMessage(), e);
            // The listener is told which step failed, and that step can later be passed to
            // initFrom to continue from it.
            listener.accept(InitState.fail(step, "Не удалось продолжить инициализацию Единого сервисного модуля"));
            return false;
        }
    }

    @Override
    public boolean isUseEsmModule() {
        return esmSettings.isUseEsmModule();
    }

    @Override
    public void setUseEsmModule(boolean useEsmModule) {
        esmSettings.setUseEsmModule(useEsmModule);
        if (!useEsmModule) {
            available = false;
            // Disabling clears the flag and stops the service; enabling sets the flag only on
            // Windows, with no start or check, and leaves it unchanged elsewhere.
            esmService.stopEsmService();
        } else if (SystemUtils.IS_OS_WINDOWS) {
            available = true;
        }
    }

    @Override
    public CRPTLocalModule getCrptLocalModule() {
        return crptLocalModule;
    }

    public ESMService getEsmService() {
        return esmService;
    }
}
