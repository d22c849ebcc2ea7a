/*
 * Wraps a pluggable FiscalPrinterPlugin behind the FiscalPrinter interface. start() picks a
 * plugin, probing Windows devices through WMIC when none is configured, then starts it. It copies
 * INN, cash number, date and registration number between device and settings, and records either
 * STARTED state or the start failure. Most print methods follow one path:
 * checkAndRecoverBeforeOperation, prepareFiscalDocument stamping shop requisites, a named template
 * from TemplateGenerator, sometimes the plugin's own print form as fallback, then a
 * "number;number" result. Before fiscal printing, the registration number, shift number and last
 * document numbers are compared with the device so that a document already registered is not
 * printed twice. A failure marks the operation interrupted, and the next operation first asks the
 * plugin to post-process.
 */
package ru.vallera.pos.fiscalprinter;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.HardwareModuleState;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.check.DepartReport;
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
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.ComProxyException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterConfigException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterRegistrationException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterTemplateException;
import ru.vallera.pos.fiscalprinter.templates.DocumentTemplate;
import ru.vallera.pos.fiscalprinter.templates.TemplateGenerator;
import ru.vallera.pos.fiscalprinter.utils.StringAlignFormatter;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.start.services.time.TimeService;
import ru.cynelin.utils.DebugUtils;

import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBetween;
import static ru.vallera.pos.CashErrorType.FATAL_ERROR;
import static ru.vallera.pos.CashErrorType.FISCAL_ERROR;
import static ru.vallera.pos.CashErrorType.NOT_CRITICAL_ERROR;
import static ru.vallera.pos.CashErrorType.NOT_CRITICAL_ERROR_WITHOUT_REPEAT;
import static ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType.BEFORE_FISCALIZE;
import static ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType.NOT_ENOUGH_MONEY;
import static ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType.UNKNOWN;
import static ru.vallera.pos.registration.RegistrationErrorCode.ADDR_EMPTY;
import static ru.vallera.pos.registration.RegistrationErrorCode.CFG_ERROR;
import static ru.vallera.pos.registration.RegistrationErrorCode.FN_ALREADY_REGISTERED;
import static ru.vallera.pos.registration.RegistrationErrorCode.FN_CLOSED;
import static ru.vallera.pos.registration.RegistrationErrorCode.FN_NOT_REGISTERED;
import static ru.vallera.pos.registration.RegistrationErrorCode.FS_ERROR;
import static ru.vallera.pos.registration.RegistrationErrorCode.HAS_UNSENT_DOCUMENTS;
import static ru.vallera.pos.registration.RegistrationErrorCode.INVALID_KKT_REG_NUM;
import static ru.vallera.pos.registration.RegistrationErrorCode.KKT_INN_EMPTY;
import static ru.vallera.pos.registration.RegistrationErrorCode.KKT_IS_ALREADY_FISCAL;
import static ru.vallera.pos.registration.RegistrationErrorCode.KKT_NOT_FISCAL;
import static ru.vallera.pos.registration.RegistrationErrorCode.REAL_ADDR_EMPTY;
import static ru.vallera.pos.registration.RegistrationType.CHANGE_PARAMETERS;
import static ru.vallera.pos.registration.RegistrationType.CHANGE_PARAMETERS_AND_FN;
import static ru.vallera.pos.registration.RegistrationType.CLOSE_FN;
import static ru.vallera.pos.registration.RegistrationType.REGISTRATION;
import static ru.vallera.pos.serial.StartModuleConfig.getPluginKeyValue;
import static ru.vallera.utils.KktRegNumberUtils.isRegNumberValid;
import static ru.vallera.viki.lang.V.L;
import static ru.cynelin.start.services.mission_control.Constants.FISCAL_PRINTER;

public class FiscalPrinterImpl implements FiscalPrinter
{
	private static final Logger log = LoggerFactory.getLogger(FiscalPrinterImpl.class);

	/**
	 * Used when the module config has no detectTimeout key or its value is not a number; a
	 * configured value below MIN_DEFAULT_DETECT_TIMEOUT is raised to that floor instead.
	 */
	private static final long DEFAULT_DETECT_TIMEOUT = 30000L;
	private static final long MIN_DEFAULT_DETECT_TIMEOUT = 10000L;
	/**
	 * Log prefix used wherever a template print fails and the code either falls back to the plugin
	 * or only logs the failure.
	 */
	private static final String PRINT_BY_TEMPLATES_INTERRUPTED = "Print by templates interrupted:";
	/**
	 * Also the fallback for getMaxCharRow when the plugin reports zero or less.
	 */
	private static final int MAX_CHAR_ROW = 40; //максимальная длина строки на чековой ленте
	/**
	 * Provider used when the configured plugin reports it is not configured and cannot start;
	 * NONFISCALMODE_EMULATOR is forced in test mode.
	 */
	private static final String NONFISCALMODE_WITHOUT_PRINTER = "nonfiscalmode_withoutprinter";
	private static final String NONFISCALMODE_EMULATOR = "nonfiscalmode_emulator";
	private static final String VIKI_PRINT_PROVIDER = Constants.VIKI_PRINT;
	public static final String ATOL_PROVIDER = "atol";
	public static final String SHTRIH_PROVIDER = "shtrih";
	public static final String MERCURY_PROVIDER = "mercury";
	/**
	 * WMIC queries that list devices whose DeviceID matches a fixed id and whose Name contains a
	 * COM port; findPlugin only checks the output for a line containing "(COM".
	 */
	public static final String DETECT_ATOL_PORT = "wmic Path CIM_LogicalDevice where \"DeviceID like '%VID_2912%' and Name like '%(COM%)%'\" get Name /value";
	public static final String DETECT_SHTRIH_PORT = "wmic Path CIM_LogicalDevice where \"DeviceID like '%VID_1FC9%' and not DeviceID like '%PID_80A3%' and Name like '%(COM%)%'\" get Name /value";
	/**
	 * Lists the IP addresses of network adapters whose caption contains "Remote NDIS"; detectRNDIS
	 * parses its "IPAddress=" lines.
	 */
	private static final String DETECT_SHTRIH_RNDIS_HOST = "WMIC nicconfig WHERE \"Caption like '%Remote NDIS%'\" GET IPAddress /FORMAT:value";
	public static final String DETECT_MERCURY_PORT = "wmic Path CIM_LogicalDevice where \"DeviceID like '%VID_FFFF%' and Name like '%(COM%)%'\" get Name /value";

	private final TimeService timeService;
	private final CommandLine commandLine;
	private final TestSettings testSettings;
	/**
	 * Gets the plugin in start(); every template named in the print methods is resolved and
	 * rendered through it.
	 */
	private final TemplateGenerator templateGenerator = new TemplateGenerator();
	/**
	 * Shared settings object that compareInn, validateRegistrationSettings and the document
	 * preparation read from and also write back to.
	 */
	private final CashSettings settings = SettingsManager.getSettings(CashSettings.class);
	/**
	 * Becomes STARTED only near the end of a successful start() and returns to LOADED in stop();
	 * checkModuleNotStarted gates most device reads on it.
	 */
	private volatile HardwareModuleState state = HardwareModuleState.LOADED;
	/**
	 * Holds the message of a start failure or of a ComProxyException from the OFD check; callers
	 * may also overwrite it through setErrorState.
	 */
	private volatile String errorState;
	/**
	 * Null until start() or setProvider(); the Optional-based delegates tolerate null, while
	 * methods that call it directly expect start() to have set it.
	 */
	private FiscalPrinterPlugin provider;
	/**
	 * Kept so that later calls through checkModuleNotStarted report the start failure's message; a
	 * non-null value also makes isConnected return false.
	 */
	private FiscalPrinterException exceptionOnStart;
	/**
	 * Captured in start() and again after fnRegistration; verifyAllowToPrintOnThisDevice refuses
	 * to print when the device reports a different registration number.
	 */
	private String regNumber;
	/**
	 * Cache of the drawer cash amount, refreshed at start and after check and money printing; null
	 * when the last read failed.
	 */
	@Nullable
	private Long currentCash;
	/**
	 * Set to true by processNegativeScript after a failed operation; recoverIfNecessary reads it
	 * to decide whether the plugin must post-process first.
	 */
	private boolean isPrevOperationInterrupted;
	/**
	 * Created in start() before configDate uses it; while it is null,
	 * isFiscalPrinterDateAllowToWork returns false.
	 */
	private FPDeviceConfigurator deviceConfigurator;
	private FiscalPrinterListener listener;
	/**
	 * True when the OFD check at start threw ComProxyException; the module still counts as started
	 * in that case.
	 */
	private boolean comProxyError;
	/**
	 * Lazily filled cache for getDetectTimeout; null means the config has not been read yet.
	 */
	private Long detectTimeout;

	public FiscalPrinterImpl(TimeService timeService)
	{
		// Takes the CommandLine service from VikiBundleManager and delegates to the private
		// constructor, which also loads TestSettings.
		this(timeService, VikiBundleManager.getBean(CommandLine.class));
	}

	private FiscalPrinterImpl(TimeService timeService, CommandLine commandLine)
	{
		this.timeService = timeService;
		this.commandLine = commandLine;
		this.testSettings = SettingsManager.getSettings(TestSettings.class);
	}

