/*
 * Keeps the local CRPT module usable. On start it may launch the module's Windows service, then
 * polls the module's status over HTTP until it is ready, posting token-load and database-init
 * requests as the status requires, and records success in CRPTLocalModuleSettings. All HTTP goes
 * through one CRPTLocalServerHelper, which reads login and password from those settings on each
 * request and keeps report data between calls. Code lookups and module info refuse to run while
 * the settings mark the module unused.
 */
package ru.cynelin.localcrpt;

import static java.net.HttpURLConnection.HTTP_NOT_ACCEPTABLE;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.lang3.StringUtils.contains;
import static org.apache.commons.lang3.StringUtils.equalsAnyIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.substringBeforeLast;
import static org.apache.commons.lang3.SystemUtils.IS_OS_LINUX;
import static ru.vallera.viki.executors.CoreExecutor.runAsync;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.initialization;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.not_configured;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.ready;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.sync_error;
import static ru.cynelin.utils.concurrent.ThreadUtils.sleep;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.cynelin.localcrpt.exception.ConfiguredLocalCRPTDatabaseException;
import ru.cynelin.localcrpt.exception.ShortTokenAbsentException;
import ru.cynelin.semver.Version;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.crpt.settings.CRPTLocalModuleSettings;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.localcrpt.CRPTLocalStatuses;
import ru.cynelin.start.server.localcrpt.domain.GetCisFromDatabaseRequest;
import ru.cynelin.start.server.localcrpt.domain.GetCisFromDatabaseResponse;
import ru.cynelin.start.server.localcrpt.domain.GetStatusLocalCRPTModuleRequest;
import ru.cynelin.start.server.localcrpt.domain.GetStatusLocalCRPTModuleResponse;
import ru.cynelin.start.server.localcrpt.domain.InitLocalCRPTDatabaseRequest;
import ru.cynelin.start.server.localcrpt.domain.LoadTokenRequest;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ServiceInfo;
import ru.cynelin.start.services.comproxy.ServiceStartMode;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

public class CRPTLocalModuleImpl implements CRPTLocalModule {


    /**
     * PowerShell query for the service named regime; it prints StartMode= and State= lines, which
     * getServiceInfo splits into a map.
     */
    private static final String SERVICE_INFO = "Get-CimInstance -ClassName Win32_Service -Filter \"Name = 'regime'\" | ForEach-Object {\n"
            + "\"StartMode=$($_.StartMode)\"\n"
            + "\"State=$($_.State)\"\n"
            + "} | Select-String \"StartMode=|State=\"";

    /**
     * The same query through wmic /value output; used instead of SERVICE_INFO when the command
     * line reports WMIC compatibility.
     */
    private static final String SERVICE_INFO_WMIC = "wmic service where (name=\"regime\") get State,StartMode /value | findstr \"StartMode= State=\"";


    private static final String SERVICE_START = "NET START \"regime\"";

