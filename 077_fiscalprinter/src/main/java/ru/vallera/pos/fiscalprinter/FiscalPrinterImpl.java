/*
 * Wraps a pluggable fiscal printer driver, held in provider, behind the FiscalPrinter interface.
 * start() runs innerStart on an executor. On Windows or in develop mode, innerStart may probe for
 * a device with PowerShell or WMIC and save the matching provider to module config. It then starts
 * the plugin and syncs INN, cash number, date and registration number from the device. Print
 * methods check readiness, fill in shop requisites and compare the device's shift and counters
 * with the caller's numbers, so documents already on the device are skipped. They print through
 * named templates, with the plugin's own form as fallback. Failures go through
 * processNegativeScript, which flags the next operation for recovery.
 */
package ru.vallera.pos.fiscalprinter;

import static java.lang.String.format;
import static ru.vallera.pos.fiscalprinter.ResBundleFiscalPrinter.getString;
import static ru.vallera.viki.lang.V.L;
import static ru.cynelin.start.configuration.Constants.CONFIG_SUFFIX;
import static ru.cynelin.start.configuration.Constants.FISCAL_PRINTER;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.HardwareModuleState;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.GoodsReport;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BaseFiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LiteShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TemplatedServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TemporaryBankSlipDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.ComProxyException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterConfigException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterRegistrationException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterTemplateException;
import ru.vallera.pos.fiscalprinter.templates.DocumentTemplate;
import ru.vallera.pos.fiscalprinter.templates.TemplateGenerator;
import ru.vallera.pos.fiscalprinter.templates.parser.Aligns;
import ru.vallera.pos.fiscalprinter.utils.StringAlignFormatter;
import ru.vallera.pos.registration.RegistrationErrorCode;
import ru.vallera.pos.registration.RegistrationType;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.utils.BytesUtils;
import ru.vallera.utils.KktRegNumberUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.start.ProductInfo;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.time.TimeService;

public class FiscalPrinterImpl implements FiscalPrinter {

	private static final Logger log = LoggerFactory.getLogger(FiscalPrinterImpl.class);

	/**
	 * The default is used when the config key is missing or not numeric, and the minimum is the
	 * floor enforced by getDetectTimeout. The value is passed unchanged to every detection command
	 * as its timeout.
	 */
	private static final long DEFAULT_DETECT_TIMEOUT = 60000L;
	private static final long MIN_DEFAULT_DETECT_TIMEOUT = 10000L;

	private static final String PRINT_BY_TEMPLATES_INTERRUPTED = "Print by templates interrupted:";
	/**
	 * Row width returned by both getMaxCharRow overloads whenever no plugin is loaded or the
	 * plugin reports zero or less.
	 */
	private static final int MAX_CHAR_ROW = 40;
	/**
	 * Plugin names that are loaded without hardware probing. The emulator is forced in test mode.
	 * The without-printer plugin replaces a provider whose startIfConfigured returns false.
	 * detectNonVikiPrint also skips probing when either of them is the configured provider.
	 */
	private static final String NONFISCALMODE_WITHOUT_PRINTER = "nonfiscalmode_withoutprinter";
	private static final String NONFISCALMODE_EMULATOR = "nonfiscalmode_emulator";
	/**
	 * Provider saved to config and selected when none of the probes in detectNonVikiPrint finds a
	 * device.
	 */
	private static final String VIKI_PRINT_PROVIDER = Constants.VIKI_PRINT;
	public static final String ATOL_PROVIDER = "atol";
	public static final String SHTRIH_PROVIDER = "shtrih";
	public static final String MERCURY_PROVIDER = "mercury";
	/**
	 * PowerShell probe that prints one "Name=..." line for each logical device whose DeviceID
	 * matches the vendor pattern and whose name contains a COM port. findPlugin only tests whether
	 * any output line contains "(COM".
	 */
	private static final String DETECT_ATOL_PORT = "Get-CimInstance -ClassName CIM_LogicalDevice | \n" +
			"Where-Object { $_.DeviceID -like '*VID_2912*' -and $_.Name -like '*(COM*)*' } | \n" +
			"ForEach-Object { \"Name=$($_.Name)\" }";
	/**
	 * Joins one -like clause per vendor ID with -or, giving "$_.DeviceID -like '*VID_1FC9*' -or
	 * ..." for the three IDs. DETECT_SHTRIH_PORT wraps it in parentheses so that its -and with the
	 * COM-name test applies to the whole group. It must stay above DETECT_SHTRIH_PORT, which reads
	 * it during static initialisation.
	 */
	private static final String SHTRIH_FILTER = Stream.
			of("VID_1FC9", "VID_10C4", "VID_0D28")
			.map(vendor -> format("$_.DeviceID -like '*%s*'", vendor))
			.collect(Collectors.joining(" -or "));
	public static final String DETECT_SHTRIH_PORT = "Get-CimInstance -ClassName CIM_LogicalDevice | \n" +
			"Where-Object { (" + SHTRIH_FILTER + ") -and $_.Name -like '*(COM*)*' } | \n" +
			"ForEach-Object { \"Name=$($_.Name)\" }";
	/**
	 * Lists the IP addresses of network adapters whose description contains Remote NDIS.
	 * detectRNDIS parses the output.
	 */
	private static final String DETECT_SHTRIH_RNDIS_HOST = "Get-WmiObject Win32_NetworkAdapterConfiguration |\n" +
			"Where-Object { $_.Description -like '*Remote NDIS*' } |\n" +
			"Select-Object -ExpandProperty IPAddress";
	public static final String DETECT_MERCURY_PORT = "Get-CimInstance -ClassName CIM_LogicalDevice | \n" +
			"Where-Object { $_.DeviceID -like '*VID_FFFF*' -and $_.Name -like '*(COM*)*' } | \n" +
			"ForEach-Object { \"Name=$($_.Name)\" }";
	/**
	 * WMIC forms of the probes, used instead of the PowerShell ones when
	 * commandLine.isWMICCompatible() is true. Because they start with "wmic", findPlugin sends
	 * them through execCommand rather than PowerShell.
	 */
	public static final String DETECT_ATOL_PORT_WMIC = "wmic Path CIM_LogicalDevice where \"DeviceID like '%VID_2912%' and Name like '%(COM%)%'\" get Name /value";
	/**
	 * WMIC clause for two vendor IDs joined with "or". DETECT_SHTRIH_PORT_WMIC additionally
	 * excludes DeviceIDs containing PID_80A3, and it has one vendor ID fewer than the PowerShell
	 * filter.
	 */
	private static final String SHTRIH_FILTER_WMIC = Stream.
			of("VID_1FC9", "VID_10C4")
			.map(vendor -> "DeviceID like '%" + vendor + "%'")
			.collect(Collectors.joining(" or "));
	public static final String DETECT_SHTRIH_PORT_WMIC = "wmic Path CIM_LogicalDevice where \""
			+ "(" + SHTRIH_FILTER_WMIC + ") and not DeviceID like '%PID_80A3%'"
			+ " and Name like '%(COM%)%'\" get Name /value";
	/**
	 * detectRNDIS expects a line containing "ipaddress=" followed by a braced, quoted address
	 * list, and it cuts the first address out of that list.
	 */
	private static final String DETECT_SHTRIH_RNDIS_HOST_WMIC = "WMIC nicconfig WHERE \"Caption like '%Remote NDIS%'\" GET IPAddress /FORMAT:value";
	public static final String DETECT_MERCURY_PORT_WMIC = "wmic Path CIM_LogicalDevice where \"DeviceID like '%VID_FFFF%' and Name like '%(COM%)%'\" get Name /value";

	private final TimeService timeService;
	private final CommandLine commandLine;
	private final TestSettings testSettings;
	/**
	 * Template engine shared by all print paths. innerStart binds it to the loaded plugin, so
	 * template lookups need a completed start.
	 */
	private final TemplateGenerator templateGenerator = new TemplateGenerator();
	/**
	 * Cash settings object. compareInn and validateRegistrationSettings write device values back
	 * into it, and prepareFiscalDocument reads shop requisites from it.
	 */
	private final CashSettings settings = SettingsManager.getSettings(CashSettings.class);
	/**
	 * Lifecycle flag. It stays LOADED until innerStart finishes without a FiscalPrinterException
	 * and returns to LOADED after stop(). getPrinterStatus can also move it to STARTED. It is
	 * volatile because innerStart runs on an executor thread.
	 */
	private volatile HardwareModuleState state = HardwareModuleState.LOADED;
	/**
	 * Message for start-up problems. It is set from a start failure or a COM proxy error, and
	 * falls back to the COMMON_ERROR text through getHeader when the exception has no message.
	 */
	private volatile String errorState;
	/**
	 * Loaded plugin. It is null before innerStart loads one, or when no plugin could be loaded,
	 * which is why most forwarding methods wrap it in Optional and return a fixed default.
	 */
	private FiscalPrinterPlugin provider;
	/**
	 * Start failure kept for later use. checkModuleNotStarted and getPrinterStatus rethrow it
	 * instead of a generic not-started error. getPrinterStatus clears it once a status read
	 * succeeds.
	 */
	private FiscalPrinterException exceptionOnStart;
	/**
	 * Registration number captured at start and again after fnRegistration.
	 * verifyAllowToPrintOnThisDevice refuses to print when the device reports a different number.
	 */
	private String regNumber;
	/**
	 * Drawer cash amount cached by the last setCurrentCash call. It is null when that read failed.
	 */
	@Nullable
	private Long currentCash;
	/**
	 * Set to true by processNegativeScript. recoverIfNecessary then calls the plugin's
	 * postProcessNegativeScript before the next operation. Paths that pass close=false leave the
	 * flag set and clear it themselves once their duplicate checks have run.
	 */
	private boolean isPrevOperationInterrupted;
	/**
	 * Created in innerStart and null until then, which isFiscalPrinterDateAllowToWork reports as
	 * not allowed.
	 */
	private FPDeviceConfigurator deviceConfigurator;
	private FiscalPrinterListener listener;
	/**
	 * Set when checkComProxy fails during start. The module is still STARTED in that case.
	 */
	private boolean comProxyError;
	/**
	 * Resolved lazily by getDetectTimeout and then cached. Null means the config has not been read
	 * yet.
	 */
	private Long detectTimeout;

	/**
	 * Takes the CommandLine service from VikiBundleManager and delegates the rest of the wiring to
	 * the private constructor.
	 */
	public FiscalPrinterImpl(TimeService timeService) {
		this(timeService, VikiBundleManager.getBean(CommandLine.class));
	}

	/**
	 * The CommandLine service runs the detection probes. TestSettings decides in
	 * detectNonVikiPrint whether the emulator is used, and in getLicenseState which licences are
	 * reported inactive.
	 */
	private FiscalPrinterImpl(TimeService timeService, CommandLine commandLine) {
		this.timeService = timeService;
		this.commandLine = commandLine;
		testSettings = SettingsManager.getSettings(TestSettings.class);
	}