	/**
	 * Reads detectTimeout from the module config once and caches it, so the WMIC probes and the
	 * plugin start share one value.
	 */
	private long getDetectTimeout()
	{
		if (detectTimeout == null)
		{
			final String keyName = "detectTimeout";
			final String keyValue = StartModuleConfig.getModuleKeyValue(FISCAL_PRINTER, keyName);

			try
			{
				// Examples: a missing key gives 30000; "5000" is below the floor and becomes
				// 10000; "45000" is kept; "abc" throws NumberFormatException and falls back to
				// 30000.
				long value = keyValue != null ? Long.parseLong(keyValue) : DEFAULT_DETECT_TIMEOUT;
				if (value < MIN_DEFAULT_DETECT_TIMEOUT)
				{
					log.warn("Property '{}' in {} is too small '{}'. detectTimeout will be {}", keyName, Constants.PATH_CONFIG_MODULES.resolve(FISCAL_PRINTER + Constants.CONFIG_SUFFIX), keyValue, MIN_DEFAULT_DETECT_TIMEOUT);
					detectTimeout = MIN_DEFAULT_DETECT_TIMEOUT;
				}
				else
				{
					detectTimeout = value;
				}
			}
			catch (NumberFormatException e)
			{
				log.warn("Error while get detect timeout: Property '{}' in {} is not a numeric '{}'. detectTimeout will be {}", keyName, Constants.PATH_CONFIG_MODULES.resolve(FISCAL_PRINTER + Constants.CONFIG_SUFFIX), keyValue, DEFAULT_DETECT_TIMEOUT);
				detectTimeout = DEFAULT_DETECT_TIMEOUT;
			}
			catch (Exception e)
			{
				log.warn("Error while get detect timeout: {}", e.getMessage());
				detectTimeout = DEFAULT_DETECT_TIMEOUT;
			}
		}
		return detectTimeout;
	}

	@Override
	public void start()
	{
		// Detection may switch and persist the current provider in the module config before the
		// plugin is loaded from it.
		PluginsLoader<FiscalPrinterPlugin> pluginsLoader = detectNonVikiPrint();
		// A provider injected earlier through setProvider is kept, and the detected provider is
		// then not loaded.
		if (provider == null)
			provider = pluginsLoader.loadPlugin(pluginsLoader.getCurrentProvider());
		try
		{
			// Thrown inside the try, so a second start() call is recorded as exceptionOnStart
			// instead of escaping.
			checkModuleAlreadyStarted();
			if (provider == null)
			{
				throw new FiscalPrinterConfigException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_NOT_CONNECTED"),FATAL_ERROR);
			}
			// When the configured plugin declines to start, the no-printer plugin is loaded and
			// started instead, so the rest of start() still has a provider.
			if (!provider.startIfConfigured(getDetectTimeout()))
			{
				provider = pluginsLoader.loadPlugin(NONFISCALMODE_WITHOUT_PRINTER);
				provider.start();
			}
			// Must exist before configDate() runs, because configDate calls into the configurator.
			deviceConfigurator = new FPDeviceConfigurator(this, timeService);
			// These steps run in order against the started plugin: tax mode, then INN, then cash
			// number, then date. Any FiscalPrinterException among them leaves state as LOADED.
			validateRegistrationSettings();
			compareInn();
			configCashNumber();
			configDate();
			// Stores the device's registration number for later comparison in
			// verifyAllowToPrintOnThisDevice.
			setRegNumber(provider.getInfo().getRegNum());
			templateGenerator.setPlugin(provider);
			setCurrentCash();
			// State is set before the OFD check, so a ComProxyException there leaves the module
			// started, with only comProxyError and errorState set.
			state = HardwareModuleState.STARTED;
			try
			{
				provider.checkOFD();
			}
			catch (ComProxyException e)
			{
				comProxyError = true;
				errorState = getHeader(e);
				log.warn("Fiscal printer exception on start", e);
			}
		}
		catch (FiscalPrinterException e)
		{
			exceptionOnStart = e;
			errorState = getHeader(e);
			log.warn("Fiscal printer exception on start", e);
		}
		catch (Throwable e)
		{
			log.warn("Exception on start", e);
			throw new IllegalStateException(e);
		}
		BundleManager.add(FiscalPrinter.class, this);
	}

	/**
	 * Decides which plugin provider the loader points to, trying device detection only when
	 * nothing usable is configured; it returns the same loader, possibly with a new current
	 * provider.
	 */
	private PluginsLoader<FiscalPrinterPlugin> detectNonVikiPrint()
	{
		String currentPort = null;
		String currentHost = null;
		PluginsLoader<FiscalPrinterPlugin> pluginsLoader = new PluginsLoader<>(FISCAL_PRINTER);
		// In test mode the emulator is always used, and no configuration or detection is
		// consulted.
		if (testSettings.isTestMode())
		{
			pluginsLoader.setCurrentProvider(NONFISCALMODE_EMULATOR);
			return pluginsLoader;
		}

		String currentProvider = pluginsLoader.getCurrentProvider();
		if (currentProvider != null)
		{
			currentPort = StartModuleConfig.getProviderPort(FISCAL_PRINTER, currentProvider);
			currentHost = getPluginKeyValue(FISCAL_PRINTER, currentProvider, "hostRNDIS");
		}
		try
		{
			// Outside develop mode detection only runs on Windows, since the probes are WMIC
			// commands.
			if (!DebugUtils.isDevelopMode() && !DeviceInfo.getInfo().isWindows())
			{
				return pluginsLoader;
			}
			// A configured port or network host, or one of the two non-fiscal providers, means the
			// configuration is kept as it is.
			if (currentPort != null || currentHost != null || StringUtils.equals(currentProvider, NONFISCALMODE_EMULATOR) || StringUtils.equals(currentProvider, NONFISCALMODE_WITHOUT_PRINTER))
			{
				return pluginsLoader;
			}
			// Probe order: the first COM query, then the second COM query, then the RNDIS adapter,
			// then the third COM query; the first hit wins and is persisted.
			PluginsLoader<FiscalPrinterPlugin> result = findPlugin(pluginsLoader, commandLine, DETECT_ATOL_PORT, ATOL_PROVIDER);
			if (result == null)
			{
				result = findPlugin(pluginsLoader, commandLine, DETECT_SHTRIH_PORT, SHTRIH_PROVIDER);
				if(result == null)
					result = detectRNDIS(pluginsLoader, commandLine);
			}
			if (result == null)
			{
				result = findPlugin(pluginsLoader, commandLine, DETECT_MERCURY_PORT, MERCURY_PROVIDER);
			}
			// When nothing is found, VIKI_PRINT_PROVIDER is written to the config and selected.
			if (result == null)
			{
				StartModuleConfig.setProvider(FISCAL_PRINTER, VIKI_PRINT_PROVIDER);
				pluginsLoader.setCurrentProvider(VIKI_PRINT_PROVIDER);
				result = pluginsLoader;
			}
			return result;
		}
		catch (Exception e)
		{
			log.warn("detectNonVikiPrint error: {}", e.getMessage());
			return pluginsLoader;
		}
	}

	/**
	 * Runs a WMIC query and returns the loader when any output line contains "(COM", ignoring
	 * case; otherwise it returns null. The provider is written to config only when it differs from
	 * the current one.
	 */
	private PluginsLoader<FiscalPrinterPlugin> findPlugin(PluginsLoader<FiscalPrinterPlugin> pluginsLoader, CommandLine commandLine, String cmd, String provider) throws CommandLineException
	{
		return commandLine.execCommand(cmd, getDetectTimeout()).stream().filter(s -> containsIgnoreCase(s, "(COM")).findFirst().map(com ->
		{
			if (!StringUtils.equals(provider, pluginsLoader.getCurrentProvider()))
			{
				StartModuleConfig.setProvider(FISCAL_PRINTER, provider);
				pluginsLoader.setCurrentProvider(provider);
			}
			return pluginsLoader;
		}).orElse(null);
	}

	/**
	 * Looks for a network adapter with one fixed host address and, if found, configures the plugin
	 * under SHTRIH_PROVIDER for network use. It returns null on no match or on any error, so
	 * detection continues with the next probe.
	 */
	private PluginsLoader<FiscalPrinterPlugin> detectRNDIS(PluginsLoader<FiscalPrinterPlugin> pluginsLoader, CommandLine commandLine)
	{
		try
		{
			// Each line is lowercased and the text after "ipaddress=" is cut out; for a line such
			// as IPAddress={"a","b"} substringBetween yields a, the first quoted address.
			String rndisHost = commandLine.execCommand(DETECT_SHTRIH_RNDIS_HOST, getDetectTimeout()).stream()
					.filter(s -> isNotBlank(substringAfter(s.toLowerCase(), "ipaddress=")))
					.map(s ->
					{
						String value = substringAfter(s.toLowerCase(), "ipaddress=");
						String host = substringBetween(value, "{\"", "\"");
						// Only this exact host address is accepted, and it maps to a fixed device
						// address; any other address is dropped by the nonNull filter.
						return StringUtils.equals(host, "192.168.137.1") ? "192.168.137.111" : null;
					})
					.filter(Objects::nonNull)
					.findFirst().orElse(null);

			if (rndisHost == null)
			{
				return null;
			}
			// Writes the network flag, host and port for the plugin, then makes it the current
			// provider in both config and loader.
			StartModuleConfig.setPluginKeyValue(FISCAL_PRINTER, SHTRIH_PROVIDER, "useRNDIS", "true");
			StartModuleConfig.setPluginKeyValue(FISCAL_PRINTER, SHTRIH_PROVIDER, "hostRNDIS", rndisHost);
			StartModuleConfig.setPluginKeyValue(FISCAL_PRINTER, SHTRIH_PROVIDER, "portRNDIS", "7778");
			StartModuleConfig.setProvider(FISCAL_PRINTER, SHTRIH_PROVIDER);
			pluginsLoader.setCurrentProvider(SHTRIH_PROVIDER);
			return pluginsLoader;
		}
		catch (Exception e)
		{
			log.warn("detectNonVikiPrint error: {}", e.getMessage());
			return null;
		}
	}

