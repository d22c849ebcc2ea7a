/*
 * Manages a local module reached over HTTP: it starts the module's Windows service, tracks the
 * module's status, initializes its database and looks up codes in it. start runs a background task
 * that reads the state of the service named regime through WMIC or PowerShell and starts the
 * service when it is not running. Status calls go through getStatusLocalCRPTModuleDatabase, and
 * updateState caches the result in the volatile currentState, which checkCisInLocalCRPTDatabase
 * reads before it decides whether to query again. Each versioned request that fails with
 * WrongApiVersionException is retried once with the other API version, and that version is saved
 * to settings. All HTTP traffic goes through one CRPTLocalServerHelper, whose report data stays
 * set between calls.
 */
package ru.cynelin.localcrpt;

import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.failure;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.initialization;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.no_response;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.not_configured;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.ready;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.token_required;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.unknown;
import static ru.cynelin.start.services.comproxy.ServiceStartMode.DISABLED;
import static ru.cynelin.start.services.comproxy.ServiceState.NOT_INSTALLED;
import static ru.cynelin.start.services.comproxy.ServiceState.RUNNING;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.localcrpt.exception.ConfiguredLocalCRPTDatabaseException;
import ru.cynelin.localcrpt.exception.WrongApiVersionException;
import ru.cynelin.semver.Version;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.crpt.settings.CRPTLocalModuleSettings;
import ru.cynelin.start.server.esm.settings.ESMSettings;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.localcrpt.CRPTLocalModule;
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