	/**
	 * Reads detectTimeout from the fiscal printer module config once and caches it. A missing key
	 * gives 60000. A value below 10000 is raised to 10000, so "5000" yields 10000. A non-numeric
	 * value or any other error gives 60000. Each fallback logs a warning naming the config file.
	 */
	private long getDetectTimeout() {
		if (detectTimeout == null) {
			String keyName = "detectTimeout";
			String keyValue = StartModuleConfig.getModuleKeyValue(FISCAL_PRINTER, keyName);
			try {
				long value = keyValue != null ? Long.parseLong(keyValue) : DEFAULT_DETECT_TIMEOUT;
				if (value < MIN_DEFAULT_DETECT_TIMEOUT) {
					log.warn("Property '{}' in {} is too small '{}'. detectTimeout will be {}", keyName,
							Constants.PATH_CONFIG_MODULES.resolve(FISCAL_PRINTER + CONFIG_SUFFIX),
							keyValue, MIN_DEFAULT_DETECT_TIMEOUT);
					detectTimeout = MIN_DEFAULT_DETECT_TIMEOUT;
				} else {
					detectTimeout = value;
				}
			} catch (NumberFormatException e) {
				log.warn("Error while get detect timeout: Property '{}' in {} is not a numeric '{}'. detectTimeout will be {}",
						keyName, Constants.PATH_CONFIG_MODULES.resolve(FISCAL_PRINTER + CONFIG_SUFFIX),
						keyValue, DEFAULT_DETECT_TIMEOUT);
				detectTimeout = DEFAULT_DETECT_TIMEOUT;
			} catch (Exception e) {
				log.warn("Error while get detect timeout: {}", e.getMessage());
				detectTimeout = DEFAULT_DETECT_TIMEOUT;
			}
		}
		return detectTimeout;
	}

	/**
	 * Returns at once because innerStart runs on CoreExecutor. Callers must not assume the module
	 * is started, or registered in BundleManager, when this returns.
	 */
	@Override
	public void start() {
		CoreExecutor.runAsync(this::innerStart, getClass());
	}

	/**
	 * Brings the module up in a fixed order: detection and plugin loading, plugin start, then
	 * syncing settings from the device. Every sync step reads provider info, so the plugin must be
	 * loaded and started before them.
	 */
	private void innerStart() {
		// Detection may change the current provider in the loader and in module config, so it runs
		// before the provider name is read below.
		PluginsLoader<FiscalPrinterPlugin> pluginsLoader = detectNonVikiPrint();
		// A provider injected through setProvider skips plugin loading.
		if (provider == null) {
			provider = pluginsLoader.loadPlugin(pluginsLoader.getCurrentProvider());
		}
		try {
			// Throws if an earlier start already reached STARTED. That exception is then stored as
			// exceptionOnStart, like any other start failure.
			checkModuleAlreadyStarted();
			if (provider == null) {
				throw new FiscalPrinterConfigException(getString("ERROR_DEVICE_NOT_CONNECTED"), CashErrorType.FATAL_ERROR);
			} else if (!provider.startIfConfigured(getDetectTimeout())) {
				provider = pluginsLoader.loadPlugin(NONFISCALMODE_WITHOUT_PRINTER);
				provider.start();
			}
			// configDate below needs the configurator, and openShift uses it later.
			deviceConfigurator = new FPDeviceConfigurator(this, timeService);
			validateRegistrationSettings();
			compareInn();
			configCashNumber();
			configDate();
			// Baseline for verifyAllowToPrintOnThisDevice. It is read only after the plugin has
			// started.
			setRegNumber(provider.getInfo().getRegNum());
			templateGenerator.setPlugin(provider);
			// Fills currentCash, so getCurrentCash has a value before the first check or money
			// document.
			setCurrentCash();
			// STARTED is set before the COM proxy check, so a proxy failure leaves the module
			// usable but sets comProxyError.
			state = HardwareModuleState.STARTED;
			try {
				provider.checkComProxy();
				log.info(">>>>>>>>>>> Fiscal printer started <<<<<<<<<<<");
			} catch (ComProxyException e) {
				comProxyError = true;
				errorState = getHeader(e);
				log.warn(">>>>>>>>>>> Fiscal printer started with exception <<<<<<<<<<<", e);
			}
		} catch (FiscalPrinterException e) {
			// State stays LOADED here. Later calls see this exception through
			// checkModuleNotStarted.
			exceptionOnStart = e;
			errorState = getHeader(e);
			log.warn("Fiscal printer exception on start", e);
		} catch (Throwable e) {
			log.warn("Exception on start", e);
			throw new IllegalStateException(e);
		}

		// Registration happens both after success and after a FiscalPrinterException, so callers
		// can find the module and read its start failure.
		BundleManager.add(FiscalPrinter.class, this);
	}

	/**
	 * Определяет подключённую ККТ по USB-устройствам (Windows или режим разработки), если провайдер ещё не настроен.
	 */
	private PluginsLoader<FiscalPrinterPlugin> detectNonVikiPrint() {
		String currentPort = null;
		String currentHost = null;
		PluginsLoader<FiscalPrinterPlugin> pluginsLoader = new PluginsLoader<>(FISCAL_PRINTER);
		// Test mode selects the emulator and returns before reading ports or running any probe.
		if (testSettings.isTestMode()) {
			pluginsLoader.setCurrentProvider(NONFISCALMODE_EMULATOR);
			return pluginsLoader;
		}
		String currentProvider = pluginsLoader.getCurrentProvider();
		log.info("===>>> currentProvider: '{}'", currentProvider);
		// A configured port or RNDIS host means the device is already set up, and that disables
		// probing below.
		if (currentProvider != null) {
			currentPort = StartModuleConfig.getProviderPort(FISCAL_PRINTER, currentProvider);
			currentHost = StartModuleConfig.getPluginKeyValue(FISCAL_PRINTER, currentProvider, "hostRNDIS");
		}
		try {
			log.info("===>>> currentPort: '{}', currentHost: '{}'", currentPort, currentHost);
			log.info("===>>> DebugUtils.isDevelopMode(): '{}', DeviceInfo.getInfo().isWindows(): '{}'", DebugUtils.isDevelopMode(),
					DeviceInfo.getInfo().isWindows());
			// Probing runs only on Windows or in develop mode. Elsewhere the configured provider
			// is used as it is.
			if (!DebugUtils.isDevelopMode() && !DeviceInfo.getInfo().isWindows()) {
				return pluginsLoader;
			} else if (currentPort == null && currentHost == null
					&& !StringUtils.equals(currentProvider, NONFISCALMODE_EMULATOR)
					&& !StringUtils.equals(currentProvider, NONFISCALMODE_WITHOUT_PRINTER)) {
				// The first probe that matches wins and is saved as the provider. The order is:
				// COM device for ATOL_PROVIDER, COM device for SHTRIH_PROVIDER, SHTRIH_PROVIDER
				// over RNDIS, then COM device for MERCURY_PROVIDER.
				PluginsLoader<FiscalPrinterPlugin> result = findPlugin(pluginsLoader, commandLine,
					commandLine.isWMICCompatible() ? DETECT_ATOL_PORT_WMIC : DETECT_ATOL_PORT, ATOL_PROVIDER);
				if (result == null) {
					result = findPlugin(pluginsLoader, commandLine,
							commandLine.isWMICCompatible() ? DETECT_SHTRIH_PORT_WMIC : DETECT_SHTRIH_PORT, SHTRIH_PROVIDER);
					if (result == null) {
						result = detectRNDIS(pluginsLoader, commandLine);
					}
				}
				if (result == null) {
					result = findPlugin(pluginsLoader, commandLine,
						commandLine.isWMICCompatible() ? DETECT_MERCURY_PORT_WMIC : DETECT_MERCURY_PORT, MERCURY_PROVIDER);
				}
				// No probe matched, so VIKI_PRINT_PROVIDER is written to config and selected in
				// the loader.
				if (result == null) {
					StartModuleConfig.setProvider(FISCAL_PRINTER, VIKI_PRINT_PROVIDER);
					pluginsLoader.setCurrentProvider(VIKI_PRINT_PROVIDER);
					result = pluginsLoader;
				}
				return result;
			} else {
				return pluginsLoader;
			}
		} catch (Exception e) {
			// Probe failures are only logged, and the loader keeps whichever provider it already
			// had.
			log.warn("detectNonVikiPrint error: {}", e.getMessage());
		}
		return pluginsLoader;
	}

	/**
	 * Runs one probe. If any output line contains "(COM", it selects and saves the given provider;
	 * otherwise it returns null. Only the presence of a COM device is tested, and no port number
	 * is taken from the output. Config is rewritten only when the provider actually changes.
	 */
	private PluginsLoader<FiscalPrinterPlugin> findPlugin(
		PluginsLoader<FiscalPrinterPlugin> pluginsLoader, CommandLine commandLine, String cmd, String provider) throws Exception {
		// Commands starting with "wmic", compared case-insensitively, go to execCommand and all
		// others go to PowerShell. Both use the cached detect timeout.
		return (StringUtils.startsWithIgnoreCase(cmd, "wmic") ? commandLine.execCommand(cmd, getDetectTimeout()) : commandLine.execPowerShellCommand(cmd, getDetectTimeout())).stream().
			filter(s -> StringUtils.containsIgnoreCase(s, "(COM")).
			findFirst().map(com -> {
				if (!StringUtils.equals(provider, pluginsLoader.getCurrentProvider())) {
					StartModuleConfig.setProvider(FISCAL_PRINTER, provider);
					pluginsLoader.setCurrentProvider(provider);
				}
				return pluginsLoader;
			}).orElse(null);
	}

	/**
	 * Looks for an RNDIS adapter and, on a match, configures SHTRIH_PROVIDER for network access.
	 * It returns null when nothing matches or on any error, so detectNonVikiPrint moves on to the
	 * next probe.
	 */
	private PluginsLoader<FiscalPrinterPlugin> detectRNDIS(PluginsLoader<FiscalPrinterPlugin> pluginsLoader, CommandLine commandLine) {
		try {
			String rndisHost = (commandLine.isWMICCompatible()
				? commandLine.execCommand(DETECT_SHTRIH_RNDIS_HOST_WMIC, getDetectTimeout())
				: commandLine.execPowerShellCommand(DETECT_SHTRIH_RNDIS_HOST, getDetectTimeout())).stream().
				filter(s -> StringUtils.isNotBlank(StringUtils.substringAfter(s.toLowerCase(), "ipaddress="))).
				map(s -> {
					String value = StringUtils.substringAfter(s.toLowerCase(), "ipaddress=");
					String host = StringUtils.substringBetween(value, "{\"", "\"");
					// Only this exact adapter address is accepted, and it maps to a fixed device
					// host. Every other address is dropped.
					return StringUtils.equals(host, "192.168.137.1") ? "192.168.137.111" : null;
				}).
				filter(Objects::nonNull).
				findFirst().orElse(null);
			if (rndisHost == null) {
				return null;
			}
			// The plugin keys are written before the provider is switched, so the shtrih plugin
			// finds its RNDIS settings when it is loaded.
			StartModuleConfig.setPluginKeyValue(FISCAL_PRINTER, SHTRIH_PROVIDER, "useRNDIS", "true");
			StartModuleConfig.setPluginKeyValue(FISCAL_PRINTER, SHTRIH_PROVIDER, "hostRNDIS", rndisHost);
			StartModuleConfig.setPluginKeyValue(FISCAL_PRINTER, SHTRIH_PROVIDER, "portRNDIS", "7778");
			StartModuleConfig.setProvider(FISCAL_PRINTER, SHTRIH_PROVIDER);
			pluginsLoader.setCurrentProvider(SHTRIH_PROVIDER);
			return pluginsLoader;
		} catch (Exception e) {
			log.warn("detectNonVikiPrint error: {}", e.getMessage());
		}
		return null;
	}

	@Override
	public boolean isComProxyError() {
		return comProxyError;
	}

	/**
	 * FiscalPrinterException is unchecked, as validateNotification shows by throwing it without a
	 * throws clause. That is why Optional lambdas like this one can pass plugin failures straight
	 * to the caller.
	 */
	@Override
	public void keyActivation(String key) throws FiscalPrinterException {
		Optional.ofNullable(provider).ifPresent(p -> p.keyActivation(key));
	}