	@Override
	public boolean isComProxyError()
	{
		return comProxyError;
	}

	@Override
	public void keyActivation(String key) throws FiscalPrinterException
	{
		ofNullable(provider).ifPresent(p -> p.keyActivation(key));
	}

	@Override
	public LicenseState getLicenseState(int licenseCode)
	{
		// A request for code 8 is answered as code 7 when the product runs standalone. Without a
		// provider, a new LicenseState for the mapped code is returned.
		int tmpLicenseCode = licenseCode == 8 && StartProductInfo.getInstance().isStandalone() ?
				7 : licenseCode;

			return ofNullable(provider)
					.map(p -> p.getLicenseState(tmpLicenseCode))
					.orElse(new LicenseState(tmpLicenseCode));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void validateRegistrationSettings()
	{
		// Only applies when the device uses an FN; if the configured default tax mode is not among
		// the device's modes, the first one from TaxMode.getFirst is stored in settings.
		FiscalPrinterInfo fpInfo = provider.getInfo();
		if (fpInfo.useFN())
		{
			//если текущий налоговый режим не поддерживается в ККТ, пытаемся выбрать любой доступный
			Set<TaxMode> taxModes = fpInfo.getTaxModes();
			TaxMode defaultTaxMode = settings.getDefaultTaxMode();
			if (!taxModes.contains(defaultTaxMode))
				settings.setDefaultTaxMode(TaxMode.getFirst(taxModes));
		}
	}

	private String getHeader(Exception e)
	{
		// Falls back to the COMMON_ERROR resource text when there is no exception or it has no
		// message.
		return e!= null && e.getMessage() != null ? e.getMessage() : ResBundleFiscalPrinter.getString("COMMON_ERROR");
	}

	/**
	 * Copies the device's INN into settings when it differs, after stripping zero padding; a blank
	 * device INN leaves settings untouched.
	 */
	private void compareInn() throws FiscalPrinterException
	{
		String providerInn = StringUtils.trimToNull(provider.getInfo().getINN());
		if (providerInn == null)
			return;
		else if (providerInn.startsWith("00") && providerInn.length() == 12)
			providerInn = providerInn.substring(2);
		else if (providerInn.startsWith("0") && providerInn.length() == 11)
			providerInn = providerInn.substring(1);

		if (!StringUtils.equals(providerInn, settings.getShopINN()))
			settings.setShopINN(providerInn);
	}

	@Override
	public synchronized void printDepartReport(DepartReport departReport) throws FiscalPrinterException
	{
		// Recovery and INN sync run before prepareFiscalDocument, so the report carries the INN
		// just read from the device.
		checkAndRecoverBeforeOperation();
		prepareFiscalDocument(departReport);
		DocumentTemplate<DepartReport> template = templateGenerator.getTemplate("depart-report");
		template.printDocument(departReport);
	}

	@Override
	public void printLastZReport() throws FiscalPrinterException
	{
		checkAndRecoverBeforeOperation();
		provider.printLastZReport();
	}

	@Override
	public boolean isFiscalPrinterDateAllowToWork() throws FiscalPrinterException
	{
		// Passes false, unlike configDate at start; a module that never reached the configurator
		// step reports false.
		return deviceConfigurator != null && deviceConfigurator.isFiscalPrinterDateAllowToWork(false);
	}

	@Override
	public synchronized FiscalRegistrationData closeFN(Cashier cashier, boolean silentMode, Consumer<String> showStatus) throws FiscalPrinterException
	{
		return provider.closeFN(cashier, silentMode, showStatus);
	}

	@Override
	public synchronized FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException
	{
		// Refreshing regNumber here keeps verifyAllowToPrintOnThisDevice from rejecting every
		// later document once registration has changed the number.
		FiscalRegistrationData result = provider.fnRegistration(data);
		setRegNumber(provider.getInfo().getRegNum()); // после регистрации рег. номера могут поменяться
		return result;
	}

	@Override
	public synchronized void validateRegistration(RegistrationData data) throws FiscalPrinterRegistrationException
	{
		try
		{
			FiscalPrinterInfo info = getProvider().getInfo();
			if (info.isFNClosed())
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.CloseFN.ArchiveClosed"), FN_CLOSED);
			if (!info.isFNRegistered() && (data.getType() == CLOSE_FN || data.getType() == CHANGE_PARAMETERS))
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.CloseFN.NotRegistered"), FN_NOT_REGISTERED);
			if (info.isFNRegistered() && (data.getType() == REGISTRATION || data.getType() == CHANGE_PARAMETERS_AND_FN))
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.FNAlreadyRegistered"), FN_ALREADY_REGISTERED);
			// Closing the FN needs only the FN state checks above, so none of the data fields are
			// validated for that type.
			if (data.getType() == CLOSE_FN)
				return; // для закрытия ФН другие поля не важны
			if (info.isFiscalMode() && data.getType() == REGISTRATION)
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.Registration.AlreadyRegistered"), KKT_IS_ALREADY_FISCAL);
			if (!info.isFiscalMode() && data.getType() != REGISTRATION)
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.Registration.NotRegistered"), KKT_NOT_FISCAL);
			if (data.getInn() == null || data.getName() == null)
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.RequisitesNotConfigured"), KKT_INN_EMPTY);
			if (data.getAddress() == null)
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.RequisitesNotConfigured"), ADDR_EMPTY);
			// A missing payment place fails when the FFD version requires it, and always when the
			// FN is not yet registered.
			if (data.getPaymentPlace() == null && (info.getFfdVersion().isRequiredPaymentPlace() || !info.isFNRegistered()))
				throw new FiscalPrinterRegistrationException(L("Settings.Printer.PaymentPlaceNotConfigured"), REAL_ADDR_EMPTY);
			// The registration number is validated together with the INN and factory number
			// through KktRegNumberUtils.
			if (!isRegNumberValid(data.getRegNumber(), data.getInn(), data.getFactoryNumber()))
				throw new FiscalPrinterRegistrationException(L("Settings.KKT.InvalidRegNumber"), INVALID_KKT_REG_NUM);
			boolean autonomic = data.isAutonomic();
			// In non-autonomous mode the OFD provider must be set and complete; a null provider
			// fails the first of these two checks.
			if (!autonomic && (data.getProvider() == null || data.getProvider().isNull()))
				throw new FiscalPrinterRegistrationException(L("Settings.OFD.Alert.ProviderNotChosen"), CFG_ERROR);
			if (!autonomic && (data.getProvider() == null || data.getProvider().isInvalid()))
				throw new FiscalPrinterRegistrationException(L("Settings.OFD.Alert.ProviderNotCompleted"), CFG_ERROR);
			if (data.getTaxModes().isEmpty())
				throw new FiscalPrinterRegistrationException(info.getFirmware().isManyTaxModes() ? L("Settings.KKT.Alert.ChooseTaxModes") : L("Settings.KKT.Alert.ChooseTaxMode"), CFG_ERROR);
			if (data.getTaxModes().size() > 1 && !info.getFirmware().isManyTaxModes())
				throw new FiscalPrinterRegistrationException(L("Settings.KKT.Alert.OneTaxModeAvailable"), CFG_ERROR);
			// Switching a fiscal device to autonomous mode is refused while any document is still
			// waiting for the OFD.
			if (info.isFiscalMode() && data.switchToAutonomic() && getUnsentOfdDocumentsCount() > 0)
				throw new FiscalPrinterRegistrationException(L("Settings.KKT.Alert.HasUnsentDocuments"), HAS_UNSENT_DOCUMENTS);
		}
		catch (FiscalPrinterException e)
		{
			throw new FiscalPrinterRegistrationException(L("Settings.Printer.RegistrationUnsuccessful"), FS_ERROR, e);
		}
	}

	@Override
	public synchronized String printCurrentFNReport(Cashier cashier) throws FiscalPrinterException
	{
		provider.printCurrentFNReport(cashier);
		// The number is read after printing, so the result names the report just made.
		String result = getCompositeNum(getLastFiscalDocumentNumber());
		onCheckUnsentDocuments();
		return result;
	}

	private void onCheckUnsentDocuments()
	{
		// Listener notification is skipped when no listener has been set.
		if (listener != null)
			listener.onCheckUnsentDocuments();
	}

	@Override
	public synchronized void printFNDocument(long docNumber) throws FiscalPrinterException
	{
		ofNullable(provider).ifPresent(p -> p.printFNDocument(docNumber));
	}

	@Override
	public synchronized String printCorrection(Correction correction) throws FiscalPrinterException
	{
		provider.printCorrection(correction);
		onCheckUnsentDocuments();
		return getCompositeNum(getLastFiscalDocumentNumber());
	}

	@Override
	public StatusFP getPrinterStatus() throws FiscalPrinterException
	{
		// Without a provider this throws a FiscalPrinterException with no message.
		return ofNullable(provider)
				.map(FiscalPrinterPlugin::getStatus)
				.orElseThrow(FiscalPrinterException::new);
	}

	@Override
	public void updateRequisites() throws FiscalPrinterException
	{
		// Pushes the organization and address from settings to the device before printing the test
		// requisites.
		provider.setShopOrganization(settings.getShopOrganization());
		provider.setShopAddress(settings.getShopAddress());
		provider.printTestRequisites();
	}

	@Override
	public synchronized long getUnsentOfdDocumentsCount() throws FiscalPrinterException
	{
		try
		{
			// Null provider, null info or an autonomous device all give 0; only a networked device
			// is asked for its unsent count.
			return ofNullable(provider)
					.map(p -> p.getInfo() != null && !p.getInfo().isAutonomic() ? p.getUnsentOfdDocumentsCount() : 0L)
					.orElse(0L);
		}
		catch (Exception e)
		{
			log.error("Unable to get not sent documents", e);
			throw new FiscalPrinterException("Не удалось проверить количество неотправленных документов");
		}
	}

	@Override
	public synchronized void clearFN() throws FiscalPrinterException
	{
		ofNullable(provider).ifPresent(FiscalPrinterPlugin::clearFNArchive);
	}

	private void configDate() throws FiscalPrinterException
	{
		// With a shift open the date is only checked, with flag true; with the shift closed the
		// configurator may also set the device date.
		if (isShiftOpen())
			deviceConfigurator.isFiscalPrinterDateAllowToWork(true);
		else
			deviceConfigurator.checkDateAndConfigure(true);
	}

	/**
	 * Writes the cash number from settings to the device only when the two differ; it does nothing
	 * without a provider.
	 */
	public void configCashNumber() throws FiscalPrinterException
	{
		if (provider != null)
		{
			long cashNumber = provider.getCashNumber();
			if (cashNumber != settings.getCashNumber())
				provider.setCashNumber(settings.getCashNumber());
		}
	}

	@Override
	public CheckDesign getCheckDesign()
	{
		// EXTENDED is the design reported when no plugin is loaded.
		return ofNullable(provider).map(FiscalPrinterPlugin::getCheckDesign).orElse(CheckDesign.EXTENDED);
	}

	@Override
	public void setCheckDesign(CheckDesign checkDesign)
	{
		ofNullable(provider).ifPresent(p -> p.setCheckDesign(checkDesign));
	}

	@Override
	public void prepareForFirmwareUpdate() throws FiscalPrinterException
	{
		ofNullable(provider).ifPresent(FiscalPrinterPlugin::prepareForFirmwareUpdate);
	}

	private String getShopAddress()
	{
		return settings.getShopAddress();
	}

	private String getShopOrganization()
	{
		return settings.getShopOrganization();
	}

	@Override
	public void stop() throws FiscalPrinterException
	{
		log.info("stop");
		try
		{
			// With no provider the NullPointerException is also converted; the finally block
			// resets state to LOADED even when stopping fails.
			provider.stop();
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
		finally
		{
			state = HardwareModuleState.LOADED;
		}
	}

	@Override
	public synchronized LocalDateTime getDate() throws FiscalPrinterException
	{
		log.info("getDate");
		try
		{
			LocalDateTime result = provider.getDate();
			log.info("Date = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized void setDate(LocalDateTime date) throws FiscalPrinterException
	{
		log.info("setDate");
		try
		{
			// A date change is silently skipped while a shift is open.
			if (!isShiftOpen())
				provider.setDate(date);
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized boolean isShiftOpen() throws FiscalPrinterException
	{
		log.info("isShiftOpen");
		try
		{
			boolean result = provider.isShiftOpen();
			log.info("Shift {}", result ? "opened" : "closed");
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized long getShiftNumber() throws FiscalPrinterException
	{
		log.info("getShiftNumber");
		try
		{
			// Like the other counter getters, this throws the start failure when the module is not
			// started and converts any other error through logWarnAndThrowFiscalPrinterException.
			checkModuleNotStarted();
			long result = provider.getShiftNumber();
			log.info("ShiftNumber = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Deprecated
	@Override
	public synchronized long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException
	{
		log.info("getShiftNumber");
		try
		{
			checkModuleNotStarted();
			long result = provider.getShiftNumber(isShiftOpen());
			log.info("ShiftNumber = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Unlike the other getters this returns null on any failure, including a module that is not
	 * started; getCompositeNumber then falls back to the last document number.
	 */
	private LastDocumentData getLastFiscalDocumentData() throws FiscalPrinterException
	{
		log.info("getLastFiscalDocumentData");
		LastDocumentData result = null;
		try
		{
			checkModuleNotStarted();
			result = provider.getLastDocumentData();
			log.info("LastFiscalDocumentData = {}", result);
		}
		catch (Exception e)
		{
			log.warn("Can't get LastFiscalDocumentData", e);
		}
		return result;
	}

	@Override
	public synchronized long getLastFiscalDocumentNumber() throws FiscalPrinterException
	{
		log.info("getLastFiscalDocumentNumber");
		try
		{
			checkModuleNotStarted();
			long result = provider.getLastFiscalDocumentNumber();
			log.info("LastFiscalDocumentNumber = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Cash-in counter used as the device-side document number in printCashIn and in getStatusData.
	 */
	private long getCountCashIn() throws FiscalPrinterException
	{
		log.info("getCountCashIn");
		try
		{
			checkModuleNotStarted();
			long result = provider.getCountCashIn();
			log.info("CountCashIn = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Cash-out counter used by printCashOut and also as the number for declaration documents.
	 */
	private long getCountCashOut() throws FiscalPrinterException
	{
		log.info("getCountCashOut");
		try
		{
			checkModuleNotStarted();
			long result = provider.getCountCashOut();
			log.info("CountCashOut = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Cancellation counter that forms the result number of cancelled checks.
	 */
	private long getCountAnnul() throws FiscalPrinterException
	{
		log.info("getCountAnnul");
		try
		{
			checkModuleNotStarted();
			long result = provider.getCountAnnul();
			log.info("CountAnnul = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Reads the plugin's SPND value, which only getStatusData uses.
	 */
	private Long getSPND() throws FiscalPrinterException
	{
		log.info("getSPND");
		try
		{
			checkModuleNotStarted();
			long result = provider.getSPND();
			log.info("CountSPND = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized String openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException
	{
		log.info("openShift");
		// Preparation failures go through processNegativeScript, which always throws, so the shift
		// is not opened after a failed recovery.
		prepareToOperation();
		try
		{
			// An already open shift returns null instead of a document number, and no date
			// configuration is done.
			if (provider.isShiftOpen())
			{
				log.info("Shift already opened");
				return null;
			}
			// Date configuration only happens when a new shift is actually being opened.
			deviceConfigurator.checkDateAndConfigure(false);
			provider.openShift(cashier, printDocument);
			onCheckUnsentDocuments();
			return getCompositeNum(getLastFiscalDocumentNumber());
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Keeps all non-cash payments in their order and merges every cash payment (index 0) into one
	 * entry placed last. Example: [cash 100, card 200, cash 50] becomes [card 200, cash 150],
	 * named after the first cash entry.
	 */
	private List<Payment> getSortPayments(List<Payment> payments)
	{
		List<Payment> result = new ArrayList<>();
		for (Payment payment : payments)
		{
			if (payment.getIndexPayment() != 0)
				result.add(payment);
		}
		Payment cashPayment = null;
		for (Payment payment : payments)
		{
			if (payment.getIndexPayment() == 0)
			{
				if (cashPayment == null)
					cashPayment = new Payment(payment.getName(), payment.getIndexPayment(), 0L);
				cashPayment.setSum(cashPayment.getSum() + payment.getSum());
			}
		}
		if (cashPayment != null)
			result.add(cashPayment);
		return result;
	}

	private boolean checkPaymentsSum(Check check)
	{
		for (Payment p : check.getPayments())
		{
			// Any single payment above this limit rejects the whole check; for example a sum of
			// 100000000000000 fails, while 99999999999999 passes.
			if (p.getSum() > 99999999999999L)
				return false;
		}
		return true;
	}

	/**
	 * Same as compareInn, but a failure is re-typed as FISCAL_ERROR before it propagates.
	 */
	private void compareInnNotFatal() throws FiscalPrinterException
	{
		try
		{
			compareInn();
		}
		catch (FiscalPrinterException fpe)
		{
			fpe.setErrorType(FISCAL_ERROR);
			throw fpe;
		}
	}

	@Override
	public synchronized String printCheck(Check check, Long lastDBKpk) throws FiscalPrinterException
	{
		log.info("printCheck");
		String result = null;
		boolean isPaymentSumCorrect = true;
		boolean isRefundApplicable = true;

		try
		{
			// Passes close=false, so the interrupted flag survives recovery until the sale or
			// annul path clears it after its own number checks.
			checkAndRecoverBeforeOperation(false);
			// Cancelled checks skip the payment limit check; a failed limit check skips printing
			// entirely and leaves result null.
			if (!check.isAnnul())
				isPaymentSumCorrect = checkPaymentsSum(check);
			if (isPaymentSumCorrect)
			{
				prepareFiscalDocument(check);
				if (check.isAnnul())
				{
					result = printSaleOrReturnAnnulCheck(check);
				}
				else
				{
					isRefundApplicable = checkRefundApplicable(check);

					result = printSaleOrReturnCheck(lastDBKpk, check, isRefundApplicable);
				}
			}
		}
		catch (Exception e)
		{
			// processNegativeScript always throws, so the cash refresh and listener call below run
			// only when no exception occurred.
			processNegativeScript(e);
		}
		// A null result here comes from an oversized payment, and testPrintCheckStateFlag turns it
		// into a NOT_CRITICAL_ERROR.
		if ( result == null)
			testPrintCheckStateFlag(isPaymentSumCorrect, isRefundApplicable);

		// Refreshes the cached cash so that getCurrentCash reflects this check.
		setCurrentCash();
		onCheckUnsentDocuments();
		return result;
	}

	private String printSaleOrReturnAnnulCheck(Check check) throws FiscalPrinterException
	{
		// isAllowToCancelCheckOnFP returns true or throws, after the registration number and shift
		// have been checked against the device.
		if (!isAllowToCancelCheckOnFP(check.getShiftNum()))
		{
			setPrevOperationInterrupted(false);
			return getCompositeNum(getCountAnnul());
		}
		else
		{
			setPrevOperationInterrupted(false);
			// необходимо перед вызовом шаблона дополнительно обработать список платежей
			check.setPayments(getSortPayments(check.getPayments()));

			try
			{
				templateGenerator.getTemplate("check-annul").printDocument(check);
			}
			catch (FiscalPrinterTemplateException fpte)
			{
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, fpte);
				if (isAllowToCancelCheckOnFP(check.getShiftNum()))
				{
					log.info("Trying to print by internal print form of printer");
					provider.printCheck(check);
				}
			}
			catch (FiscalPrinterException fpe)
			{
				throwFiscalPrinterExceptionWithErrorType(fpe);
			}
			// The result uses the cancellation counter; for example with 7 cancellations and last
			// document 120 it is "7;120".
			return getCompositeNum(getCountAnnul());
		}
	}

	private String printSaleOrReturnCheck(Long lastDBKpk, Check check, boolean isRefundApplicable) throws FiscalPrinterException
	{
		// Template names: "check-sale" or "check-return" for refunds; "-second" is appended for
		// second copies (e.g. "check-return-second"); otherwise tare-open and some deferred checks
		// use their own templates.
		String templateName = "check-sale";
		if (check.getType() == CheckType.INFLOW_REFUND || check.getType() == CheckType.OUTFLOW_REFUND)
			templateName = "check-return";
		if (check.isSecondCopy())
			templateName = templateName + "-second";
		else if (check.isTareOpen())
			templateName = "check-tare-open";
		else if (check.isDefer() && (!check.isFirstCopy() || !provider.getInfo().getFirmware().isDeferSupported()))
			templateName = "check-defer";
		// Copies and deferred checks skip the shift and number checks. When the device is already
		// one document ahead of lastDBKpk, nothing is printed and the existing numbers are
		// returned.
		if (!isAllowToPrintOnFP(check.getShiftNum(), lastDBKpk, getLastFiscalDocumentNumber(), check.isCopy() || check.isDefer()))
		{
			setPrevOperationInterrupted(false);
		}
		else
		{
			// The refund cash check only blocks printing when the document would actually be
			// printed; second copies are typed BEFORE_FISCALIZE, all others UNKNOWN.
			if (!isRefundApplicable)
				throw new FiscalPrinterException(L("Purchase.Refund.NotEnoughMoneyForRefund"), NOT_CRITICAL_ERROR_WITHOUT_REPEAT, check.isSecondCopy() ? BEFORE_FISCALIZE : UNKNOWN);
			setPrevOperationInterrupted(false);
			// необходимо перед вызовом шаблона дополнительно обработать список платежей
			check.setPayments(getSortPayments(check.getPayments()));
			try
			{
				templateGenerator.getTemplate(templateName).printDocument(check);
			}
			catch (FiscalPrinterTemplateException fpte)
			{
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, fpte);
				// Re-reads the device's last number before falling back, so if the failed template
				// attempt still registered the check (device one ahead of lastDBKpk) it is not
				// printed again.
				if (isAllowToPrintOnFP(check.getShiftNum(), lastDBKpk, getLastFiscalDocumentNumber(), check.isCopy()))
				{
					provider.printCheck(check);
				}
			}
			catch (FiscalPrinterException fpe)
			{
				throwFiscalPrinterExceptionWithErrorType(fpe);
			}
		}
		// Numbers come from the document or the device's last document data; see
		// getCompositeNumber.
		return getCompositeNumber(check);
	}

	/**
	 * Gives an untyped exception the FISCAL_ERROR type and rethrows the same instance; a type
	 * already set is kept.
	 */
	private void throwFiscalPrinterExceptionWithErrorType(FiscalPrinterException fpe) throws FiscalPrinterException
	{
		if (fpe.getErrorType() == null)
		{
			fpe.setErrorType(FISCAL_ERROR);
		}
		throw fpe;
	}


	/**
	 * Turns the flags from printCheck into user errors; the payment limit is checked first, then
	 * the refund cash.
	 */
	private void testPrintCheckStateFlag(boolean isPaymentSumCorrect, boolean isRefundApplicable) throws FiscalPrinterException
	{
		if (!isPaymentSumCorrect)
		{
			throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("AMOUNT_IS_TOO_LARGE"), NOT_CRITICAL_ERROR);
		}
		if (!isRefundApplicable)
		{
			throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_SUM_GREATER_CASH_AMOUNT"), NOT_CRITICAL_ERROR, NOT_ENOUGH_MONEY);
		}
	}

	private boolean checkRefundApplicable(Check check) throws FiscalPrinterException
	{
		// Only originals of INFLOW_REFUND and OUTFLOW types are checked; the sum of cash payments
		// (index 0) must not exceed the device's drawer cash.
		if (!check.isCopy() && !check.isSecondCopy() && (check.getType() == CheckType.INFLOW_REFUND || check.getType() == CheckType.OUTFLOW))
		{
			// необходимо проверить на достаточность наличных для возврата
			long frCashAmount = getCashAmount();
			long sumCash = 0;
			for (Payment p : check.getPayments())
			{
				if (p.getIndexPayment() == 0)
					sumCash += p.getSum();
			}
			// Example: drawer 500, cash payments 300 + 300 = 600 gives false, unless the device's
			// fiscal model is VikiFiscalModel.MERCURY, which always passes.
			return getInfo().getFiscalModel() == VikiFiscalModel.MERCURY || sumCash <= frCashAmount;
		}
		return true;
	}

	/**
	 * Builds "docNumber;lastDocNumAfterFiscalization"; for example 15 and 120 give "15;120". It
	 * reads the device, so it can throw.
	 */
	private String getCompositeNum(long numDoc) throws FiscalPrinterException
	{
		return numDoc + ";" + getLastDocNumAfterCheckFiscalization();
	}

	private synchronized long getLastDocNumAfterCheckFiscalization() throws FiscalPrinterException
	{
		log.info("getLastDocNum");
		try
		{
			checkModuleNotStarted();
			return provider.getLastDocNumAfterCheckFiscalization();
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	/**
	 * Checks the registration number and shift but not the document numbers; it returns true or
	 * throws.
	 */
	private boolean isAllowToCancelCheckOnFP(Long shiftNum) throws FiscalPrinterException
	{
		// Проверяем не поменялся ли считанный ранее регистрационный номер ККМ
		verifyAllowToPrintOnThisDevice();

		verifyAllowToPrintOnThisShift(shiftNum);
		return true;
	}

	private boolean isAllowToPrintOnFP(Long shiftNum, Long lastDBNum, long lastFPNum, boolean isCopy) throws FiscalPrinterException
	{
		// Проверяем не поменялся ли считанный ранее регистрационный номер ККМ
		verifyAllowToPrintOnThisDevice();
		// Copies are checked only for the device's registration number.
		if (isCopy)
			return true; // для копий не нужна проверка документа и смены

		verifyAllowToPrintOnThisShift(shiftNum);

		return isAllowToPrintOnFPWithTheseNumbers(lastDBNum, lastFPNum);
	}

	/**
	 * The registration number mismatch still throws, because it is checked outside the try; a
	 * mismatch of shift or document numbers only leads to printing anyway.
	 */
	private boolean isAllowToPrintZReportOnFP(Long shiftNum, Long lastDBNum, long lastFPNum) throws FiscalPrinterException
	{
		// Проверяем не поменялся ли считанный ранее регистрационный номер ККМ
		verifyAllowToPrintOnThisDevice();
		try
		{
			verifyAllowToPrintOnThisShift(shiftNum);
			return isAllowToPrintOnFPWithTheseNumbers(lastDBNum, lastFPNum);
		}
		catch (Exception e)
		{
			return true; // на дату отчета не проверяем - если не совпали смена и Z-Отчет, то ничего страшного
		}
	}


	/**
	 * Passes when the device shift equals shiftNum. It also passes when the device is one shift
	 * ahead with its shift closed, e.g. stored 41, device 42 closed. Any other combination throws
	 * RUNTIME_DIFFERENCE_ERROR.
	 */
	private void verifyAllowToPrintOnThisShift(Long shiftNum) throws FiscalPrinterException
	{
		//Проверка, что текущая смена в ФП совпадает с текущей сменой в VIKI
		log.info("verifyAllowToPrintOnThisShift {}", shiftNum);
		long fiscalShiftNum = provider.getShiftNumber();
		log.info("FiscalShiftNumber {}", fiscalShiftNum);
		if (fiscalShiftNum == shiftNum)
			return;
		if (fiscalShiftNum == shiftNum + 1 && !provider.isShiftOpen())
		{
			log.warn("Shift could be automatically closed by fiscal register");
			return;
		}
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("RUNTIME_DIFFERENCE_ERROR"), FISCAL_ERROR);
	}

	/**
	 * Compares the device's current registration number with the one saved at start or after
	 * registration; a null on both sides counts as equal.
	 */
	private void verifyAllowToPrintOnThisDevice() throws FiscalPrinterException
	{
		if (!StringUtils.equals(provider.getInfo().getRegNum(), regNumber))
		{
			log.error("Provider reg num '{}' differs from start reg num '{}'", provider.getInfo().getRegNum(), regNumber);
			throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("RUNTIME_DIFFERENCE_ERROR"), FISCAL_ERROR);
		}
	}


	/**
	 * Examples: stored 10 and device 10 give true (print); stored 10 and device 11 give false
	 * (already printed); stored 10 with device 13, or device 8, throw, since any other difference
	 * counts as a mismatch.
	 */
	private boolean isAllowToPrintOnFPWithTheseNumbers(Long lastDBNum, long lastFPNum) throws FiscalPrinterException
	{
		if (lastDBNum == null || lastFPNum == 0 || lastDBNum == lastFPNum)
			// - если объект, или номер в Вики, или номер в ФП отсутствуют,
			// то лучше попытаться напечатать документ в ФП;
			// - если номер в Вики равен номеру ФП, то все в порядке.
			return true;

		if (lastDBNum + 1 == lastFPNum)
			// - если номер ФП на 1 больше номера в Вики (на 1 документ),
			// то печатать в ФП не надо, но это не означает, что есть
			// расхождение профилей.
			return false;
		// - если номер ФП больше номера Вики более чем на 1 документ - это
		// означает, что кто-то печатает в ФП документы мимо Вики.
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("RUNTIME_DIFFERENCE_ERROR"), FISCAL_ERROR);
	}

	/**
	 * Always throws. It marks the operation interrupted first, then asks the device status, with
	 * up to two attempts. A fatal, end-of-paper or open-cover status replaces the original error,
	 * while any other status rethrows it.
	 */
	private void processNegativeScript(Exception ePrint) throws FiscalPrinterException
	{
		setPrevOperationInterrupted(true);
		log.error("Print interrupted:", ePrint);
		StatusFP status = null;
		try
		{
			// A second attempt happens only when the first status read failed or returned null,
			// since any non-null status throws.
			for (int i = 0; i < 2; i++)
			{
				try
				{
					status = provider.getStatus();
				}
				catch (Exception eProcess)
				{
					log.error("Process negative script:", eProcess);
				}
				if (status != null)
				{
					if (status.getStatus() == StatusFP.Status.FATAL)
						throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("FATAL_ERROR"), FISCAL_ERROR, status.getStatus());
					else if (status.getStatus() == StatusFP.Status.END_PAPER)
						throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_END_PAPER"), FISCAL_ERROR, status.getStatus());
					else if (status.getStatus() == StatusFP.Status.OPEN_COVER)
						throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_OPEN_COVER"), FISCAL_ERROR, status.getStatus());
					else
						throw ePrint;
				}
			}
			// Reached when neither attempt produced a status; a FiscalPrinterException is rethrown
			// as it is, other exceptions are wrapped below with FISCAL_ERROR.
			throw ePrint;
		}
		catch (FiscalPrinterException eGenerated)
		{
			throw eGenerated;
		}
		catch (Exception eGenerated)
		{
			throw new FiscalPrinterException(getHeader(eGenerated), FISCAL_ERROR, eGenerated);
		}
	}

	@Override
	public synchronized void printFullCheckCopy(FullCheckCopy fullCheckCopy) throws FiscalPrinterException
	{
		log.info("printFullCheckCopy");
		String templateName = "check-full-copy";
		if (fullCheckCopy.getType() == CheckType.INFLOW_REFUND || fullCheckCopy.getType() == CheckType.OUTFLOW_REFUND)
			templateName = "check-return-full-copy";

		try
		{
			checkAndRecoverBeforeOperation();
			// Example: start sum 1000 with a total discount of 150 is worded as 850; without a
			// discount the start sum is used.
			long totalSum = fullCheckCopy.getCheckSumStart();
			if (fullCheckCopy.getDiscountValueTotal() != null)
				totalSum -= fullCheckCopy.getDiscountValueTotal(); // нужно вычесть из суммы скидку целиком
			fullCheckCopy.setCurrencySum(new Amount2Words().format(totalSum));

			// Payments are sorted the same way as for checks before the template sees them.
			fullCheckCopy.setPayments(getSortPayments(fullCheckCopy.getPayments()));

			prepareFiscalDocument(fullCheckCopy);
			try
			{
				templateGenerator.getTemplate(templateName).printDocument(fullCheckCopy);

			}
			catch (FiscalPrinterException e)
			{
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
				throwFiscalPrinterExceptionWithErrorType(e);
			}
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
	}

	/**
	 * Dispatches by operation type. Cash-in and cash-out go through the same number checks as
	 * checks do; anything else is printed as a declaration, whose template errors are only logged.
	 */
	@Override
	public synchronized String printMoneyDocument(Money money, Long lastDBNum) throws FiscalPrinterException
	{
		log.info("printMoney");
		String result = null;
		try
		{
			checkAndRecoverBeforeOperation(false);
			prepareFiscalDocument(money);
			if (money.getOperationType() == InventoryOperationType.CASH_IN)
			{
				result = printCashIn(money, lastDBNum);
			}
			else if (money.getOperationType() == InventoryOperationType.CASH_OUT)
			{
				result = printCashOut(money, lastDBNum);
			}
			else // декларация на сумму в кассе
			{
				printDeclaration(money);
				// Declarations report the cash-out counter as their number.
				result = getCompositeNum(getCountCashOut());
			}
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
		setCurrentCash();
		return result;
	}

	private String printCashIn(Money money, Long lastDBNum) throws FiscalPrinterException
	{
		// The cash-in counter serves as the device number; e.g. stored 5 with counter 6 means
		// already printed, so it returns "6;..." without printing.
		long countCashIn = getCountCashIn();
		if (!isAllowToPrintOnFP(money.getShiftNum(), lastDBNum, countCashIn, false))
		{
			setPrevOperationInterrupted(false);
			return getCompositeNum(countCashIn);
		}
		else
		{
			setPrevOperationInterrupted(false);
			try
			{
				templateGenerator.getTemplate("cash-in").printDocument(money);
			}
			catch (FiscalPrinterTemplateException fpte)
			{
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, fpte);
				// Re-reads the counter before the plugin fallback, so a template attempt that
				// already counted the cash-in is not repeated.
				if (isAllowToPrintOnFP(money.getShiftNum(), lastDBNum, getCountCashIn(), false))
				{
					provider.printMoneyDocument(money, lastDBNum);
				}
			}
			catch (FiscalPrinterException fpe)
			{
				throwFiscalPrinterExceptionWithErrorType(fpe);
			}
			return getCompositeNumber(money);
		}
	}

	private String printCashOut(Money money, Long lastDBNum) throws FiscalPrinterException
	{
		log.info("printCashOutDocument");

		// Same rule as printCashIn, using the cash-out counter.
		long countCashOut = getCountCashOut();
		if (!isAllowToPrintOnFP(money.getShiftNum(), lastDBNum, countCashOut, false))
		{
			setPrevOperationInterrupted(false);
			return getCompositeNum(countCashOut);
		}
		else
		{
			setPrevOperationInterrupted(false);
			printCashOutTemplateAndProcessError(money, lastDBNum);
			return getCompositeNumber(money);
		}
	}

	@NotNull
	private String getCompositeNumber(BaseFiscalDocument fiscalDocument) {

		// Fills a missing fiscal number and sign on the document from the device's last document
		// data, then uses the document's number, 0 if unset.
		LastDocumentData lastDocumentData = getLastFiscalDocumentData();
		if (lastDocumentData != null)
		{
			if (fiscalDocument.getFiscalDocumentNumber() == null)
				fiscalDocument.setFiscalDocumentNumber(lastDocumentData.getFiscalDocumentNumber());
			if (fiscalDocument.getFiscalDocumentSign() == null)
				fiscalDocument.setFiscalDocumentSign(lastDocumentData.getFiscalDocumentSign());
			return getCompositeNum(ObjectUtils.defaultIfNull(fiscalDocument.getFiscalDocumentNumber(), 0L));
		}

		// Without last document data, the device's last fiscal number is used; if that is 0, the
		// document's own number is used, and otherwise 0.
		long lastNumber = getLastFiscalDocumentNumber();
		return getCompositeNum(lastNumber != 0 ? lastNumber : ObjectUtils.defaultIfNull(fiscalDocument.getFiscalDocumentNumber(), 0L));
	}

	/**
	 * Falls back to the plugin for any FiscalPrinterException from the cash-out template, not only
	 * template errors, after re-checking the cash-out counter.
	 */
	private void printCashOutTemplateAndProcessError(Money money, Long lastDBNum) throws FiscalPrinterException
	{
		try
		{
			printCashOutInner(money);
		}
		catch (FiscalPrinterException e)
		{
			log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
			if (isAllowToPrintOnFP(money.getShiftNum(), lastDBNum, getCountCashOut(), false))
			{
				provider.printMoneyDocument(money, lastDBNum);
			}
		}
	}

	private void printCashOutInner(Money money) throws FiscalPrinterException
	{
		templateGenerator.getTemplate("cash-out").printDocument(money);

	}

	/**
	 * Template failures for declarations are logged and swallowed, so the money document still
	 * returns a number.
	 */
	private void printDeclaration(Money money)
	{
		try
		{
			templateGenerator.getTemplate("declaration").printDocument(money);
		}
		catch (FiscalPrinterException e)
		{
			log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
		}
	}

	@Override
	public synchronized void printServiceDocument(ServiceDocument serviceDocument) throws FiscalPrinterException
	{
		log.info("printServiceDocument");
		try
		{
			// Dispatches on the document's class; a type that matches none of the three branches
			// is accepted and nothing is printed.
			checkAndRecoverBeforeOperation();
			if (serviceDocument instanceof SimpleServiceDocument)
			{
				//ограничиваем количество символов в строке
				List<Row> splittedRows = new ArrayList<>();
				for (Row row : ((SimpleServiceDocument) serviceDocument).getRows())
				{
					// Only Text rows longer than the plugin's own limit are split into several
					// rows; other row types pass unchanged. The plugin value is used directly
					// here, without the fallback of getMaxCharRow.
					if (row instanceof Text && row.getValue().length() > provider.getMaxCharRow())
					{
						splittedRows.addAll(StringAlignFormatter.splitStringToRowList(row.getValue(), provider.getMaxCharRow()));
					}
					else
						splittedRows.add(row);
				}
				((SimpleServiceDocument) serviceDocument).setRows(splittedRows);
				provider.printServiceDocument((SimpleServiceDocument) serviceDocument);
			}
			else if (serviceDocument instanceof EgaisDocument)
			{
				// This path runs checkAndRecoverBeforeOperation again inside printEgaisDocument.
				printEgaisDocument((EgaisDocument) serviceDocument);
			}
			else if (serviceDocument instanceof TemplatedServiceDocument)
			{
				templateGenerator.printBySimpleTemplate((TemplatedServiceDocument) serviceDocument);
			}
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
	}

	/**
	 * Template failures are only logged; other errors go through processNegativeScript.
	 */
	private void printEgaisDocument(EgaisDocument document) throws FiscalPrinterException
	{
		log.info("printEgaisDocument");
		try
		{
			checkAndRecoverBeforeOperation();
			prepareFiscalDocument(document);
			try
			{
				templateGenerator.getTemplate("egais-cheque").printDocument(document);
			}
			catch (FiscalPrinterException e)
			{
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
			}
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
	}

	@Override
	public void printBankReportDocument(BankReportDocument document) throws FiscalPrinterException
	{
		// Template and preparation failures are only logged; only the pre-operation checks can
		// fail the call.
		log.info("printBankDailyLogData");
		try
		{
			checkAndRecoverBeforeOperation();
			try
			{
				prepareFiscalDocument(document);
				templateGenerator.getTemplate("bank-report").printDocument(document);
			}
			catch (FiscalPrinterException e)
			{
				log.error(PRINT_BY_TEMPLATES_INTERRUPTED, e);
			}
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
	}

	@Override
	public synchronized String printXReport(Report report) throws FiscalPrinterException
	{
		log.info("printXReport");
		try
		{
			checkAndRecoverBeforeOperation();
			prepareFiscalDocument(report);
			// The flag is set before the plugin prints; the result number is read after printing.
			report.setXReport(true);
			return printXReportInner(report);
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
		return null;
	}

	private String printXReportInner(Report report) throws FiscalPrinterException
	{
		try
		{
			provider.printXReport(report);
		}
		catch (FiscalPrinterException fpe)
		{
			throwFiscalPrinterExceptionWithErrorType(fpe);
		}
		return getCompositeNum(getLastFiscalDocumentNumber());
	}

	@Override
	public synchronized String printZReport(Report report, Long lastDBKpk, boolean printDocument) throws FiscalPrinterException
	{
		log.info("printZReport");
		String result = null;
		try
		{
			// Like printCheck, recovery keeps the interrupted flag, and printZReportInner clears
			// it.
			checkAndRecoverBeforeOperation(false);
			prepareFiscalDocument(report);
			report.setZReport(true);
			result = printZReportInner(report, lastDBKpk, printDocument);
			onCheckUnsentDocuments();
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
		return result;
	}

	private String printZReportInner(Report report, Long lastDBKpk, boolean printDocument) throws FiscalPrinterException
	{
		setPrevOperationInterrupted(false);
		// When the device is already one document ahead of lastDBKpk, the report is not printed
		// again, but the current numbers are still returned.
		if (isAllowToPrintZReportOnFP(report.getShiftNum(), lastDBKpk, getLastFiscalDocumentNumber()))
		{
			try
			{
				provider.printZReport(report, printDocument);
			}
			catch (FiscalPrinterException fpe)
			{
				throwFiscalPrinterExceptionWithErrorType(fpe);
			}
		}
		return getCompositeNum(getLastFiscalDocumentNumber());
	}

	@Override
	public synchronized boolean isMoneyDrawerOpen() throws FiscalPrinterException
	{
		try
		{
			checkModuleNotStarted();
			return provider.isMoneyDrawerOpen();
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized void openMoneyDrawer() throws FiscalPrinterException
	{
		try
		{
			// A FiscalPrinterException, including the module-not-started error, is only logged
			// here; other exceptions are converted and thrown.
			checkModuleNotStarted();
			provider.openMoneyDrawer();
		}
		catch (FiscalPrinterException e)
		{
			log.warn("Open money drawer exception", e);
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized ShiftCounters getShiftCounters() throws FiscalPrinterException
	{
		log.info("getShiftCounters");
		try
		{
			// Uses full recovery, so the interrupted flag is cleared after post-processing.
			checkAndRecoverBeforeOperation();
			return provider.getShiftCounters();
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
		return null;
	}

	@Override
	public LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException
	{
		try
		{
			checkModuleNotStarted();
			return provider.getLiteShiftCounters();
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public synchronized ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException
	{
		log.info("getShiftCounters");
		try
		{
			checkModuleNotStarted();
			// Unlike getShiftCounters(), this only checks that the module started and does not run
			// recovery or the INN sync.
			return provider.getShiftCounters(shiftNumber);
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public LocalDateTime getLastFiscalOperationDate() {
		return provider.getLastFiscalOperationDate();
	}

	/**
	 * Exposes the plugin that start() or setProvider() installed; validateRegistration and
	 * exportCRPT call it directly.
	 */
	public FiscalPrinterPlugin getProvider()
	{
		return provider;
	}

	@Override
	public void setProvider(FiscalPrinterPlugin provider)
	{
		this.provider = provider;
	}

	@Override
	public void setFiscalPrinterListener(FiscalPrinterListener listener)
	{
		// The new listener is notified at once, so it learns the unsent document state without
		// waiting for the next print.
		this.listener = listener;
		onCheckUnsentDocuments();
	}

	private boolean isPrevOperationInterrupted()
	{
		return isPrevOperationInterrupted;
	}

	private void setPrevOperationInterrupted(boolean value)
	{
		isPrevOperationInterrupted = value;
	}

	@Override
	public int getMaxCharRow()
	{
		// Example: the plugin reports 0 or there is no plugin, giving 40; the plugin reports 48,
		// giving 48.
		int providerValue = ofNullable(provider)
				.map(FiscalPrinterPlugin::getMaxCharRow)
				.orElse(0);
		return providerValue > 0 ? providerValue : MAX_CHAR_ROW;
	}

	/**
	 * Copies shop name, organization, address, KPP, INN and cash number from settings; it runs
	 * after the INN sync, so the INN matches the device.
	 */
	private void prepareFiscalDocument(FiscalDocument fiscalDocument)
	{
		fiscalDocument.setShopName(settings.getShopName());
		fiscalDocument.setShopOrganization(getShopOrganization());
		fiscalDocument.setShopAddress(getShopAddress());
		fiscalDocument.setShopKpp(settings.getShopKPP());
		fiscalDocument.setShopINN(settings.getShopINN());
		fiscalDocument.setCashNumber(settings.getCashNumber());
	}

	/**
	 * Returns rather than throws, so callers write throw. Only a FiscalPrinterException keeps its
	 * message; any other gives UNKNOWN_ERROR. The result is always FISCAL_ERROR and carries no
	 * cause.
	 */
	@NotNull
	private FiscalPrinterException logWarnAndThrowFiscalPrinterException(Exception e)
	{
		log.warn("", e);
		return new FiscalPrinterException(getHeader(e instanceof FiscalPrinterException ? e : new Exception(ResBundleFiscalPrinter.getString("UNKNOWN_ERROR"))), FISCAL_ERROR);
	}

	/**
	 * Throws when the module is not started, reusing the start failure's message and cause if
	 * there was one.
	 */
	private void checkModuleNotStarted() throws FiscalPrinterException
	{
		if (!state.isStarted())
		{
			if (exceptionOnStart != null)
			{
				throw new FiscalPrinterException(exceptionOnStart.getMessage(), exceptionOnStart.getCause());
			}
			throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_MODULE_IS_NOT_STARTED"), FISCAL_ERROR);
		}
	}

	/**
	 * Guards start() against running twice; state remains STARTED from the first run.
	 */
	private void checkModuleAlreadyStarted() throws FiscalPrinterException
	{
		if (state.isStarted())
		{
			throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_MODULE_IS_ALREADY_STARTED"), FISCAL_ERROR);
		}
	}

	/**
	 * When the previous operation was interrupted the plugin post-processes first; the flag is
	 * cleared only when close is true.
	 */
	private void recoverIfNecessary(boolean close) throws FiscalPrinterException
	{
		if (isPrevOperationInterrupted())
		{
			postProcessNegativeScript();
			if (close)
				setPrevOperationInterrupted(false);
		}
	}

	private void postProcessNegativeScript() throws FiscalPrinterException
	{
		ofNullable(provider).ifPresent(FiscalPrinterPlugin::postProcessNegativeScript);
	}

	@Override
	public synchronized ShiftStatusData getStatusData() throws FiscalPrinterException
	{
		ShiftStatusData result = new ShiftStatusData();
		result.setRegNum(provider.getInfo().getRegNum());
		result.setShiftNum(getShiftNumber());
		result.setShiftOpen(isShiftOpen());
		long lastKpk = getLastFiscalDocumentNumber();
		// A last fiscal number of 0 is reported as null.
		result.setLastKpk(lastKpk != 0 ? lastKpk : null);
		result.setCountCashIn(getCountCashIn());
		result.setCountCashOut(getCountCashOut());
		result.setCountAnnul(getCountAnnul());
		result.setSPND(getSPND());
		result.setCashAmount(getCashAmount());

		log.debug("ShiftStatusData: {}", result);
		return result;
	}

	@Nullable
	@Override
	public synchronized Long getCurrentCash()
	{
		return currentCash;
	}

	/**
	 * A read failure clears the cache rather than keeping a stale amount.
	 */
	private void setCurrentCash()
	{
		try
		{
			currentCash = provider.getCashAmount();
		}
		catch (FiscalPrinterException e)
		{
			currentCash = null;
		}
	}

	/**
	 * Unlike setCurrentCash, this checks that the module started and throws on failure.
	 */
	private long getCashAmount() throws FiscalPrinterException
	{
		log.info("getCashAmount");
		try
		{
			checkModuleNotStarted();
			long result = provider.getCashAmount();
			log.info("CashAmount = {}", result);
			return result;
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	@Override
	public String getErrorState()
	{
		return errorState;
	}

	@Override
	public void setErrorState(String errorState)
	{
		this.errorState = errorState;
	}

	@Override
	public synchronized StatusFP getStatus() throws FiscalPrinterException
	{
		log.info("getStatus");
		try
		{
			checkModuleNotStarted();
			return provider.getStatus();
		}
		catch (Exception e)
		{
			throw logWarnAndThrowFiscalPrinterException(e);
		}
	}

	private void checkAndRecoverBeforeOperation() throws FiscalPrinterException
	{
		checkAndRecoverBeforeOperation(true);
	}

	/**
	 * Order matters: the start check first, then recovery of an interrupted operation, then the
	 * INN sync, whose failure is typed FISCAL_ERROR.
	 */
	private void checkAndRecoverBeforeOperation(boolean close) throws FiscalPrinterException
	{
		checkModuleNotStarted();
		recoverIfNecessary(close);
		compareInnNotFatal();
	}

	/**
	 * Routes any preparation failure through processNegativeScript, so callers get a classified
	 * FiscalPrinterException.
	 */
	private void prepareToOperation() throws FiscalPrinterException
	{
		try
		{
			checkAndRecoverBeforeOperation(false);
		}
		catch (Exception e)
		{
			processNegativeScript(e);
		}
	}

	@Override
	public void setDateOnOpenShift(LocalDateTime date) throws FiscalPrinterException
	{
		ofNullable(provider).ifPresent(p -> p.setDateOnOpenShift(date));
	}

	@Override
	public void technologicalReset() throws FiscalPrinterException
	{
		ofNullable(provider).ifPresent(FiscalPrinterPlugin::technologicalReset);
	}

	@Override
	public String getArchiveDocument(long documentNumber) throws FiscalPrinterException
	{
		return ofNullable(provider)
				.map(p -> p.getArchiveDocument(documentNumber))
				.orElse(null);
	}

	@Override
	public List<String> getNetworkSettings()
	{
		return ofNullable(provider)
				.map(FiscalPrinterPlugin::getNetworkSettings)
				.orElse(null);
	}

	@Override
	public void setNetworkSettings(List<String> networkSettings) throws FiscalPrinterException
	{
		ofNullable(provider)
				.ifPresent(p -> p.setNetworkSettings(networkSettings));
	}

	@Override
	// дату документа ОФД, который ожидает передачи в ОФД
	public LocalDate getFirstUnsentDocumentDate() throws FiscalPrinterException
	{
		return ofNullable(provider)
				.map(FiscalPrinterPlugin::getFirstUnsentDocumentDate)
				.orElse(null);
	}

	@Override
	public boolean isConnected()
	{
		// True only after a full start() with no recorded start failure; a ComProxyException at
		// start does not make it false.
		return state.isStarted() && exceptionOnStart == null;
	}

	@Override
	public boolean hasEthernet()
	{
		return ofNullable(provider)
				.map(FiscalPrinterPlugin::hasEthernet)
				.orElse(false);
	}

	@NotNull
	@Override
	public FiscalPrinterInfo getInfo()
	{
		// Returns the NOT_CONNECTED constant when there is no plugin or it has no info, so callers
		// never get null.
		if (provider != null)
		{
			FiscalPrinterInfo fiscalPrinterInfo = provider.getInfo();
			if (fiscalPrinterInfo != null)
			{
				return fiscalPrinterInfo;
			}
		}
		return FiscalPrinterInfo.NOT_CONNECTED;
	}

	@Override
	public void resetOFDDestination()
	{
		ofNullable(provider).ifPresent(FiscalPrinterPlugin::resetOFDDestination);
	}

	@Override
	public boolean isFnAlmostFull()
	{
		return ofNullable(provider).map(FiscalPrinterPlugin::isFnAlmostFull).orElse(false);
	}

	/**
	 * Public so that the start sequence and fnRegistration can refresh the number that printing is
	 * checked against.
	 */
	public void setRegNumber(String regNumber)
	{
		this.regNumber = regNumber;
	}

	@Override
	public boolean lastDocumentHasOfdConfirmation()
	{
		return ofNullable(provider).map(FiscalPrinterPlugin::lastDocumentHasOfdConfirmation).orElse(false);
	}

	@Override
	public boolean isTax20Activate()
	{
		return ofNullable(provider).map(FiscalPrinterPlugin::isTax20Activate).orElse(false);
	}

	@Override
	public Path exportCRPT(long start, long finish, Consumer<String> listener, Consumer<Double> progress)
	{
		return getProvider().exportCRPT(start, finish, listener, progress);
	}

	@Override
	public long getLastRegistrationFD()
	{
		// Reports 1 when no plugin is loaded.
		return ofNullable(provider).map(FiscalPrinterPlugin::getLastRegistrationFD).orElse(1L);
	}

	@Override
	public boolean isOptionInfoActivated(LicenseOptionInfo optionInfo)
	{
		return ofNullable(provider).map(p -> p.isLicenseOptionActivated(optionInfo)).orElse(false);
	}

	@Override
	public void setViewCash(boolean value)
	{
		ofNullable(provider).ifPresent(p -> p.setViewCash(value));
	}

	@Override
	public boolean isShowTotals()
	{
		// Reports true when no plugin is loaded, unlike most boolean delegates here, which report
		// false.
		return ofNullable(provider).map(FiscalPrinterPlugin::isShowTotals).orElse(true);
	}

	@Override
	public boolean allowPrintGraphics()
	{
		return ofNullable(provider).map(FiscalPrinterPlugin::allowPrintGraphics).orElse(false);
	}

	@Override
	public boolean allowRequestFnDocument()
	{
		return ofNullable(provider).map(FiscalPrinterPlugin::allowRequestFnDocument).orElse(false);
	}

	@Override
	public FnDocument getFnDocumentByFd(long fdNumber)
	{
		return ofNullable(provider).map(plugin -> plugin.getFnDocumentByFd(fdNumber)).orElse(null);
	}

	@Override
	public boolean setWiFiSettings(String network, String password)
	{
		return ofNullable(provider).map(plugin -> plugin.setWiFiSettings(network, password)).orElse(false);
	}

	@Override
	public WiFiStatus getWiFiStatus()
	{
		return ofNullable(provider).map(FiscalPrinterPlugin::getWiFiStatus).orElse(null);
	}

	@Override
	public BufferedImage putLogo(Path imagePath)
	{
		return ofNullable(provider).map(plugin -> plugin.putLogo(imagePath)).orElse(null);
	}

	@Override
	public void removeLogo()
	{
		ofNullable(provider).ifPresent(FiscalPrinterPlugin::removeLogo);
	}

	@Override
	public boolean allowLogo()
	{
		return ofNullable(provider).map(FiscalPrinterPlugin::allowLogo).orElse(false);
	}

	@Override
	public int getLogoWidth()
	{
		// Width and height both report 0 without a plugin.
		return ofNullable(provider).map(FiscalPrinterPlugin::getLogoWidth).orElse(0);
	}

	@Override
	public int getLogoHeight()
	{
		return ofNullable(provider).map(FiscalPrinterPlugin::getLogoHeigth).orElse(0);
	}
}