public class CRPTLocalModuleImpl implements CRPTLocalModule {
    /**
     * The PowerShell query prints one StartMode=... line and one State=... line for the service
     * regime. The WMIC command below produces the same key=value format after findstr, so
     * getServiceInfo can parse the output of either command the same way.
     */
    private static final String SERVICE_INFO = "Get-CimInstance -ClassName Win32_Service -Filter \"Name = 'regime'\" | ForEach-Object {\n" +
        "\"StartMode=$($_.StartMode)\"\n" +
        "\"State=$($_.State)\"\n" +
        "} | Select-String \"StartMode=|State=\"";
    private static final String SERVICE_INFO_WMIC = "wmic service where (name=\"regime\") get State,StartMode /value | findstr \"StartMode= State=\"";
    private static final String SERVICE_START = "NET START \"regime\"";
    /**
     * The timeout is given in milliseconds: 30 * 1000 = 30000 ms, so each command gets 30 seconds.
     */
    private static final int CMD_TIMEOUT = 30 * 1000;

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final CRPTLocalServerHelper helper = new CRPTLocalServerHelper();
    private final CRPTLocalModuleSettings settings = SettingsManager.getSettings(CRPTLocalModuleSettings.class);
    private final ESMSettings esmSettings = SettingsManager.getSettings(ESMSettings.class);
    private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);
    private final CommandLine commandLine;
    /**
     * Holds the last status passed through updateState. It is volatile because start's background
     * task and the callers' threads read it. It stays no_response until the first status query.
     */
    private volatile CRPTLocalStatuses currentState = no_response;

    public CRPTLocalModuleImpl(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public void start() throws CashException {
        CoreExecutor.runAsync(() -> {
            if (!settings.useLocalCRPTModule()) return;

            try {
                if (!StringUtils.equalsAnyIgnoreCase(settings.getServerHost(), "localhost", "127.0.0.1")) {
                    log.debug("Local module not in localhost. Just init");
                    return;
                }
                if (SystemUtils.IS_OS_LINUX) {
                    log.debug("Current OS is Linux. Just init");
                    return;
                }

                ServiceInfo info = getServiceInfo();

                if (info.getServiceState() == NOT_INSTALLED) {
                    log.debug("Local module not installed. Just init");
                    return;
                }
                if (info.getServiceStartMode() == DISABLED) {
                    log.debug("Local module is disabled. Just init");
                    return;
                }

                // Only a service that is not running gets NET START, so a running service is left
                // alone. A CommandLineException from the start command is swallowed by the catch
                // below, so start never reports it to its caller.
                if (info.getServiceState() != RUNNING) {
                    StopTimer t = new StopTimer();
                    log.debug("Local module not running. Starting");
                    commandLine.execCommand(SERVICE_START, CMD_TIMEOUT);
                    log.debug("Local module started in {}", t.getElapsedTimeAsString());
                }
            } catch (CommandLineException ignore) {
            }
        }, this.getClass());
    }

    /**
     * Runs the WMIC command when the command line is WMIC-compatible and the PowerShell command
     * otherwise. It keeps only output lines that contain '=' and splits each on '=', so
     * "State=Running" becomes State -> Running. Any exception is swallowed, including a line with
     * nothing after '=', a key that toMap rejects as a duplicate, or a failed command. In that
     * case the ServiceInfo is returned without the fields set here.
     */
    private ServiceInfo getServiceInfo() {
        ServiceInfo info = new ServiceInfo();
        try {
            Map<String, String> properties = (commandLine.isWMICCompatible()
                ? commandLine.execCommand(SERVICE_INFO_WMIC, CMD_TIMEOUT)
                : commandLine.execPowerShellCommand(SERVICE_INFO, CMD_TIMEOUT))
                .stream()
                .filter(s -> StringUtils.contains(s, "="))
                .collect(Collectors.toMap(s -> s.split("=")[0], s -> s.split("=")[1]));
            info.setServiceState(ServiceState.ofString(properties.get("State")));
            info.setServiceStartMode(ServiceStartMode.ofString(properties.get("StartMode")));
        } catch (Exception ignore) {
        }
        return info;
    }

    /**
     * A blank token returns token_required without contacting the module. Otherwise the status is
     * fetched, and the token is uploaded when the module asks for a download. A not_configured
     * status starts the database initialization and reports initialization without querying again.
     * Any other status is stored as it came. Any exception is mapped by stateFromException.
     */
    public CRPTLocalStatuses validateLocalCRPTModuleState(String token) {
        if (StringUtils.isBlank(token)) {
            return updateState(token_required);
        }
        try {
            GetStatusLocalCRPTModuleResponse response = getStatusLocalCRPTModuleDatabase();
            if (response.isRequiresDownload()) {
                loadTokenForLocalCRPTModule(token);
            }
            if (response.getStatus() == not_configured) {
                initLocalCRPTModuleDatabase(token);
                return updateState(initialization);
            } else {
                return updateState(response.getStatus());
            }
        } catch (Exception e) {
            log.warn("Can't validate local CRPT module state. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            return updateState(stateFromException(e));
        }
    }

    /**
     * Queries the module on every call, and the cached state is refreshed as a side effect.
     */
    public CRPTLocalStatuses getLocalCRPTModuleState() {
        try {
            return updateState(getStatusLocalCRPTModuleDatabase().getStatus());
        } catch (Exception e) {
            log.warn("Can't get local CRPT module state. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            return updateState(stateFromException(e));
        }
    }

    /**
     * A BaseServerException with HTTP status 408 (request timeout) maps to no_response. Every
     * other exception, including other server statuses, maps to failure.
     */
    private CRPTLocalStatuses stateFromException(Exception e) {
        return (e instanceof BaseServerException) && ((BaseServerException) e).getHttpStatus() == 408
               ? no_response
               : failure;
    }

    /**
     * A null status is stored as unknown. A change is logged only when the value differs, and the
     * stored value is returned so callers can write return updateState(...).
     */
    private CRPTLocalStatuses updateState(CRPTLocalStatuses state) {
        if (state == null) state = unknown;
        if (currentState != state) {
            log.info("Local CRPT module state changed from '{}' to '{}'", currentState, state);
            currentState = state;
        }
        return state;
    }

    /**
     * Returns true only when a fresh status query reports ready. The cached value is not used.
     */
    public boolean checkAccessLocalCRPTModuleDatabase() {
        return getLocalCRPTModuleState() == ready;
    }

    /**
     * Checks only that the module can be reached: it returns true whenever the status request
     * completes, whatever status comes back.
     */
    public boolean isLocalCRPTModuleDatabaseAvailable() {
        try {
            getStatusLocalCRPTModuleDatabase();
            return true;
        } catch (Exception e) {
            log.warn("Local CRPT module database is not available", e);
            return false;
        }
    }

    /**
     * Because && binds tighter than ||, the module is queried again only when the cached state is
     * not ready. With a cached ready there is no request; with a cached failure and a live ready
     * the lookup goes on. When the module is disabled or not ready, the caller's exception is
     * thrown with canSkip taken from the EDO settings.
     */
    public CISInfo checkCisInLocalCRPTDatabase(String exciseBarcode, CRPTProductGroup crptProductGroup, CRPTException exception) {
        boolean localModuleEnabled = settings.useLocalCRPTModule() || esmSettings.isUseEsmModule();
        if (!localModuleEnabled || currentState != ready && getLocalCRPTModuleState() != ready) {
            throw exception.setCanSkip(edoSettings.isCanSkipCheckMarkCodeOnSale());
        }

        try {
            // The helper records into the caller's exception report. That report stays set on the
            // shared helper after this call, so later requests through the helper append to it as
            // well.
            helper.initReportData(exception.getReportData());
            // When the module returns no data, the result is null instead of an empty CISInfo.
            CISInfo result = Optional.ofNullable(getLocalCrptModuleCisData(exciseBarcode, crptProductGroup))
                    .map(CISInfo::new)
                    .orElse(null);
            log.debug("Complete cis info for sale:\n{}", result);
            return result;
        } catch (CRPTException e) {
            // Attaches the recorded request and response history to the failure before rethrowing
            // it.
            throw e.setReportData(helper.getReportData());
        }
    }

    /**
     * Called only when the status response sets requiresDownload. It posts the login, the password
     * and the token.
     */
    private void loadTokenForLocalCRPTModule(String token) {
        helper.postRequestForObject(new LoadTokenRequest(settings.getLogin(), settings.getPassword(), token));
    }

    private void initLocalCRPTModuleDatabase(String token) {
        String apiVersion = settings.getApiVersion();
        String login = settings.getLogin();
        String password = settings.getPassword();
        try {
            helper.postRequestForObject(new InitLocalCRPTDatabaseRequest(apiVersion, login, password, token));
        } catch (WrongApiVersionException e) {
            // "v1" switches to "v2", and any other value, including "v2" or null, switches to
            // "v1". The new value is saved so later requests start with it. The retry happens
            // once, and a second WrongApiVersionException propagates to the caller.
            settings.setApiVersion(apiVersion = "v1".equals(apiVersion) ? "v2" : "v1");
            helper.postRequestForObject(new InitLocalCRPTDatabaseRequest(apiVersion, login, password, token));
        }
        log.info("Local CRPT Database initialization success");
    }

    /**
     * Almost every status path in this class uses this method. It applies the same v1/v2 switch as
     * the database initialization.
     */
    public GetStatusLocalCRPTModuleResponse getStatusLocalCRPTModuleDatabase() {
        String apiVersion = settings.getApiVersion();
        String login = settings.getLogin();
        String password = settings.getPassword();
        try {
            return helper.getRequestForObject(new GetStatusLocalCRPTModuleRequest(apiVersion, login, password));
        } catch (WrongApiVersionException e) {
            settings.setApiVersion(apiVersion = "v1".equals(apiVersion) ? "v2" : "v1");
            return helper.getRequestForObject(new GetStatusLocalCRPTModuleRequest(apiVersion, login, password));
        }
    }

    public CRPTLocalModuleInfo getLocalCRPTModuleInfo() {
        if (!settings.useLocalCRPTModule()) {
            // Throws with status 406 when the module is disabled in settings. The ESM flag is not
            // checked here, unlike in checkCisInLocalCRPTDatabase.
            throw new ConfiguredLocalCRPTDatabaseException("No used", 406);
        }
        return new CRPTLocalModuleInfo(getStatusLocalCRPTModuleDatabase());
    }

    public GetCisFromDatabaseResponse getLocalCrptModuleCisData(String exciseBarcode, CRPTProductGroup crptProductGroup) {
        GetCisFromDatabaseResponse response;

        // isTooOldVersion sends its own status request, so each lookup costs at least two
        // requests.
        if (isTooOldVersion()) {
            // Older modules get a GET request that carries only the login, the password and the
            // code, with no API version or product group.
            response = helper.getRequestForObject(new GetCisFromDatabaseRequest(settings.getLogin(), settings.getPassword(), exciseBarcode));
        } else {
            String apiVersion = settings.getApiVersion();
            try {
                response = helper.postRequestForObject(new GetCisFromDatabaseRequest(
                        apiVersion,
                        settings.getLogin(),
                        settings.getPassword(),
                        exciseBarcode,
                        crptProductGroup,
                        true
                ));
            } catch (WrongApiVersionException e) {
                settings.setApiVersion(apiVersion = "v1".equals(apiVersion) ? "v2" : "v1");
                response = helper.postRequestForObject(new GetCisFromDatabaseRequest(
                        apiVersion,
                        settings.getLogin(),
                        settings.getPassword(),
                        exciseBarcode,
                        crptProductGroup, true
                ));
            }
        }
        log.debug("Complete cis data info from local database:\n{}", response);
        return response;
    }

    /**
     * Cuts the build suffix after the last '-': "1.1.5-42" becomes "1.1.5", which is below 1.2.0,
     * so the result is true. "1.2.0" has no '-', is kept whole, and gives false. Any error, such
     * as an unreachable module or an unparsable version, gives false and selects the newer
     * request.
     */
    private boolean isTooOldVersion() {
        try {
            String fullVersion = getStatusLocalCRPTModuleDatabase().getVersion();
            String version = StringUtils.substringBeforeLast(fullVersion, "-");
            return Version.of(version).lt(Version.of("1.2.0"));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the flag that lmSettingsChanged stores in settings.
     */
    public boolean isLmSettingsChanged() {
        return settings.isCheckChangeLmSettingsSuccess();
    }

    public void lmSettingsChanged(boolean changeLmSettingsSuccess) {
        settings.setCheckChangeLmSettingsSuccess(changeLmSettingsSuccess);
    }

    public String getLogin() {
        return settings.getLogin();
    }

    public void setLogin(String login) {
        settings.setLogin(login);
    }

    public String getPassword() {
        return settings.getPassword();
    }

    public void setPassword(String password) {
        settings.setPassword(password);
    }

    public String getServerHost() {
        return settings.getServerHost();
    }

    public void setServerHost(String value) {
        settings.setServerHost(value);
    }

    public int getEsmCRPTControllerPort() {
        return settings.getEsmCRPTControllerPort();
    }

    public void setEsmCRPTControllerPort(String port) {
        settings.setEsmCRPTControllerPort(port);
    }

    /**
     * Returns true only when the login, the password and the server host are all non-blank. It
     * returns false at the first blank value.
     */
    public boolean checkEmptySettingsValue() {
        if (StringUtils.isBlank(getLogin())) return false;
        if (StringUtils.isBlank(getPassword())) return false;
        return !StringUtils.isBlank(getServerHost());
    }
}