	/**
	 * Code 8 becomes 7 only when the argument is non-negative and the product runs standalone.
	 * Every other code is passed on as its absolute value, so -8 gives 8 and -3 gives 3.
	 */
	@Override
	public LicenseState getLicenseState(int licenseCode) {
		int tmpLicenseCode = licenseCode >= 0 && Math.abs(licenseCode) == 8 && StartProductInfo.getInstance().isStandalone() ? 7 : Math.abs(licenseCode);
		return Optional.ofNullable(provider).map(p -> {
			LicenseState result = p.getLicenseState(tmpLicenseCode);
			// Licences listed in the test settings are reported inactive and expired whatever the
			// device says. Without a plugin, a default LicenseState for the code is returned
			// without that check.
			if (testSettings.getExcludeLicences().contains(result.getLicenseCode())) {
				result.setActive(false).setExpired(true);
			}
			return result;
		}).orElse(new LicenseState(tmpLicenseCode));
	}

	/**
	 * When the device uses an FN and the configured default tax mode is not among the device's
	 * modes, the default is replaced by TaxMode.getFirst of that set. Without an FN nothing
	 * changes. The method reads provider directly, so a plugin must be loaded.
	 */
	@Override
	public void validateRegistrationSettings() {
		FiscalPrinterInfo fpInfo = provider.getInfo();
		if (fpInfo.useFN()) {
			Set<TaxMode> taxModes = fpInfo.getTaxModes();
			TaxMode defaultTaxMode = settings.getDefaultTaxMode();
			if (!taxModes.contains(defaultTaxMode)) {
				settings.setDefaultTaxMode(TaxMode.getFirst(taxModes));
			}
		}
	}

	/**
	 * Produces text for errorState and for wrapped exceptions: the exception's message, or the
	 * COMMON_ERROR text when the exception is null or has no message.
	 */
	private String getHeader(Exception e) {
		return (e != null && e.getMessage() != null) ? e.getMessage() : getString("COMMON_ERROR");
	}

	/**
	 * Normalises the device INN and copies it into settings when it differs, so the device value
	 * wins. A blank device INN leaves settings untouched. Leading zeros are stripped only for two
	 * padded forms: "001234567890" (12 characters) and "01234567890" (11) both become
	 * "1234567890". A 12-digit INN not starting with "00" is kept as it is.
	 */
	private void compareInn() throws FiscalPrinterException {
		String providerInn = StringUtils.trimToNull(provider.getInfo().getINN());
		if (providerInn == null) {
			return;
		} else if (providerInn.startsWith("00") && providerInn.length() == 12) {
			providerInn = providerInn.substring(2);
		} else if (providerInn.startsWith("0") && providerInn.length() == 11) {
			providerInn = providerInn.substring(1);
		}

		// TODO Что делать с ИНН в виде 7712345678010008888?
		if (!StringUtils.equals(providerInn, settings.getShopINN())) {
			settings.setShopINN(providerInn);
		}
	}

	/**
	 * Unlike the check paths, there is no counter comparison and no plugin fallback. Template
	 * errors reach the caller unchanged, without processNegativeScript.
	 */
	@Override
	public synchronized void printDepartReport(DepartReport departReport) throws FiscalPrinterException {
		checkAndRecoverBeforeOperation();
		prepareFiscalDocument(departReport);
		DocumentTemplate<DepartReport> template = templateGenerator.getTemplate("depart-report");
		template.printDocument(departReport);
	}

	/**
	 * Goes straight to the plugin after the readiness check. No shop requisites are filled into
	 * the report.
	 */
	@Override
	public synchronized void printGoodsReport(GoodsReport goodsReport) throws FiscalPrinterException {
		checkAndRecoverBeforeOperation();
		provider.printServiceDocument(goodsReport);
	}

	@Override
	public void printLastZReport() throws FiscalPrinterException {
		checkAndRecoverBeforeOperation();
		provider.printLastZReport();
	}

	/**
	 * False until innerStart has created the configurator. The false argument differs from
	 * configDate, which passes true at start.
	 */
	@Override
	public boolean isFiscalPrinterDateAllowToWork() throws FiscalPrinterException {
		return deviceConfigurator != null && deviceConfigurator.isFiscalPrinterDateAllowToWork(false);
	}

	@Override
	public synchronized FiscalRegistrationData closeFN(Cashier cashier, boolean silentMode, Consumer<String> showStatus)
			throws FiscalPrinterException {
		return provider.closeFN(cashier, silentMode, showStatus);
	}