    /**
     * Timeout of 30 * 1000 passed to every command line call in this class.
     */
    private static final int CMD_TIMEOUT = 30 * 1000;
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * One helper for the object's lifetime, so its report data stays set between calls until
     * checkCisInLocalCRPTDatabase replaces it.
     */
    private final CRPTLocalServerHelper helper = new CRPTLocalServerHelper();
    private final CRPTLocalModuleSettings settings = SettingsManager.getSettings(CRPTLocalModuleSettings.class);
    private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);
    private final CRPTSettings crptSettings = SettingsManager.getSettings(CRPTSettings.class);
    private final CommandLine commandLine;

    public CRPTLocalModuleImpl(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    @Override
    public void start() throws CashException {
        runAsync(() -> {
            if (!settings.useLocalCRPTModule()) {
                return;
            }
            try {
                //если не локальный - выходим (нет смысла пытаться запустить)
                if (!equalsAnyIgnoreCase(settings.getServerHost(), "localhost", "127.0.0.1")) {
                    log.debug("Local module not in localhost. Just init");
                    return;
                }
//                ВНИМАНИЕ!!! НЕЛЬЗЗЯ комментировать или менять местами эту и следующую проверки!
                if (IS_OS_LINUX) {
                    log.debug("Current OS is Linux. Just init");
                    return;
                }
//                ВНИМАНИЕ!!! НЕЛЬЗЗЯ комментировать или менять местами эту и предыдущую проверки!
                ServiceInfo info = getServiceInfo();
                if (info.getServiceState() == ServiceState.NOT_INSTALLED) {
                    log.debug("Local module not installed. Just init");
                    return;
                }
                if (info.getServiceStartMode() == ServiceStartMode.DISABLED) {
                    log.debug("Local module is disabled. Just init");
                    return;
                }
                if (info.getServiceState() != ServiceState.RUNNING) {
                    StopTimer t = new StopTimer();
                    log.debug("Local module not running. Starting");
                    commandLine.execCommand(SERVICE_START, CMD_TIMEOUT);
                    log.debug("Local module started in {}", t.getElapsedTimeAsString());
                }
            } catch (CommandLineException ignored) {
            } finally {
                init(crptSettings.getShortToken());
            }
        }, this.getClass());
    }

    /**
     * Without a short token the module is only marked unused. Loading here can't be cancelled,
     * because the interrupter always answers false. Any failure, the five-minute timeout included,
     * is just logged and leaves the use flag unchanged.
     */
    private void init(String shortToken) {
        if (shortToken == null) {
            disabledLocalCRPTDatabase();
            return;
        }
        try {
            loadLocalCRPTModule(shortToken, data -> false);
        } catch (Exception e) {
            log.warn("Can't load local module. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Keeps only output lines containing '=' and takes the first two '='-separated pieces as key
     * and value. If the command fails, the returned ServiceInfo has no fields set here.
     */
    private ServiceInfo getServiceInfo() {
        ServiceInfo info = new ServiceInfo();
        Map<String, String> properties;
        try {
            List<String> strings = commandLine.isWMICCompatible()
                    ? commandLine.execCommand(SERVICE_INFO_WMIC, CMD_TIMEOUT)
                    : commandLine.execPowerShellCommand(SERVICE_INFO, CMD_TIMEOUT);
            properties =
                    strings.stream().filter(s -> contains(s, "="))
                            .collect(toMap(s -> s.split("=")[0], s -> s.split("=")[1]));
            info.setServiceState(ServiceState.ofString(properties.get("State")));
            info.setServiceStartMode(ServiceStartMode.ofString(properties.get("StartMode")));
        } catch (CommandLineException ignored) {
        }
        return info;
    }

    /**
     * Polls once per second for up to five minutes. Each round stops on ready, posts the token if
     * a download is required, and posts an init unless the module is already initializing.
     * Example: sync_error with a required download sends the token, then an init, then waits a
     * second and asks again. Helper failures propagate; reaching ready sets the use flag.
     */
    private void loadLocalCRPTModule(String shortToken, @NotNull Predicate<CRPTLocalModule> interrupter) {
        Timer timer = Timer.of(Duration.ofMinutes(5));
        GetStatusLocalCRPTModuleResponse response;
        do {
            response = getStatusLocalCRPTModuleDatabase();
            if (response.getStatus() == ready) {
                break;
            }
            if (response.isRequiresDownload()) {
                loadTokenForLocalCRPTModule(shortToken);
            }
            if (response.getStatus() == not_configured || response.getStatus() != initialization) {
                initLocalCRPTModuleDatabase(shortToken);
            }
            // The deadline and interrupter are checked after this round's requests, so an expired
            // timer still lets that round's load or init go out.
            if (timer.isExpired()) {
                throw new CashException("Не получен ответ от локального модуля «Честный ЗНАК»");
            }
            if (interrupter.test(this)) {
                throw new CancellationException("Операция прервана");
            }
            sleep(Duration.ofSeconds(1));
        } while (response.getStatus() != ready);
        settings.setUseLocalCRPTModule(true);
        log.info("{} loaded. Status in '{}' in {}", getClass().getSimpleName(), response.getStatus(), timer.getElapsedTimeAsString());
    }

    private void disabledLocalCRPTDatabase() {
        settings.setUseLocalCRPTModule(false);
    }

    @Override
    public void validateLocalCRPTModuleState(String shortToken, @NotNull Predicate<CRPTLocalModule> interrupter) {
        if (isBlank(shortToken)) {
            throw new ShortTokenAbsentException();
        }
        CRPTLocalStatuses status = getStatusLocalCRPTModuleDatabase().getStatus();
        if (status == not_configured || status == sync_error || status == initialization) {
            loadLocalCRPTModule(shortToken, interrupter);
        }
    }

    @Override
    public boolean checkAccessLocalCRPTModuleDatabase() {
        try {
            return getStatusLocalCRPTModuleDatabase().getStatus() == ready;
        } catch (Exception e) {
            log.warn("CRPT local module isn't available. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
        return false;
    }

    @Override
    public CISInfo checkCisInLocalCRPTDatabase(String exciseBarcode, CRPTException exception) {
        if (!settings.useLocalCRPTModule()) {
            throw exception
                    .setCanSkip(edoSettings.isCanSkipCheckMarkCodeOnSale());
        }
        try {
            helper.initReportData(exception.getReportData());
            CISInfo result = Optional
                    .ofNullable(getLocalCrptModuleCisData(exciseBarcode))
                    .map(CISInfo::new)
                    .orElse(null);
            log.debug("Complete cis info for sale:\n{}", result);
            return result;
        } catch (CRPTException e) {
            throw e.setReportData(helper.getReportData());
        }
    }

    private void loadTokenForLocalCRPTModule(String shortToken) {
        helper.postRequestForObject(new LoadTokenRequest(
                settings.getLogin(),
                settings.getPassword(),
                shortToken
        ));
    }

    /**
     * The success line is logged only if the helper returned without throwing.
     */
    private void initLocalCRPTModuleDatabase(String shortToken) {
        helper.postRequestForObject(new InitLocalCRPTDatabaseRequest(
                settings.getLogin(),
                settings.getPassword(),
                shortToken
        ));
        log.info("Local CRPT Database initialization success");
    }

    /**
     * Each call is a new GET using the credentials in settings at that moment; no status is
     * cached.
     */
    public GetStatusLocalCRPTModuleResponse getStatusLocalCRPTModuleDatabase() {
        return helper.getRequestForObject(new GetStatusLocalCRPTModuleRequest(settings.getLogin(), settings.getPassword()));
    }

    @Override
    public CRPTLocalModuleInfo getLocalCRPTModuleInfo() {
        if (!settings.useLocalCRPTModule()) {
            throw new ConfiguredLocalCRPTDatabaseException("No used", HTTP_NOT_ACCEPTABLE);
        }
        return new CRPTLocalModuleInfo(
                helper.getRequestForObject(new GetStatusLocalCRPTModuleRequest(
                        settings.getLogin(),
                        settings.getPassword()
                ))
        );
    }

    /**
     * Each lookup makes two requests, the status request inside isActualVersion and then the
     * lookup itself, and both enter the current report history.
     */
    public GetCisFromDatabaseResponse getLocalCrptModuleCisData(String exciseBarcode) {
        GetCisFromDatabaseResponse response = helper.getRequestForObject(new GetCisFromDatabaseRequest(
                settings.getLogin(),
                settings.getPassword(),
                exciseBarcode,
                isActualVersion()
        ));
        log.debug("Complete cis data info from local database:\n{}", response);
        return response;
    }

    /**
     * Example: 1.1.5-12 becomes 1.1.5, which is below 1.2.0, so the result is false. A version
     * with no '-' such as 1.2.0 is compared whole and gives true.
     */
    private boolean isActualVersion() {
        //версия локального модуля (без суффикса после последнего '-') не ниже 1.2.0
        return Version.of(substringBeforeLast(getStatusLocalCRPTModuleDatabase().getVersion(), "-")).ge(Version.of("1.2.0"));
    }

}