	@Override
	public synchronized FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException {
		// The registration number is re-read right after registering, so
		// verifyAllowToPrintOnThisDevice accepts documents on the newly registered device.
		FiscalRegistrationData result = provider.fnRegistration(data);
		setRegNumber(provider.getInfo().getRegNum());
		// OISM endpoints are pushed only for FFD 1.2 or later, non-autonomous registrations that
		// have a provider. A failure to set either value is logged and does not fail the
		// registration.
		if (data.getFFDVersion().isSupported(FFDVersion.FFD_v1_2) && !data.isAutonomic() && data.getProvider() != null) {
			String oismHost = data.getProvider().getOismHost();
			Integer oismPort = data.getProvider().getOismPort();

			if (oismHost != null) {
				try {
					provider.setOismHost(oismHost);
				} catch (Exception e) {
					log.warn("Can't set OISM Host to {}. Exception is {}", oismHost, e.getMessage());
				}
			}

			if (oismPort != null) {
				try {
					provider.setOismPort(oismPort);
				} catch (Exception e) {
					log.warn("Can't set OISM Port to {}. Exception is {}", oismPort, e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Rules are checked in a fixed order and the first failing rule decides the error code: FN
	 * state, then the device's fiscal mode, requisites, registration number, provider and tax
	 * modes. CLOSE_FN stops after the FN checks and never reaches the requisites. Failures while
	 * reading the device surface as FS_ERROR.
	 */
	@Override
	public synchronized void validateRegistration(RegistrationData data) throws FiscalPrinterRegistrationException {
		try {
			FiscalPrinterInfo info = getProvider().getInfo();
			if (info.isFNClosed()) {
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.CloseFN.ArchiveClosed"),
						RegistrationErrorCode.FN_CLOSED);
			} else if (!info.isFNRegistered()
					&& (data.getType() == RegistrationType.CLOSE_FN || data.getType() == RegistrationType.CHANGE_PARAMETERS)) {
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.CloseFN.NotRegistered"),
						RegistrationErrorCode.FN_NOT_REGISTERED);
			} else if (info.isFNRegistered()
					&& (data.getType() == RegistrationType.REGISTRATION || data.getType() == RegistrationType.CHANGE_PARAMETERS_AND_FN)) {
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.FNAlreadyRegistered"),
						RegistrationErrorCode.FN_ALREADY_REGISTERED);
			} else if (data.getType() == RegistrationType.CLOSE_FN) {
				return;
			}

			if (info.isFiscalMode() && data.getType() == RegistrationType.REGISTRATION) {
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.Registration.AlreadyRegistered"),
						RegistrationErrorCode.KKT_IS_ALREADY_FISCAL);
			} else if (!info.isFiscalMode() && data.getType() != RegistrationType.REGISTRATION) {
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.Registration.NotRegistered"),
						RegistrationErrorCode.KKT_NOT_FISCAL);
			} else if (data.getInn() == null || data.getName() == null) {
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.RequisitesNotConfigured"),
						RegistrationErrorCode.KKT_INN_EMPTY);
			} else if (data.getAddress() == null) {
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.RequisitesNotConfigured"),
						RegistrationErrorCode.ADDR_EMPTY);
			} else if (data.getPaymentPlace() == null && (info.getFfdVersion().isRequiredPaymentPlace() || !info.isFNRegistered())) {
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.PaymentPlaceNotConfigured"),
						RegistrationErrorCode.REAL_ADDR_EMPTY);
			} else if (!KktRegNumberUtils.isRegNumberValid(data.getRegNumber(), data.getInn(), data.getFactoryNumber())) {
				throw new FiscalPrinterRegistrationException(L("Settings.KKT.InvalidRegNumber"),
						RegistrationErrorCode.INVALID_KKT_REG_NUM);
			}

			boolean autonomic = data.isAutonomic();
			// Both provider checks are skipped for an autonomous registration.
			if (!autonomic && (data.getProvider() == null || data.getProvider().isNull())) {
				throw new FiscalPrinterRegistrationException(L("Settings.KKT.Alert.ProviderNotChosen"),
						RegistrationErrorCode.CFG_ERROR);
			} else if (!autonomic && (data.getProvider() == null || data.getProvider().isInvalid())) {
				throw new FiscalPrinterRegistrationException(L("Settings.KKT.Alert.ProviderNotCompleted"),
						RegistrationErrorCode.CFG_ERROR);
			} else if (data.getTaxModes().isEmpty()) {
				throw new FiscalPrinterRegistrationException(
						info.getFirmware().isManyTaxModes() ? L("Settings.KKT.Alert.ChooseTaxModes") : L("Settings.KKT.Alert.ChooseTaxMode"),
						RegistrationErrorCode.CFG_ERROR);
			} else if (data.getTaxModes().size() > 1 && !info.getFirmware().isManyTaxModes()) {
				throw new FiscalPrinterRegistrationException(L("Settings.KKT.Alert.OneTaxModeAvailable"),
						RegistrationErrorCode.CFG_ERROR);
			} else if (info.isFiscalMode() && data.switchToAutonomic() && getUnsentOfdDocumentsCount() > 0) {
				throw new FiscalPrinterRegistrationException(L("Settings.KKT.Alert.HasUnsentDocuments"),
						RegistrationErrorCode.HAS_UNSENT_DOCUMENTS);
			}
		} catch (FiscalPrinterException e) {
			throw new FiscalPrinterRegistrationException(L("Settings.Printer.RegistrationUnsuccessful"), RegistrationErrorCode.FS_ERROR, e);
		}
	}

	@Override
	public synchronized String printCurrentFNReport(Cashier cashier) throws FiscalPrinterException {
		provider.printCurrentFNReport(cashier);
		// The composite number is built from the report's fiscal document number before the
		// listener is told to refresh the unsent-documents state.
		String result = getCompositeNum(getLastFiscalDocumentNumber());
		onCheckUnsentDocuments();
		return result;
	}

	/**
	 * The listener is optional. Nothing happens until setFiscalPrinterListener has been called.
	 */
	private void onCheckUnsentDocuments() {
		if (listener != null) {
			listener.onCheckUnsentDocuments();
		}
	}

	@Override
	public synchronized void printFNDocument(long docNumber) throws FiscalPrinterException {
		Optional.ofNullable(provider).ifPresent(p -> p.printFNDocument(docNumber));
	}

	@Override
	public synchronized String printCorrection(Correction correction) throws FiscalPrinterException {
		provider.printCorrection(correction);
		onCheckUnsentDocuments();
		return getCompositeNum(getLastFiscalDocumentNumber());
	}

	/**
	 * When STARTED, it only reads the status. When start failed, it rethrows that failure.
	 * Otherwise, for example after stop(), a successful status read brings the module back to
	 * STARTED and clears any start failure. A failing read leaves the state unchanged.
	 */
	@Override
	public StatusFP getPrinterStatus() throws FiscalPrinterException {
		if (provider == null) {
			throw new FiscalPrinterException();
		}
		if (state == HardwareModuleState.STARTED) {
			StatusFP status = provider.getStatus();
			return status;
		} else if (exceptionOnStart != null) {
			throw exceptionOnStart;
		}
		StatusFP status = provider.getStatus();
		state = HardwareModuleState.STARTED;
		exceptionOnStart = null;
		return status;
	}

	/**
	 * Pushes organisation and address from settings to the device, then has the plugin print its
	 * test requisites.
	 */
	@Override
	public void updateRequisites() throws FiscalPrinterException {
		provider.setShopOrganization(settings.getShopOrganization());
		provider.setShopAddress(settings.getShopAddress());
		provider.printTestRequisites();
	}

	@Override
	public synchronized long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
		try {
			// Reports zero when no plugin is loaded, when its info is null or when the device is
			// autonomous. Any failure, the plugin's own FiscalPrinterException included, is logged
			// and replaced by a generic message.
			return Optional.ofNullable(provider).map(p -> (p.getInfo() == null || p.getInfo().isAutonomic()) ? 0L : p.getUnsentOfdDocumentsCount()).orElse(0L);
		} catch (Exception e) {
			log.error("Unable to get not sent documents", e);
			throw new FiscalPrinterException("Не удалось проверить количество неотправленных документов");
		}
	}

	@Override
	public synchronized void clearFN() throws FiscalPrinterException {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::clearFNArchive);
	}

	/**
	 * With an open shift only the date check runs. With a closed shift the configurator may also
	 * set the date. Both calls pass true, whereas openShift passes false to checkDateAndConfigure.
	 */
	private void configDate() throws FiscalPrinterException {
		if (isShiftOpen()) {
			deviceConfigurator.isFiscalPrinterDateAllowToWork(true);
		} else {
			deviceConfigurator.checkDateAndConfigure(true);
		}
	}

	/**
	 * Writes the configured cash number to the device only when it differs, so restarting with
	 * unchanged settings sends no write.
	 */
	public void configCashNumber() throws FiscalPrinterException {
		if (provider != null) {
			long cashNumber = provider.getCashNumber();
			if (cashNumber != settings.getCashNumber()) {
				provider.setCashNumber(settings.getCashNumber());
			}
		}
	}

	@Override
	public CheckDesign getCheckDesign() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getCheckDesign).orElse(CheckDesign.STANDARD);
	}

	@Override
	public void setCheckDesign(CheckDesign checkDesign) {
		Optional.ofNullable(provider).ifPresent(p -> p.setCheckDesign(checkDesign));
	}

	public void prepareForFirmwareUpdate() throws FiscalPrinterException {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::prepareForFirmwareUpdate);
	}

	private String getShopAddress() {
		return settings.getShopAddress();
	}

	private String getShopOrganization() {
		return settings.getShopOrganization();
	}

	/**
	 * State returns to LOADED even when the plugin fails to stop, so checkModuleNotStarted rejects
	 * later operations either way. Any failure, including a missing plugin, comes back as a
	 * FISCAL_ERROR exception.
	 */
	@Override
	public void stop() throws FiscalPrinterException {
		log.info("stop");
		try {
			provider.stop();
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		} finally {
			state = HardwareModuleState.LOADED;
		}
	}

	/**
	 * Neither date accessor checks the started state. Any error is rewrapped by
	 * logWarnAndThrowFiscalPrinterException.
	 */
	@Override
	public synchronized LocalDateTime getDate() throws FiscalPrinterException {
		log.info("getDate");
		try {
			LocalDateTime result = provider.getDate();
			log.info("Date = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized void setDate(LocalDateTime date) throws FiscalPrinterException {
		log.info("setDate");
		try {
			provider.setDate(date);
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * There is no started-state check because innerStart calls this through configDate before the
	 * state becomes STARTED.
	 */
	@Override
	public synchronized boolean isShiftOpen() throws FiscalPrinterException {
		log.info("isShiftOpen");
		try {
			boolean result = provider.isShiftOpen();
			log.info("Shift {}", result ? "opened" : "closed");
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Requires STARTED. Before that it throws the stored start failure or the not-started error.
	 */
	@Override
	public synchronized long getShiftNumber() throws FiscalPrinterException {
		log.info("getShiftNumber");
		try {
			checkModuleNotStarted();
			long result = provider.getShiftNumber();
			log.info("ShiftNumber = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * The argument is only logged. The flag passed to the plugin comes from a fresh isShiftOpen()
	 * call.
	 */
	@Deprecated
	@Override
	public synchronized long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
		log.info("getShiftNumber({})", isShiftOpened);
		try {
			checkModuleNotStarted();
			long result = provider.getShiftNumber(isShiftOpen());
			log.info("ShiftNumber = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Unlike the other counter readers, it does not throw. Any failure, including not being
	 * started, is logged and gives null, which getCompositeNumber handles by falling back to the
	 * last fiscal document number.
	 */
	private LastDocumentData getLastFiscalDocumentData() throws FiscalPrinterException {
		log.info("getLastFiscalDocumentData");
		LastDocumentData result = null;
		try {
			checkModuleNotStarted();
			result = provider.getLastDocumentData();
			log.info("LastFiscalDocumentData = {}", result);
		} catch (Exception e) {
			log.warn("Can't get LastFiscalDocumentData", e);
		}
		return result;
	}

	@Override
	public synchronized long getLastFiscalDocumentNumber() throws FiscalPrinterException {
		log.info("getLastFiscalDocumentNumber");
		try {
			checkModuleNotStarted();
			long result = provider.getLastFiscalDocumentNumber();
			log.info("LastFiscalDocumentNumber = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * The cash-in, cash-out, annul and SPND readers share one pattern: require STARTED, read from
	 * the plugin, and rewrap any failure as FISCAL_ERROR. The cash-in and cash-out counts serve as
	 * the device number in the money duplicate checks.
	 */
	private long getCountCashIn() throws FiscalPrinterException {
		log.info("getCountCashIn");
		try {
			checkModuleNotStarted();
			long result = provider.getCountCashIn();
			log.info("CountCashIn = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	private long getCountCashOut() throws FiscalPrinterException {
		log.info("getCountCashOut");
		try {
			checkModuleNotStarted();
			long result = provider.getCountCashOut();
			log.info("CountCashOut = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	private long getCountAnnul() throws FiscalPrinterException {
		log.info("getCountAnnul");
		try {
			checkModuleNotStarted();
			long result = provider.getCountAnnul();
			log.info("CountAnnul = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	private Long getSPND() throws FiscalPrinterException {
		log.info("getSPND");
		try {
			checkModuleNotStarted();
			long result = provider.getSPND();
			log.info("CountSPND = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Returns null without printing when the shift is already open. Otherwise it returns the
	 * composite number of the opening document. The date is checked, and may be set, before the
	 * shift opens.
	 */
	@Override
	public synchronized String openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException {
		log.info("openShift({}, {})", cashier, printDocument);
		// prepareToOperation turns any readiness failure into an exception from
		// processNegativeScript. Because it passes close=false, the interrupted flag stays set.
		prepareToOperation();
		try {
			if (provider.isShiftOpen()) {
				log.info("Shift already opened");
				return null;
			}
			deviceConfigurator.checkDateAndConfigure(false);
			provider.openShift(cashier, printDocument);
			onCheckUnsentDocuments();
			return getCompositeNum(getLastFiscalDocumentNumber());
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Returns a new list. Non-cash payments (index other than 0) come first in their original
	 * order, then all cash payments (index 0) merged into one, named after the first cash payment.
	 * For example, cash 100, card 50, cash 30 gives card 50, cash 130. An empty list gives an
	 * empty list, and the input payments are not modified.
	 */
	private List<Payment> getSortPayments(List<Payment> payments) {
		List<Payment> result = new ArrayList<>();
		for (Payment payment : payments) {
			if (payment.getIndexPayment() != 0) {
				result.add(payment);
			}
		}

		Payment cashPayment = null;
		for (Payment payment : payments) {
			if (payment.getIndexPayment() == 0) {
				if (cashPayment == null) {
					cashPayment = new Payment(payment.getName(), payment.getIndexPayment(), 0L);
				}
				cashPayment.setSum(cashPayment.getSum() + payment.getSum());
			}
		}
		if (cashPayment != null) {
			result.add(cashPayment);
		}
		return result;
	}

	/**
	 * False when any single payment exceeds 99999999999999. Payments are not added together, so
	 * two payments each just under the limit still pass.
	 */
	private boolean checkPaymentsSum(Check check) {
		for (Payment p : check.getPayments()) {
			if (p.getSum() > 99999999999999L) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Сравниваем ИНН из сконфигурированного провайдера с ИНН в настройках.
	 *
	 * Возникшему FiscalPrinterException ставим тип ошибки FISCAL_ERROR и пробрасываем дальше
	 */
	private void compareInnNotFatal() throws FiscalPrinterException {
		try {
			compareInn();
		} catch (FiscalPrinterException fpe) {
			fpe.setErrorType(CashErrorType.FISCAL_ERROR);
			throw fpe;
		}
	}

	/**
	 * The readiness check keeps the interrupted flag, the payment limit is checked (except for
	 * annulled checks), requisites are filled in, then the annul or sale/return path runs. Any
	 * exception goes through processNegativeScript, which throws. A null result from a rejected
	 * amount is turned into an exception by testPrintCheckStateFlag. The cash refresh and listener
	 * call therefore run only when a number was returned.
	 */
	@Override
	public synchronized String printCheck(Check check, Long lastDBKpk) throws FiscalPrinterException {
		log.info("printCheck");
		String result = null;
		boolean isPaymentSumCorrect = true;
		boolean isRefundApplicable = true;
		try {
			// сравниваем ИНН без генерации фатальной ошибки: исключение получает тип CashErrorType.FISCAL_ERROR
			checkAndRecoverBeforeOperation(false);
			//Не проверяем сумму для аннулированного чека
			if (!check.isAnnul()) {
				isPaymentSumCorrect = checkPaymentsSum(check);
			}
			if (isPaymentSumCorrect) {
				prepareFiscalDocument(check);
				if (check.isAnnul()) {
					result = printSaleOrReturnAnnulCheck(check);
				} else {
					isRefundApplicable = checkRefundApplicable(check);
					result = printSaleOrReturnCheck(lastDBKpk, check, isRefundApplicable);
				}
			}
		} catch (Exception e) {
			processNegativeScript(e);
		}

		if (result == null) {
			testPrintCheckStateFlag(isPaymentSumCorrect, isRefundApplicable);
		}

		setCurrentCash();

		onCheckUnsentDocuments();

		return result;
	}

	/**
	 * The device and shift checks either pass or throw, so a mismatch stops here before anything
	 * is printed. A template failure rechecks them and retries with the plugin's own form. Other
	 * printer errors get FISCAL_ERROR if they have no type. The returned composite uses the annul
	 * counter.
	 */
	private String printSaleOrReturnAnnulCheck(Check check) throws FiscalPrinterException {
		if (!isAllowToCancelCheckOnFP(check.getShiftNum())) {
			setPrevOperationInterrupted(false);
			return getCompositeNum(getCountAnnul());
		}

		setPrevOperationInterrupted(false);
		check.setPayments(getSortPayments(check.getPayments()));
		try {
			templateGenerator.getTemplate("check-annul").printDocument(check);
		} catch (FiscalPrinterTemplateException fpte) {
			log.error(PRINT_BY_TEMPLATES_INTERRUPTED, fpte);
			if (isAllowToCancelCheckOnFP(check.getShiftNum())) {
				log.info("Trying to print by internal print form of printer");
				provider.printCheck(check);
			}
		} catch (FiscalPrinterException fpe) {
			throwFiscalPrinterExceptionWithErrorType(fpe);
		}
		return getCompositeNum(getCountAnnul());
	}

	/**
	 * The template is check-sale, or check-return for either refund type. A second copy appends
	 * -second, for example check-return-second. Otherwise a tare-open check uses check-tare-open.
	 * A deferred check uses check-defer when it is not the first copy or when the firmware lacks
	 * defer support.
	 */
	private String printSaleOrReturnCheck(Long lastDBKpk, Check check, boolean isRefundApplicable) throws FiscalPrinterException {
		String templateName = "check-sale";
		if (check.getType() == CheckType.INFLOW_REFUND || check.getType() == CheckType.OUTFLOW_REFUND) {
			templateName = "check-return";
		}
		if (check.isSecondCopy()) {
			templateName += "-second";
		} else if (check.isTareOpen()) {
			templateName = "check-tare-open";
		} else if (check.isDefer() && (!check.isFirstCopy() || !provider.getInfo().getFirmware().isDeferSupported())) {
			templateName = "check-defer";
		}
		// Copies and deferred checks skip the shift and number checks. When the device counter is
		// exactly one ahead of lastDBKpk, nothing is printed, but the composite number is still
		// returned.
		if (!isAllowToPrintOnFP(check.getShiftNum(), lastDBKpk, getLastFiscalDocumentNumber(), check.isCopy() || check.isDefer())) {
			setPrevOperationInterrupted(false);
		} else if (!isRefundApplicable) {
			throw new FiscalPrinterException(L("Purchase.Refund.NotEnoughMoneyForRefund"), CashErrorType.NOT_CRITICAL_ERROR_WITHOUT_REPEAT, check.isSecondCopy()
				? FiscalPrinterExceptionType.BEFORE_FISCALIZE : FiscalPrinterExceptionType.UNKNOWN);
		} else {
			setPrevOperationInterrupted(false);
			check.setPayments(getSortPayments(check.getPayments()));
			try {
				templateGenerator.getTemplate(templateName).printDocument(check);
			} catch (FiscalPrinterTemplateException fpte) {
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, fpte);
				// The fallback re-reads the device counter before using the plugin's form, so a
				// check the template already fiscalised before failing is not printed again. Here
				// only isCopy, not isDefer, skips the checks.
				if (isAllowToPrintOnFP(check.getShiftNum(), lastDBKpk, getLastFiscalDocumentNumber(), check.isCopy())) {
					provider.printCheck(check);
				}
			} catch (FiscalPrinterException fpe) {
				throwFiscalPrinterExceptionWithErrorType(fpe);
			}
		}
		return getCompositeNumber(check);
	}

	/**
	 * Keeps an existing error type, sets FISCAL_ERROR when there is none, and rethrows.
	 */
	private void throwFiscalPrinterExceptionWithErrorType(FiscalPrinterException fpe) throws FiscalPrinterException {
		if (fpe.getErrorType() == null) {
			fpe.setErrorType(CashErrorType.FISCAL_ERROR);
		}
		throw fpe;
	}

	/**
	 * Turns the flags left by printCheck into exceptions. An amount over the limit takes
	 * precedence over a refund shortage. With both flags true it returns normally and printCheck
	 * returns null.
	 */
	private void testPrintCheckStateFlag(boolean isPaymentSumCorrect, boolean isRefundApplicable) throws FiscalPrinterException {
		if (!isPaymentSumCorrect) {
			throw new FiscalPrinterException(getString("AMOUNT_IS_TOO_LARGE"), CashErrorType.NOT_CRITICAL_ERROR);
		} else if (!isRefundApplicable) {
			throw new FiscalPrinterException(getString("ERROR_SUM_GREATER_CASH_AMOUNT"), CashErrorType.NOT_CRITICAL_ERROR, FiscalPrinterExceptionType.NOT_ENOUGH_MONEY);
		}
	}

	/**
	 * Applies only to original checks (not copies, second copies or corrections) of type
	 * INFLOW_REFUND or OUTFLOW. It sums the cash payments (index 0) and compares the sum with the
	 * device's cash amount: 500 in cash against 300 in the drawer gives false. The MERCURY model
	 * always passes, but the cash amount is read first, so a failing read still throws.
	 */
	private boolean checkRefundApplicable(Check check) throws FiscalPrinterException {
		if (!check.isCopy() && !check.isSecondCopy() && !check.isCorrection() && (check.getType() == CheckType.INFLOW_REFUND || check.getType() == CheckType.OUTFLOW)) {
			long frCashAmount = getCashAmount();
			long sumCash = 0L;
			for (Payment p : check.getPayments()) {
				if (p.getIndexPayment() == 0) {
					sumCash += p.getSum();
				}
			}

			return getInfo().getFiscalModel() == VikiFiscalModel.MERCURY || sumCash <= frCashAmount;
		} else {
			return true;
		}
	}

	/**
	 * Joins the given number and the plugin's last document number after check fiscalization with
	 * a semicolon, so 57 and 60 give "57;60". The print methods return this string.
	 */
	private String getCompositeNum(long numDoc) throws FiscalPrinterException {
		return numDoc + ";" + getLastDocNumAfterCheckFiscalization();
	}

	/**
	 * Requires STARTED and rewraps failures in the same way as the counter readers.
	 */
	private synchronized long getLastDocNumAfterCheckFiscalization() throws FiscalPrinterException {
		log.info("getLastDocNumAfterCheckFiscalization");
		try {
			checkModuleNotStarted();
			return provider.getLastDocNumAfterCheckFiscalization();
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Можно ли отменить чек из БД на фискальном устройстве с такими номерами смены?
	 */
	private boolean isAllowToCancelCheckOnFP(Long shiftNum) throws FiscalPrinterException {
		// Returns true or throws, because both verifications throw on a mismatch.
		verifyAllowToPrintOnThisDevice();
		verifyAllowToPrintOnThisShift(shiftNum);
		return true;
	}

	/**
	 * Можно ли напечатать чек из БД на фискальном устройстве с такими номерами документа и смены?
	 */
	private boolean isAllowToPrintOnFP(Long shiftNum, Long lastDBNum, long lastFPNum, boolean isCopy) throws FiscalPrinterException {
		verifyAllowToPrintOnThisDevice();

		if (isCopy) {//Если уже пробитый чек, то всегда можно напечатать копию.
			return true;
		}

		// The shift is verified first, then the counters. The counter check may return false when
		// the document is already on the device.
		verifyAllowToPrintOnThisShift(shiftNum);
		return isAllowToPrintOnFPWithTheseNumbers(lastDBNum, lastFPNum);
	}

	/**
	 * Можно ли напечатать z-отчёт на фискальном устройстве с такими номерами смены?
	 */
	private boolean isAllowToPrintZReportOnFP(Long shiftNum, Long lastDBNum, long lastFPNum) throws FiscalPrinterException {
		// Only a device mismatch stops a Z report. Any shift or counter problem, even one that
		// throws, yields true, so the report is still printed.
		verifyAllowToPrintOnThisDevice();
		try {
			verifyAllowToPrintOnThisShift(shiftNum);
			return isAllowToPrintOnFPWithTheseNumbers(lastDBNum, lastFPNum);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * @throws ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException если номер смены отличается от ожидаемого
	 */
	private void verifyAllowToPrintOnThisShift(Long shiftNum) throws FiscalPrinterException {
		log.info("verifyAllowToPrintOnThisShift({})", shiftNum);
		long fiscalShiftNum = provider.getShiftNumber();
		log.info("FiscalShiftNumber {}", fiscalShiftNum);
		// shiftNum is unboxed here, so it must not be null.
		if (fiscalShiftNum == shiftNum) {
			return;
		}
		// смена могла быть автоматически закрыта фискальником
		if (fiscalShiftNum == shiftNum + 1L && !provider.isShiftOpen()) {
			log.warn("Shift could be automatically closed by fiscal register");
			return;
		}
		throw new FiscalPrinterException(getString("RUNTIME_DIFFERENCE_ERROR"), CashErrorType.FISCAL_ERROR);
	}

	/**
	 * @throws ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException если регистрационный номер фискального устройства при запуске системы не совпадает с полученным
	 *                                                                        от драйвера
	 */
	private void verifyAllowToPrintOnThisDevice() throws FiscalPrinterException {
		// regNumber is fixed at start and after fnRegistration. StringUtils.equals treats two
		// nulls as equal, so a device with no number passes if none was recorded.
		if (!StringUtils.equals(provider.getInfo().getRegNum(), regNumber)) {
			log.error("Provider reg num '{}' differs from start reg num '{}'", provider.getInfo().getRegNum(), regNumber);
			throw new FiscalPrinterException(getString("RUNTIME_DIFFERENCE_ERROR"), CashErrorType.FISCAL_ERROR);
		}
	}

	/**
	 * Можно ли напечатать чек из БД с таким номером документа на фискальном устройстве с таким номером документа?
	 */
	private boolean isAllowToPrintOnFPWithTheseNumbers(Long lastDBNum, long lastFPNum) throws FiscalPrinterException {
		// Returns true when the caller has no number, when the device counter is 0, or when both
		// match. Returns false when the device is exactly one ahead, which callers treat as
		// already printed and skip. Any other gap throws. For example, 41 and 42 give false, while
		// 41 and 45 throw RUNTIME_DIFFERENCE_ERROR.
		if (lastDBNum == null || lastFPNum == 0 || lastDBNum == lastFPNum) {
			return true;
		}
		if (lastDBNum + 1 == lastFPNum) {
			return false;
		} else {
			throw new FiscalPrinterException(getString("RUNTIME_DIFFERENCE_ERROR"), CashErrorType.FISCAL_ERROR);
		}
	}

	/**
	 * Always throws. It first marks the operation as interrupted, so the next
	 * checkAndRecoverBeforeOperation asks the plugin to recover. It then reads the device status
	 * up to two times. A FATAL, END_PAPER or OPEN_COVER status replaces the original error with a
	 * matching FISCAL_ERROR message. Any other status, or no status after two tries, rethrows the
	 * original. Other exceptions are wrapped with their message and FISCAL_ERROR.
	 */
	private void processNegativeScript(Exception ePrint) throws FiscalPrinterException {
		setPrevOperationInterrupted(true);
		log.error("Print interrupted:", ePrint);
		StatusFP status = null;
		int i = 0;
		try {
			// A failing status read is logged and retried once. The loop stops at the first
			// non-null status.
			while (i < 2) {
				try {
					status = provider.getStatus();
				} catch (Exception eProcess) {
					log.error("Process negative script:", eProcess);
				}
				if (status != null) {
					break;
				}
				++i;
			}
			if (status == null) {
				throw ePrint;
			} else {
				if (status.getStatus() == StatusFP.Status.FATAL) {
					throw new FiscalPrinterException(getString("FATAL_ERROR"), CashErrorType.FISCAL_ERROR, status.getStatus());
				} else if (status.getStatus() == StatusFP.Status.END_PAPER) {
					throw new FiscalPrinterException(getString("ERROR_END_PAPER"), CashErrorType.FISCAL_ERROR, status.getStatus());
				} else if (status.getStatus() == StatusFP.Status.OPEN_COVER) {
					throw new FiscalPrinterException(getString("ERROR_OPEN_COVER"), CashErrorType.FISCAL_ERROR, status.getStatus());
				} else {
					throw ePrint;
				}
			}
		} catch (FiscalPrinterException eGenerated) {
			throw eGenerated;
		} catch (Exception eGenerated) {
			throw new FiscalPrinterException(getHeader(eGenerated), CashErrorType.FISCAL_ERROR, eGenerated);
		}
	}

	/**
	 * The template is check-full-copy, or check-return-full-copy for refunds. The amount in words
	 * uses the start sum minus the total discount when one is set, so 1500 with a discount of 200
	 * gives the words for 1300. There is no plugin fallback; template errors go through
	 * processNegativeScript.
	 */
	@Override
	public synchronized void printFullCheckCopy(FullCheckCopy fullCheckCopy) throws FiscalPrinterException {
		log.info("printFullCheckCopy");
		String templateName = "check-full-copy";
		if (fullCheckCopy.getType() == CheckType.INFLOW_REFUND || fullCheckCopy.getType() == CheckType.OUTFLOW_REFUND) {
			templateName = "check-return-full-copy";
		}

		try {
			checkAndRecoverBeforeOperation();
			long totalSum = fullCheckCopy.getCheckSumStart();
			if (fullCheckCopy.getDiscountValueTotal() != null) {
				totalSum -= fullCheckCopy.getDiscountValueTotal();
			}

			fullCheckCopy.setCurrencySum(new Amount2Words().format(totalSum));
			fullCheckCopy.setPayments(getSortPayments(fullCheckCopy.getPayments()));
			prepareFiscalDocument(fullCheckCopy);
			try {
				templateGenerator.getTemplate(templateName).printDocument(fullCheckCopy);
			} catch (FiscalPrinterException e) {
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
				throwFiscalPrinterExceptionWithErrorType(e);
			}
		} catch (Exception e) {
			processNegativeScript(e);
		}
	}

	/**
	 * CASH_IN and CASH_OUT go through the duplicate checks. Any other type prints a declaration,
	 * whose template errors are only logged, and returns the cash-out count. The cached cash
	 * amount is refreshed only when no exception was thrown.
	 */
	@Override
	public synchronized String printMoneyDocument(Money money, Long lastDBNum) throws FiscalPrinterException {
		log.info("printMoney");
		String result = null;
		try {
			checkAndRecoverBeforeOperation(false);
			prepareFiscalDocument(money);
			if (money.getOperationType() == InventoryOperationType.CASH_IN) {
				result = printCashIn(money, lastDBNum);
			} else if (money.getOperationType() == InventoryOperationType.CASH_OUT) {
				result = printCashOut(money, lastDBNum);
			} else {
				printDeclaration(money);
				result = getCompositeNum(getCountCashOut());
			}
		} catch (Exception e) {
			processNegativeScript(e);
		}
		setCurrentCash();
		return result;
	}

	private String printCashIn(Money money, Long lastDBNum) throws FiscalPrinterException {
		// The device's cash-in count is compared with lastDBNum. With lastDBNum 5 and a count of
		// 6, nothing is printed and the composite for 6 is returned.
		long countCashIn = getCountCashIn();
		if (!isAllowToPrintOnFP(money.getShiftNum(), lastDBNum, countCashIn, false)) {
			setPrevOperationInterrupted(false);
			return getCompositeNum(countCashIn);
		} else {
			setPrevOperationInterrupted(false);
			try {
				templateGenerator.getTemplate("cash-in").printDocument(money);
			} catch (FiscalPrinterTemplateException fpte) {
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, fpte);
				// The fallback recounts before using the plugin's form, so a document the template
				// already printed is not printed again.
				if (isAllowToPrintOnFP(money.getShiftNum(), lastDBNum, getCountCashIn(), false)) {
					provider.printMoneyDocument(money, lastDBNum);
				}
			} catch (FiscalPrinterException fpe) {
				throwFiscalPrinterExceptionWithErrorType(fpe);
			}
		}
		return getCompositeNumber(money);
	}

	private String printCashOut(Money money, Long lastDBNum) throws FiscalPrinterException {
		log.info("printCashOutDocument");
		long countCashOut = getCountCashOut();
		if (!isAllowToPrintOnFP(money.getShiftNum(), lastDBNum, countCashOut, false)) {
			setPrevOperationInterrupted(false);
			return getCompositeNum(countCashOut);
		} else {
			setPrevOperationInterrupted(false);
			// Unlike cash-in, any FiscalPrinterException from the template, not only template
			// errors, falls back to the plugin's form.
			printCashOutTemplateAndProcessError(money, lastDBNum);
		}
		return getCompositeNumber(money);
	}

	/**
	 * Prefers the last document data: it fills in the document's missing fiscal number and sign,
	 * then builds the composite from the document's number, or 0 if that is still absent. Without
	 * that data it uses the device's last fiscal document number, or the document's own number
	 * when the device reports 0. The document is modified in place.
	 */
	@NotNull
	private String getCompositeNumber(BaseFiscalDocument fiscalDocument) {
		LastDocumentData lastDocumentData = getLastFiscalDocumentData();
		if (lastDocumentData != null) {
			if (fiscalDocument.getFiscalDocumentNumber() == null) {
				fiscalDocument.setFiscalDocumentNumber(lastDocumentData.getFiscalDocumentNumber());
			}
			if (fiscalDocument.getFiscalDocumentSign() == null) {
				fiscalDocument.setFiscalDocumentSign(lastDocumentData.getFiscalDocumentSign());
			}
			return getCompositeNum(ObjectUtils.defaultIfNull(fiscalDocument.getFiscalDocumentNumber(), 0L));
		} else {
			long lastNumber = getLastFiscalDocumentNumber();
			return getCompositeNum(lastNumber != 0 ? lastNumber : ObjectUtils.defaultIfNull(fiscalDocument.getFiscalDocumentNumber(), 0L));
		}
	}

	private void printCashOutTemplateAndProcessError(Money money, Long lastDBNum) throws FiscalPrinterException {
		try {
			printCashOutInner(money);
		} catch (FiscalPrinterException e) {
			log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
			if (isAllowToPrintOnFP(money.getShiftNum(), lastDBNum, getCountCashOut(), false)) {
				provider.printMoneyDocument(money, lastDBNum);
			}
		}
	}

	private void printCashOutInner(Money money) throws FiscalPrinterException {
		DocumentTemplate<Money> template = templateGenerator.getTemplate("cash-out");
		template.printDocument(money);
	}

	/**
	 * Printer errors from the template are logged and swallowed, so they do not fail the money
	 * operation.
	 */
	private void printDeclaration(Money money) {
		try {
			DocumentTemplate<Money> template = templateGenerator.getTemplate("declaration");
			template.printDocument(money);
		} catch (FiscalPrinterException e) {
			log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
		}
	}

	/**
	 * For a SimpleServiceDocument, each Text row longer than the plugin's width for its font is
	 * split into several rows. The rows are centred for a TemporaryBankSlipDocument and
	 * left-aligned otherwise. The document's row list is replaced in place before printing.
	 * Service document types not tested here print nothing.
	 */
	@Override
	public synchronized void printServiceDocument(ServiceDocument serviceDocument) throws FiscalPrinterException {
		log.info("printServiceDocument");
		try {
			checkAndRecoverBeforeOperation();
			if (serviceDocument instanceof SimpleServiceDocument) {
				List<Row> splittedRows = new ArrayList<>();
				for (Row row : ((SimpleServiceDocument) serviceDocument).getRows()) {
					if (row instanceof Text && StringUtils.length(row.getValue()) > provider.getMaxCharRow(((Text) row).getFont())) {
						Text text = (Text) row;
						Aligns aligns = serviceDocument instanceof TemporaryBankSlipDocument ? Aligns.CENTER : Aligns.LEFT;
						splittedRows.addAll(StringAlignFormatter.splitStringToRowList(text, provider.getMaxCharRow(text.getFont()), aligns));
					} else {
						splittedRows.add(row);
					}
				}
				((SimpleServiceDocument) serviceDocument).setRows(splittedRows);
				provider.printServiceDocument((SimpleServiceDocument) serviceDocument);
			} else if (serviceDocument instanceof EgaisDocument) {
				printEgaisDocument((EgaisDocument) serviceDocument);
			} else if (serviceDocument instanceof TemplatedServiceDocument) {
				templateGenerator.printBySimpleTemplate((TemplatedServiceDocument) serviceDocument);
			}
		} catch (Exception e) {
			processNegativeScript(e);
		}
	}

	/**
	 * Runs the readiness check again, even when printServiceDocument already did. Template errors
	 * are only logged, while readiness failures go through processNegativeScript.
	 */
	private void printEgaisDocument(EgaisDocument document) throws FiscalPrinterException {
		log.info("printEgaisDocument");
		try {
			checkAndRecoverBeforeOperation();
			prepareFiscalDocument(document);
			try {
				templateGenerator.getTemplate("egais-cheque").printDocument(document);
			} catch (FiscalPrinterException e) {
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
			}
		} catch (Exception e) {
			processNegativeScript(e);
		}
	}

	/**
	 * Template errors are logged and swallowed. Only readiness failures reach the caller, via
	 * processNegativeScript.
	 */
	@Override
	public void printBankReportDocument(BankReportDocument document) throws FiscalPrinterException {
		log.info("printBankDailyLogData");
		try {
			checkAndRecoverBeforeOperation();
			try {
				prepareFiscalDocument(document);
				templateGenerator.getTemplate("bank-report").printDocument(document);
			} catch (FiscalPrinterException e) {
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
			}
		} catch (Exception e) {
			processNegativeScript(e);
		}
	}

	/**
	 * Marks the report as an X report before printing. Readiness and printing failures go through
	 * processNegativeScript, which throws.
	 */
	@Override
	public synchronized String printXReport(Report report) throws FiscalPrinterException {
		log.info("printXReport");
		try {
			checkAndRecoverBeforeOperation();
			prepareFiscalDocument(report);
			report.setXReport(true);
			return printXReportInner(report);
		} catch (Exception e) {
			processNegativeScript(e);
		}
		return null;
	}

	private String printXReportInner(Report report) throws FiscalPrinterException {
		try {
			provider.printXReport(report);
		} catch (FiscalPrinterException fpe) {
			throwFiscalPrinterExceptionWithErrorType(fpe);
		}
		return getCompositeNum(getLastFiscalDocumentNumber());
	}

	/**
	 * Uses close=false for the readiness check, and printZReportInner clears the interrupted flag
	 * itself. The listener is notified only after the report is printed successfully.
	 */
	@Override
	public synchronized String printZReport(Report report, Long lastDBKpk, boolean printDocument) throws FiscalPrinterException {
		log.info("printZReport");
		String result = null;
		try {
			checkAndRecoverBeforeOperation(false);
			prepareFiscalDocument(report);
			report.setZReport(true);
			result = printZReportInner(report, lastDBKpk, printDocument);
			onCheckUnsentDocuments();
		} catch (Exception e) {
			processNegativeScript(e);
		}
		return result;
	}

	private String printZReportInner(Report report, Long lastDBKpk, boolean printDocument) throws FiscalPrinterException {
		setPrevOperationInterrupted(false);
		// The counter check uses the device's last fiscal document number. The returned composite
		// is read again after printing, so it reflects the new report.
		if (isAllowToPrintZReportOnFP(report.getShiftNum(), lastDBKpk, getLastFiscalDocumentNumber())) {
			try {
				provider.printZReport(report, printDocument);
			} catch (FiscalPrinterException fpe) {
				throwFiscalPrinterExceptionWithErrorType(fpe);
			}
		}
		return getCompositeNum(getLastFiscalDocumentNumber());
	}

	@Override
	public synchronized boolean isMoneyDrawerOpen() throws FiscalPrinterException {
		try {
			checkModuleNotStarted();
			return provider.isMoneyDrawerOpen();
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Printer errors, including the not-started error from checkModuleNotStarted, are only logged,
	 * so callers see no exception in that case. Other exceptions are rewrapped.
	 */
	@Override
	public synchronized void openMoneyDrawer() throws FiscalPrinterException {
		try {
			checkModuleNotStarted();
			provider.openMoneyDrawer();
		} catch (FiscalPrinterException e) {
			log.warn("Open money drawer exception. Exception is «{}»", e.getMessage());
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Goes through the full readiness and recovery check, unlike the overload taking a shift
	 * number, which only requires STARTED.
	 */
	@Override
	public synchronized ShiftCounters getShiftCounters() throws FiscalPrinterException {
		log.info("getShiftCounters");
		try {
			checkAndRecoverBeforeOperation();
			return provider.getShiftCounters();
		} catch (Exception e) {
			processNegativeScript(e);
			return new ShiftCounters();
		}
	}

	@Override
	public LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException {
		try {
			checkModuleNotStarted();
			return provider.getLiteShiftCounters();
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException {
		log.info("getShiftCounters");
		try {
			checkModuleNotStarted();
			return provider.getShiftCounters(shiftNumber);
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public LocalDateTime getLastFiscalOperationDate() {
		return provider.getLastFiscalOperationDate();
	}

	public FiscalPrinterPlugin getProvider() {
		return provider;
	}

	/**
	 * A provider set before start() makes innerStart skip plugin loading.
	 */
	public void setProvider(FiscalPrinterPlugin provider) {
		this.provider = provider;
	}

	/**
	 * Notifies the new listener at once, so it receives the current unsent-documents state without
	 * waiting for the next document.
	 */
	public void setFiscalPrinterListener(FiscalPrinterListener listener) {
		this.listener = listener;
		onCheckUnsentDocuments();
	}

	private boolean isPrevOperationInterrupted() {
		return isPrevOperationInterrupted;
	}

	private void setPrevOperationInterrupted(boolean value) {
		isPrevOperationInterrupted = value;
	}

	@Override
	public int getMaxCharRow() {
		int providerValue = Optional.ofNullable(provider).map(FiscalPrinterPlugin::getMaxCharRow).orElse(0);
		return providerValue > 0 ? providerValue : MAX_CHAR_ROW;
	}

	@Override
	public int getMaxCharRow(Font font) {
		int providerValue = Optional.ofNullable(provider).map(p -> p.getMaxCharRow(font)).orElse(0);
		return providerValue > 0 ? providerValue : MAX_CHAR_ROW;
	}

	@Override
	public Font getSlipFont() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getSlipFont).orElse(Font.DEFAULT);
	}

	/**
	 * Copies shop requisites from settings into the document. Callers run it after
	 * checkAndRecoverBeforeOperation, whose INN comparison may have just copied the device INN
	 * into settings, so the document carries the device's INN.
	 */
	private void prepareFiscalDocument(FiscalDocument fiscalDocument) {
		fiscalDocument.setShopName(settings.getShopName());
		fiscalDocument.setShopOrganization(getShopOrganization());
		fiscalDocument.setShopAddress(getShopAddress());
		fiscalDocument.setShopKpp(settings.getShopKPP());
		fiscalDocument.setShopINN(settings.getShopINN());
		fiscalDocument.setCashNumber(settings.getCashNumber());
	}

	/**
	 * Builds a new FISCAL_ERROR exception for the caller to throw, without throwing or logging it.
	 * A FiscalPrinterException keeps its message (or the COMMON_ERROR text if it has none) but
	 * loses its error type. Any other exception is reported with the UNKNOWN_ERROR text, and its
	 * own message is dropped.
	 */
	private FiscalPrinterException logWarnAndThrowFiscalPrinterException(Exception e) {
		return new FiscalPrinterException(getHeader(e instanceof FiscalPrinterException ? e : new Exception(getString("UNKNOWN_ERROR"))),
				CashErrorType.FISCAL_ERROR);
	}

	/**
	 * Throws when the module is not started: the stored start failure if there is one, otherwise
	 * ERROR_MODULE_IS_NOT_STARTED.
	 */
	private void checkModuleNotStarted() throws FiscalPrinterException {
		if (!state.isStarted()) {
			if (exceptionOnStart != null) {
				throw exceptionOnStart;
			} else {
				throw new FiscalPrinterException(getString("ERROR_MODULE_IS_NOT_STARTED"), CashErrorType.FISCAL_ERROR);
			}
		}
	}

	private void checkModuleAlreadyStarted() throws FiscalPrinterException {
		if (state.isStarted()) {
			throw new FiscalPrinterException(getString("ERROR_MODULE_IS_ALREADY_STARTED"), CashErrorType.FISCAL_ERROR);
		}
	}

	/**
	 * When the previous operation was interrupted, asks the plugin to recover through
	 * postProcessNegativeScript. With close=false the flag stays set, and the check, money and Z
	 * report paths clear it after their own checks.
	 */
	private void recoverIfNecessary(boolean close) throws FiscalPrinterException {
		if (isPrevOperationInterrupted()) {
			postProcessNegativeScript();
			if (close) {
				setPrevOperationInterrupted(false);
			}
		}
	}

	private void postProcessNegativeScript() throws FiscalPrinterException {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::postProcessNegativeScript);
	}

	@Override
	public synchronized ShiftStatusData getStatusData() throws FiscalPrinterException {
		ShiftStatusData result = new ShiftStatusData();
		result.setRegNum(provider.getInfo().getRegNum());
		result.setShiftNum(getShiftNumber());
		result.setShiftOpen(isShiftOpen());
		long lastKpk = getLastFiscalDocumentNumber();
		result.setLastKpk(lastKpk != 0 ? lastKpk : null);
		result.setCountCashIn(getCountCashIn());
		result.setCountCashOut(getCountCashOut());
		result.setCountAnnul(getCountAnnul());
		result.setSPND(getSPND());
		result.setCashAmount(getCashAmount());
		log.debug("ShiftStatusData: {}", result);
		return result;
	}

	/**
	 * Returns the cache without touching the device. The cache is refreshed after start, after
	 * each check and after each money document.
	 */
	@Override
	@Nullable
	public synchronized Long getCurrentCash() {
		return currentCash;
	}

	/**
	 * A printer error sets the cache to null instead of propagating.
	 */
	private void setCurrentCash() {
		try {
			currentCash = provider.getCashAmount();
		} catch (FiscalPrinterException e) {
			currentCash = null;
		}
	}

	/**
	 * Throwing counterpart of setCurrentCash, used by the refund check and by getStatusData.
	 */
	private long getCashAmount() throws FiscalPrinterException {
		log.info("getCashAmount");
		try {
			checkModuleNotStarted();
			long result = provider.getCashAmount();
			log.info("CashAmount = {}", result);
			return result;
		} catch (Exception e) {
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	public String getErrorState() {
		return errorState;
	}

	public void setErrorState(String errorState) {
		this.errorState = errorState;
	}

	private void checkAndRecoverBeforeOperation() throws FiscalPrinterException {
		checkAndRecoverBeforeOperation(true);
	}

	/**
	 * Checks the started state first, then recovers an interrupted operation, then syncs the INN.
	 * The INN sync runs last, just before callers copy requisites. The no-argument form passes
	 * close=true and clears the interrupted flag at once.
	 */
	private void checkAndRecoverBeforeOperation(boolean close) throws FiscalPrinterException {
		checkModuleNotStarted();
		recoverIfNecessary(close);
		compareInnNotFatal();
	}

	/**
	 * Same checks as checkAndRecoverBeforeOperation(false), but every failure is routed through
	 * processNegativeScript.
	 */
	private void prepareToOperation() throws FiscalPrinterException {
		try {
			checkAndRecoverBeforeOperation(false);
		} catch (Exception e) {
			processNegativeScript(e);
		}
	}

	@Override
	public void setDateOnOpenShift(LocalDateTime date) throws FiscalPrinterException {
		Optional.ofNullable(provider).ifPresent(p -> p.setDateOnOpenShift(date));
	}

	@Override
	public void technologicalReset() throws FiscalPrinterException {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::technologicalReset);
	}

	@Override
	public String getArchiveDocument(long documentNumber) throws FiscalPrinterException {
		return Optional.ofNullable(provider).map(p -> p.getArchiveDocument(documentNumber)).orElse(null);
	}

	@Override
	public List<String> getNetworkSettings() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getNetworkSettings).orElse(null);
	}

	@Override
	public void setNetworkSettings(List<String> networkSettings) throws FiscalPrinterException {
		Optional.ofNullable(provider).ifPresent(p -> p.setNetworkSettings(networkSettings));
	}

	@Override
	public LocalDate getFirstUnsentDocumentDate() throws FiscalPrinterException {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getFirstUnsentDocumentDate).orElse(null);
	}

	@Override
	public OISMStatus getOISMStatus() throws FiscalPrinterException {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getOISMStatus).orElse(new OISMStatus());
	}

	@Override
	public FiscalPrinterException getExceptionOnStart() {
		return exceptionOnStart;
	}

	/**
	 * True only after a start without a FiscalPrinterException. A COM proxy error still counts as
	 * connected.
	 */
	@Override
	public boolean isConnected() {
		return state.isStarted() && exceptionOnStart == null;
	}

	@Override
	public boolean hasEthernet() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::hasEthernet).orElse(false);
	}

	/**
	 * Does not return null: NOT_CONNECTED is returned for a missing plugin or missing plugin info.
	 */
	@Override
	@NotNull
	public FiscalPrinterInfo getInfo() {
		if (provider != null) {
			FiscalPrinterInfo fiscalPrinterInfo = provider.getInfo();
			if (fiscalPrinterInfo != null) {
				return fiscalPrinterInfo;
			}
		}
		return FiscalPrinterInfo.NOT_CONNECTED;
	}

	@Override
	public void resetOFDDestination() {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::resetOFDDestination);
	}

	@Override
	public boolean isFnAlmostFull() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::isFnAlmostFull).orElse(false);
	}

	public void setRegNumber(String regNumber) {
		this.regNumber = regNumber;
	}

	@Override
	public boolean lastDocumentHasOfdConfirmation() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::lastDocumentHasOfdConfirmation).orElse(false);
	}

	@Override
	public Path exportCRPT(long start, long finish, Consumer<String> listener, Consumer<Double> progress) {
		return Optional.ofNullable(provider).map(fp -> fp.exportCRPT(start, finish, listener, progress)).orElse(null);
	}

	@Override
	public Map<Long, byte[]> exportCRPT2(Consumer<String> listener, Consumer<Double> progress) {
		return Optional.ofNullable(provider).map(fp -> fp.exportCRPT2(listener, progress)).orElse(null);
	}

	@Override
	public NotificationsStatus getNotificationsStatus() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getNotificationsStatus).orElse(new NotificationsStatus());
	}

	/**
	 * Validates the CRC of every notification, builds a 375-byte header, writes the header and
	 * notifications to the exchange catalog, and then asks the plugin to mark the notifications as
	 * read. Null or empty input returns null without writing. Any failure restores an earlier file
	 * of the same name from its .bkp copy and surfaces as a FiscalPrinterException.
	 */
	@Override
	public Path saveCrpt2ToFile(Map<Long, byte[]> docData, Consumer<String> spinnerListener) {
		Path tmpFile = null;
		Path result = null;
		try {
			if (docData == null || docData.isEmpty()) {
				return null;
			}
			// Validation covers all entries before anything is written, so one bad CRC aborts the
			// whole export.
			docData.forEach(this::validateNotification);
			// The smallest and largest keys give the file name and the header range, so keys 7, 3
			// and 9 produce Arc_<FN number>_3_9.crpt2.
			long first = docData.keySet().stream().min(Comparator.naturalOrder()).orElse(0L);
			long last = docData.keySet().stream().max(Comparator.naturalOrder()).orElse(0L);
			FiscalPrinterInfo info = getInfo();
			String fnNumber = info.getFnNumber();
			String regNum = info.getRegNum();
			String fileName = format("Arc_%s_%d_%d.crpt2", fnNumber, first, last);
			ProductInfo productInfo = StartProductInfo.getInstance();
			String software = format("%s%s (версия: %s)%s", productInfo.isEmbedded() ? "Примеркасс " : "", StringUtils.capitalize(productInfo.getProduct()),
					productInfo.getVersion(), productInfo.isEmbedded() ? " Модель: " + DeviceInfo.getInfo().getModelName() : "");
			Charset cp1251 = Charset.forName("cp1251");
			// The header holds the file name padded to 66 bytes, the software text padded to 256
			// and the registration number padded to 20. Then come the unpadded FN number, one FFD
			// id byte, first, last and the entry count as little-endian ints, and a 4-byte CRC32.
			// That totals 359 bytes plus the FN number, so the buffer fills exactly with a 16-byte
			// FN number. rightPad never shortens longer text.
			int headerSize = 375;
			ByteBuffer header = ByteBuffer.allocate(headerSize);
			header.put(StringUtils.rightPad(fileName, 66, ' ').getBytes(cp1251));
			header.put(StringUtils.rightPad(software, 256, ' ').getBytes(cp1251));
			header.put(StringUtils.rightPad(regNum, 20, ' ').getBytes(cp1251));
			header.put(fnNumber.getBytes(cp1251));
			header.put((byte) info.getFfdVersion().getId());
			// first and last are cast to int, so values above Integer.MAX_VALUE wrap.
			header.put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) first).array());
			header.put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) last).array());
			header.put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(docData.size()).array());
			// CRC32 считается по заголовку без последних 4 байт и всем уведомлениям
			try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
				// The notifications are written again for the file body by the same helper, so the
				// CRC matches the body as long as the map iterates in the same order both times.
				stream.write(header.array(), 0, headerSize - 4);
				addNotificationsWithPrefix(docData, stream);
				header.put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
					.putInt(Long.valueOf(BytesUtils.calculateCRC32(stream.toByteArray())).intValue()).array());
			}
			spinnerListener.accept(format("Запись файла %s", fileName));
			result = StartConstants.EXCHANGE_CATALOG.resolve(fileName);
			// An existing file is first copied to .bkp. A failed copy is only logged, and the
			// export continues without a usable backup.
			if (Files.exists(result)) {
				try {
					tmpFile = result.getParent().resolve(result.getFileName() + ".bkp");
					Files.copy(result, tmpFile, StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception copyError) {
					log.warn("Can't backup {} to {}", result, tmpFile, copyError);
				}
			}
			try (ByteArrayOutputStream fileStream = new ByteArrayOutputStream()) {
				fileStream.write(header.array());
				addNotificationsWithPrefix(docData, fileStream);
				FileUtils.writeByteArrayToFile(result.toFile(), fileStream.toByteArray());
			}
			// The device confirmation happens only after the file is written. If it fails, the
			// catch below restores the earlier file over the new one.
			Optional.ofNullable(provider).ifPresent(fp -> fp.confirmNotificationsRead(docData, spinnerListener));
			return result;
		} catch (Exception e) {
			log.error("Error export data to CRPT2", e);
			if (tmpFile != null) {
				try {
					Files.move(tmpFile, result, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ex) {
					log.warn("Can't restore {} to {}", tmpFile, result, e);
				}
			}
			// Non-printer exceptions become a FiscalPrinterException that carries only their
			// message.
			throw e instanceof FiscalPrinterException ? (FiscalPrinterException) e : new FiscalPrinterException(e.getMessage());
		} finally {
			try {
				// After a successful restore the backup has been moved away, so deleteIfExists
				// does nothing.
				if (tmpFile != null) {
					Files.deleteIfExists(tmpFile);
				}
			} catch (Exception e) {
				log.warn("Can't delere backup file {}", tmpFile, e);
			}
		}
	}

	/**
	 * Writes each notification as the little-endian short 201, a little-endian short length, then
	 * the bytes, in the map's value iteration order. Lengths above 32767 do not fit in the short
	 * and wrap to negative values.
	 */
	private void addNotificationsWithPrefix(Map<Long, byte[]> docData, ByteArrayOutputStream stream) throws IOException {
		for (byte[] bytes : docData.values()) {
			byte[] writeBytes = ByteBuffer.allocate(bytes.length + 4).order(ByteOrder.LITTLE_ENDIAN)
				.putShort(Integer.valueOf(201).shortValue())
				.putShort(Integer.valueOf(bytes.length).shortValue())
				.put(bytes).array();
			stream.write(writeBytes);
		}
	}

	/**
	 * Проверяем документ на корректность, завершаем исключением, если проверка CRC не удалась
	 */
	private void validateNotification(long number, byte[] bytes) {
		// Bytes 2 and 3 hold the stored CRC16, little-endian and unsigned. The CRC is computed
		// over bytes 0–1 followed by bytes 4 to the end, so a 10-byte notification gives an 8-byte
		// input. Input shorter than 4 bytes makes the buffer reads fail.
		long crc16Existent = Short.toUnsignedInt(ByteBuffer.wrap(bytes, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
		int length = bytes.length;
		byte[] bytesForCRC = ByteBuffer.allocate(length - 2).put(bytes, 0, 2).put(bytes, 4, length - 4).array();
		long crc16Calculated = BytesUtils.calculateCRC16(bytesForCRC);
		if (crc16Existent != crc16Calculated) {
			throw new FiscalPrinterException(format("В уведомлении №%d неверная контрольная сумма", number));
		}
	}

	@Override
	public long getLastRegistrationFD() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getLastRegistrationFD).orElse(1L);
	}

	@Override
	public boolean isOptionInfoActivated(LicenseOptionInfo optionInfo) {
		return Optional.ofNullable(provider).map(p -> p.isLicenseOptionActivated(optionInfo)).orElse(false);
	}

	@Override
	public void setViewCash(boolean value) {
		Optional.ofNullable(provider).ifPresent(p -> p.setViewCash(value));
	}

	@Override
	public boolean isShowTotals() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::isShowTotals).orElse(true);
	}

	@Override
	public boolean allowPrintGraphics() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::allowPrintGraphics).orElse(false);
	}

	@Override
	public boolean allowRequestFnDocument() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::allowRequestFnDocument).orElse(false);
	}

	@Override
	public FnDocument getFnDocumentByFd(long fdNumber) {
		return Optional.ofNullable(provider).map(plugin -> plugin.getFnDocumentByFd(fdNumber)).orElse(null);
	}

	@Override
	public boolean setWiFiSettings(String network, String password) {
		return Optional.ofNullable(provider).map(plugin -> plugin.setWiFiSettings(network, password)).orElse(false);
	}

	@Override
	public WiFiStatus getWiFiStatus() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getWiFiStatus).orElse(null);
	}

	@Override
	public void updateFirmware(FirmwareUpdateType firmwareType, String url, String md5) {
		Optional.ofNullable(provider).ifPresent(plugin -> plugin.updateFirmware(firmwareType, url, md5));
	}

	@Override
	public BufferedImage putLogo(byte[] image) {
		return Optional.ofNullable(provider).map(plugin -> plugin.putLogo(image)).orElse(null);
	}

	@Override
	public BufferedImage putLogo(Path imagePath) {
		return Optional.ofNullable(provider).map(plugin -> plugin.putLogo(imagePath)).orElse(null);
	}

	@Override
	public void removeLogo() {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::removeLogo);
	}

	@Override
	public boolean allowLogo() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::allowLogo).orElse(false);
	}

	@Override
	public int getLogoWidth() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getLogoWidth).orElse(0);
	}

	@Override
	public int getLogoHeight() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getLogoHeight).orElse(0);
	}

	@Override
	public String validateMarkCode(String markCode, int tag_2003, long quantity, int partialContent,
			ValidateInOISMMode validateInOISMMode, int measureTag) {
		return Optional.ofNullable(provider).map(plugin ->
				plugin.validateMarkCode(markCode, tag_2003, quantity, partialContent, validateInOISMMode, measureTag)).orElse(null);
	}

	@Override
	public int acceptMarkCode() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::acceptMarkCode).orElse(-1);
	}

	@Override
	public void clearMarkCodes() {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::clearMarkCodes);
	}

	@Override
	public void setOismHost(String hostAddress) {
		Optional.ofNullable(provider).ifPresent(p -> p.setOismHost(hostAddress));
	}

	@Override
	public String getOismHost() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getOismHost).orElse(null);
	}

	@Override
	public void setOismPort(int port) {
		Optional.ofNullable(provider).ifPresent(p -> p.setOismPort(port));
	}

	@Override
	public Integer getOismPort() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getOismPort).orElse(null);
	}

	@Override
	public void setOkpHost(String hostAddress) {
		Optional.ofNullable(provider).ifPresent(p -> p.setOkpHost(hostAddress));
	}

	@Override
	public String getOkpHost() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getOkpHost).orElse(null);
	}

	@Override
	public void setOkpPort(int port) {
		Optional.ofNullable(provider).ifPresent(p -> p.setOkpPort(port));
	}

	@Override
	public Integer getOkpPort() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getOkpPort).orElse(null);
	}

	@Override
	public Integer getBatteryVoltage() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getBatteryVoltage).orElse(null);
	}

	@Override
	public Integer getMinimumBatteryVoltage() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getMinimumBatteryVoltage).orElse(null);
	}

	@Override
	public String getFnsUrl() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::getFnsUrl).orElse("www.nalog.gov.ru");
	}

	@Override
	public boolean isPrintKMResult() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::isPrintKMResult).orElse(true);
	}

	@Override
	public void setPrintKMResult(boolean value) {
		Optional.ofNullable(provider).ifPresent(p -> p.setPrintKMResult(value));
	}

	public void setUseNarrowPaper(boolean useNarrowPaper) {
		Optional.ofNullable(provider).ifPresent(p -> p.setUseNarrowPaper(useNarrowPaper));
	}

	public boolean isUseNarrowPaper() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::isUseNarrowPaper).orElse(false);
	}

	@Override
	public boolean canUseExtraCompactCheckDesignWithNarrowPaper() {
		return Optional.ofNullable(provider)
				.map(FiscalPrinterPlugin::isExtraCompactDesignWithNarrowPaperSupported).orElse(false);
	}

	/**
	 * True when a plugin exists and start either succeeded or ended with a FiscalPrinterException,
	 * so a start that was attempted but failed still counts as available.
	 */
	@Override
	public boolean isAvailable() {
		return provider != null && (isConnected() || getExceptionOnStart() != null);
	}

	@Override
	public boolean isShiftOver() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::isShiftOver).orElse(false);
	}

	@Override
	public boolean isESMCompatible() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::isESMCompatible).orElse(false);
	}

	/**
	 * Переводит плагин ККТ в режим прошивки
	 */
	@Override
	public void switchToFirmwareState() {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::switchToFirmwareState);
	}

	@Override
	public void forceStop() {
		Optional.ofNullable(provider).ifPresent(FiscalPrinterPlugin::forceStop);
	}

	@Override
	public boolean isTax20Activate() {
		return Optional.ofNullable(provider).map(FiscalPrinterPlugin::isTax20Activate).orElse(false);
	}
}
