/*
 * Gathers a snapshot of a point-of-sale device and posts it to a statistics server: its settings,
 * fiscal printer state, crypto token, OS and hardware details, and discount data. start() caches
 * device identity and settings objects in fields and registers the instance with BundleManager.
 * sendStatistics() then queues work on a single-thread executor. That work builds a
 * StatisticsRequest from getStatisticsRequest and getStatisticsRequestData, posts it through
 * StatisticsServerHelper, and gives any non-null response to the consumer set by
 * setResponseConsumer. start() must run first, because building the request reads the cached
 * fields. On Windows, extra data come from wmic output parsed as Key=Value lines.
 */
package ru.cynelin.start.server.statistics;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.CashDrawerSettings;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.PrismaSettings;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.utils.NativeUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.user.VikiUserService;
import ru.vallera.viki.wifi.WiFi;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.semver.Version;
import ru.cynelin.start.server.statistics.domain.DiscountData;
import ru.cynelin.start.server.statistics.domain.StatisticsActivationInfo;
import ru.cynelin.start.server.statistics.domain.StatisticsLicense;
import ru.cynelin.start.server.statistics.domain.StatisticsRequest;
import ru.cynelin.start.server.statistics.domain.StatisticsRequestData;
import ru.cynelin.start.server.statistics.domain.StatisticsResponse;
import ru.cynelin.start.server.statistics.domain.StatisticsUserInfo;
import ru.cynelin.start.server.statistics.domain.SystemInfo;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.script.utm.UtmToken;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;

import static java.util.Optional.ofNullable;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBetween;
import static ru.vallera.pos.settings.SettingsManager.getSettings;
import static ru.vallera.pos.start.DeviceInfo.getInfo;
import static ru.cynelin.start.StartProductInfo.getInstance;
import static ru.cynelin.utils.formatters.Pattern.YYYYMMDD_HHmmss_dash_colon;
import static ru.cynelin.utils.time.Now.localDateTime;

public class StatisticsServerBridgeImpl implements StatisticsServerBridge {

    private static final Logger log = LoggerFactory.getLogger(StatisticsServerBridgeImpl.class);

    private static final String OS_CAPTION = "Caption";
    private static final String OS_VERSION = "Version";
    private static final String OS_ARCHITECTURE = "OSArchitecture";
    private static final String OS_MEMORY = "TotalVisibleMemorySize";
    /**
     * With /value, wmic prints one Key=Value line per property, and findstr /r /v "^$" drops the
     * empty lines. The four key constants filled into the format are the same strings the switch
     * in getSystemInfo matches against.
     */
    private static final String OS_COMMAND = String.format("wmic os get %s,%s,%s,%s /value | findstr /r /v \"^$\"", OS_CAPTION, OS_VERSION, OS_ARCHITECTURE, OS_MEMORY);
    /**
     * Lists the DeviceID of devices whose description contains usbccid. There is no findstr filter
     * here, so getWindowsUTMToken drops blank lines and a bare "DeviceID" line itself.
     */
    private static final String TOKEN_COMMAND = "wmic Path CIM_LogicalDevice where \"Description like '%usbccid%'\" get DeviceID /value";
    private static final String CPU_NAME = "Name";
    private static final String CPU_CORES = "NumberOfCores";
    private static final String CPU_LOGICAL_CORES = "NumberOfLogicalProcessors";
    /**
     * Same Key=Value layout as OS_COMMAND. CPU_NAME and CSPRODUCT_NAME are both "Name", but they
     * are matched in separate switches, one per command, so they never collide.
     */
    private static final String CPU_COMMAND = String.format("wmic cpu get %s,%s,%s /value | findstr /r /v \"^$\"", CPU_NAME, CPU_CORES, CPU_LOGICAL_CORES);
    private static final String CSPRODUCT_VENDOR = "Vendor";
    private static final String CSPRODUCT_NAME = "Name";
    private static final String CSPRODUCT_COMMAND = String.format("wmic csproduct get %s,%s /value | findstr /r /v \"^$\"", CSPRODUCT_VENDOR, CSPRODUCT_NAME);
    /**
     * 5 * 1000 = 5000, passed unchanged as the timeout argument of every execCommand call in this
     * class.
     */
    private static final Integer TIMEOUT = 5 * 1000;

    private final VikiCatalogService vikiCatalog;
    private final FiscalPrinter fp;
    private final VikiUserService users;
    private final Scales scales;
    private final StartLoyalService loyal;
    private final CommandLine commandLine;
    private final EgaisBridge egaisBridge;

    /**
     * Every statistics send runs on this one thread, so requests are built and posted one after
     * another and never on the caller's thread.
     */
    private final ExecutorService statisticsExecutor = ExecutorUtils.singleThreadWithMostRecentQueue(StatisticsServerBridgeImpl.class);
    /**
     * Assigned by the callback registered in start(), which may fire after start() returns. Read
     * when building request data, for the database startup duration.
     */
    private PostgresService postgresService;
    private StatisticsServerHelper statisticsHelper;
    /**
     * This field and the ones below up to cashDrawerSettings are filled only by start(). Until
     * then they are null, and request building dereferences them.
     */
    private String model;
    private String readableModel;
    private UUID uuid;
    private String deviceFactoryNumber;
    private EgaisSettings egaisSettings;
    private CashSettings cashSettings;
    private ServerSettings serverSettings;
    private BankSettings bankSettings;
    private AlcoholSettings alcoholSettings;
    private ERPSettings erpSettings;
    private StartSettings startSettings;
    private PrismaSettings prismaSettings;
    private CashDrawerSettings cashDrawerSettings;
    /**
     * Written by setResponseConsumer on the caller's thread. Read on the executor thread at the
     * moment each response arrives, so the consumer in place at that time is the one used.
     */
    private Consumer<StatisticsResponse> responseConsumer;

    public StatisticsServerBridgeImpl(FiscalPrinter fp, VikiCatalogService vikiCatalog, VikiUserService users,
                                      Scales scales, StartLoyalService loyal, CommandLine commandLine, EgaisBridge egaisBridge) {
        this.fp = fp;
        this.vikiCatalog = vikiCatalog;
        this.users = users;
        this.scales = scales;
        this.loyal = loyal;
        this.commandLine = commandLine;
        this.egaisBridge = egaisBridge;
    }

    /**
     * Snapshots license identity, device model and all settings objects once. Settings changed
     * later are seen only if getSettings returns the same live objects.
     */
    public void start() {
        LicenseSettings licenseSettings = getSettings(LicenseSettings.class);
        uuid = licenseSettings.getUUID();
        deviceFactoryNumber = licenseSettings.getFactoryNumber();
        model = getInfo().getVikiDevice().name();
        readableModel = getInfo().getModelName();
        egaisSettings = getSettings(EgaisSettings.class);
        cashSettings = getSettings(CashSettings.class);
        bankSettings = getSettings(BankSettings.class);
        alcoholSettings = getSettings(AlcoholSettings.class);
        serverSettings = getSettings(ServerSettings.class);
        erpSettings = getSettings(ERPSettings.class);
        startSettings = getSettings(StartSettings.class);
        prismaSettings = getSettings(PrismaSettings.class);
        cashDrawerSettings = getSettings(CashDrawerSettings.class);
        statisticsHelper = new StatisticsServerHelper();
        // Publishes this instance under the StatisticsServerBridge interface type, so other code
        // can look it up through BundleManager.
        BundleManager.add(StatisticsServerBridge.class, this);
        // Does not block. The lambda stores the PostgresService bean whenever VikiBundleManager
        // makes it available.
        VikiBundleManager.getBeanWhenAvailable(PostgresService.class, obj -> postgresService = obj);
    }

    @Override
    public void sendStatistics() {
        // The lambda returns null, so it is submitted as a Callable. Its Future is discarded,
        // which is why every exception is caught and logged inside rather than left in the Future.
        statisticsExecutor.submit(() -> {
            try {
                // The generic result of postRequestWrapper is cast to StatisticsResponse. A null
                // result is tolerated by the check below.
                StatisticsResponse response = (StatisticsResponse) statisticsHelper.postRequestWrapper(getStatisticsRequest());
                // With no consumer registered, the server's response is dropped after a successful
                // post.
                if (response != null && responseConsumer != null) {
                    responseConsumer.accept(response);
                }
            } catch (Exception e) {
                log.error("Unable to send statistics", e);
            }
            return null;
        });
    }

    @Override
    public void setResponseConsumer(Consumer<StatisticsResponse> responseConsumer) {
        this.responseConsumer = responseConsumer;
    }

    private StatisticsRequest getStatisticsRequest() {
        // These placeholder values go out whenever the printer is not connected, so a request is
        // still sent without printer data.
        String fiscalModel = "PRINTER_ERROR";
        String readableFiscalModel = "Ошибка принтера";
        if (fp.isConnected()) {
            fiscalModel = fp.getInfo().getFiscalModel().name();
            readableFiscalModel = fp.getInfo().getReadableFiscalModelName();
        }
        // Carries the product's old-style version here, while getStatisticsRequestData also
        // records the current version and product name inside the payload.
        return new StatisticsRequest(
                uuid,
                getInstance().getOldVersion(),
                model,
                readableModel,
                fiscalModel,
                readableFiscalModel,
                getStatisticsRequestData());
    }

    private StatisticsRequestData getStatisticsRequestData() {
        StatisticsRequestData result = new StatisticsRequestData();
        result.setProduct(getInstance().getProduct());
        result.setVersion(getInstance().getVersion().toString());


        try {
            // Each visible user is converted with StatisticsUserInfo.fromUserInfo. rolesCount is
            // just the list size. On an exception both fields stay unset and the rest of the data
            // is still collected.
            List<StatisticsUserInfo> userInfo = users.getAllVisibleUsers().stream().map(StatisticsUserInfo::fromUserInfo).collect(Collectors.toList());
            result.setRoles(userInfo);
            result.setRolesCount(userInfo.size());
        } catch (Exception e) {
            log.error("Error on get user info", e);
        }

        // Every printer field is read inside one try, so an exception part-way leaves the fields
        // after it unset but keeps those already written.
        if (fp.isConnected()) {
            try {
                FiscalPrinterInfo fpInfo = fp.getInfo();

                result.setKktFactoryNumber(fpInfo.getFactoryNumber());

                // Tax and work modes are reported only when the printer uses an FN. Otherwise they
                // stay unset.
                if (fpInfo.useFN()) {
                    result.setTaxMode(fpInfo.getTaxModes());
                    result.setWorkMode(fpInfo.getWorkModes());
                }

                result.setKktActivationDate(fpInfo.getRegistrationDateTime());
                result.setKktExpireDate(fpInfo.getExpirationDate());
                // A null ComProxy version is sent as null rather than as the string "null".
                result.setComProxyVersion(ofNullable(fpInfo.getComProxyVersion()).map(Version::toString).orElse(null));
                FiscalPrinterFirmware firmware = fpInfo.getFirmware();
                result.setFirmwareId(firmware.getId());
                result.setFirmwareVersion(firmware.getVersionWithBuild());
                result
                        .setUseFn(fpInfo.useFN())
                        .setKktRegistered(fpInfo.isFNRegistered())
                        .setOfdAddress(fpInfo.getOfdFullAddress());

                // Only activated licenses are kept. Each becomes a StatisticsActivationInfo
                // holding its description, code and expire date.
                result.setLicense(new StatisticsLicense(fpInfo.getLicenses().values().stream().filter(LicenseInfo::isActivated).
                        map(e -> new StatisticsActivationInfo(e.getDescription(), e.getCode(), e.getExpireDate())).collect(toList())));

            } catch (Exception e) {
                log.error("Error on get fiscal printer information", e);
            }
        } else {
            // When disconnected, no printer fields are set, and the printer's error state is
            // logged instead.
            log.warn("Unable to prepare fiscal printer information: {}", fp.getErrorState());
        }

        try {
            // Usable space of the file store holding the working directory, converted from bytes
            // to MiB. For example, 5368709120 bytes / 1024 / 1024 = 5120.
            result.setFreeSpace(Files.getFileStore(Paths.get("")).getUsableSpace() / 1024 / 1024);
        } catch (Exception e) {
            log.error("Error on get free space", e);
        }

        result
                .setUseAcceptance(egaisSettings.isUseAcceptance())
                .setUseLocalUtm(egaisSettings.isUseLocalUTM())
                .setUtmVersion(egaisSettings.getLastUsedUTMVersion())
                .setJacartaCertificateExpire(egaisSettings.getUtmTokenCertificateExpire())
                .setUseSaleRegistration(egaisSettings.isUseSaleRegistration())
                .setEgaisTax(egaisSettings.getDefaultTax())
                .setScanBarcodesOnAccept(egaisSettings.isScanBarcodesOnAccept());

        // On Windows, the token type is detected from attached USB devices instead of taken from
        // settings. The certificate expiry already set from settings is replaced only when
        // settings hold none, and then only a rutoken can supply one.
        if (SystemUtils.IS_OS_WINDOWS) {
            result.setSystemInfo(getSystemInfo());
            String tokenName = getWindowsUTMToken().name();
            result.setUtmToken(tokenName);
            if (egaisSettings.getUtmTokenCertificateExpire() == null) {
                result.setJacartaCertificateExpire(getWindowsCertificateExpire(tokenName));
            }
        } else {
            // Outside Windows, the last token recorded in EGAIS settings is reported, together
            // with its custom-PIN flag.
            result.setUtmToken(egaisSettings.getLastUsedUtmToken().name());
            result.setUtmTokenHasCustomPin(egaisSettings.getUtmTokenHasCustomPin());
        }

        // Plain copy of settings and service values. Any exception thrown in this chain is not
        // caught here; it ends the whole send, and sendStatistics logs it.
        result
                .setDeviceFactoryNumber(deviceFactoryNumber)
                .setShopName(cashSettings.getShopName())
                .setShopAddress(cashSettings.getShopAddress())
                .setShopOrganization(cashSettings.getShopOrganization())
                .setInn(cashSettings.getShopINN())
                .setKpp(cashSettings.getShopKPP())
                .setUseSummarizeMode(cashSettings.isUseSummarizeCash())
                .setSummarizeTax(cashSettings.getSummarizeTax())
                .setUseDepartReport(cashSettings.isPrintDepartReport())
                .setUseAutoWithdrawal(cashSettings.isAutoWithdrawal())
                .setCashNumber(cashSettings.getCashNumber())
                .setUseOutflow(cashSettings.isUseOutflow())
                .setUseLockScreen(startSettings.isUseLockScreen())
                .setUseDefer(cashSettings.isUseDefer())
                .setDeferCount(cashSettings.getDeferCount())
                .setRounding(loyal.getRounding())
                .setDiscounts(getDiscountsData())
                .setUseTimeRestrictions(alcoholSettings.isTimeRestrictionEnabled())
                .setTimeRestrictions(alcoholSettings.isTimeRestrictionEnabled() ? vikiCatalog.getRestrictionsMap() : null)
                .setUseRoles(users.isUserDivisionMode())
                .setKabinetUser(serverSettings.getOwner())
                .setKabinetSearch(serverSettings.isKabinetSearchEnabled())
                .setUniqueDocNumbers(erpSettings.isUniqueDocNumbers())
                .setAlcTypeCodeInSaleReport(erpSettings.isAlcTypeCodeInSaleReport())
                .setTareOpeningInSaleReport(erpSettings.isTareOpeningInSaleReport())
                .setUseExportWaybills(erpSettings.isExportWaybills())
                .setLastImport1C(erpSettings.getLastImportTime())
                .setLastReport1C(erpSettings.getLastReportTime())
                .setLastWaybillExport1C(erpSettings.getLastWaybillExport1C())
                .setLastProcessedFlagFileName(startSettings.getLastProcessedFlagFileName())
                .setLastStartUpDuration(startSettings.getLastStartUpDuration())
                .setLastSplashDuration(startSettings.getLastSplashDuration())
                .setLastDatabaseStartupDuration(postgresService.getStartUpDuration())
                .setUseWifi(SystemUtils.IS_OS_WINDOWS ? null : WiFi.getInstance().isEnabled())
                .setUseEthernet(NativeUtils.getInstanse().isEthernetLinked())
                .setScales(scales.getCurrentProvider() == null ? null : scales.getCurrentProvider().getProvider())
                .setTiles(vikiCatalog.getTilesCountList())
                .setTilesWithImages(vikiCatalog.getTilesWithImagesCount())
                .setBank(bankSettings.getCurrentBankProvider())
                .setTimeZone(TimeZone.getDefault().getID())
                .setUsePrisma(prismaSettings.isUsePrisma())
                .setOpenDrawerOnAutoWithdrawal(cashDrawerSettings.isOpenOnAutoWithdrawal())
                .setUseCloseDrawerEvent(cashDrawerSettings.useCloseEvent())
                .setBackgroundUpdatesDownload(serverSettings.isBackgroundDownload())
                .setSearchParams(cashSettings.getSearchSettings());

        // GOST certificate data are requested only when the bridge was supplied and either
        // acceptance or sale registration is enabled.
        if (egaisBridge != null && (egaisSettings.isUseAcceptance() || egaisSettings.isUseSaleRegistration())) {
            result.setGostCertificateData(egaisBridge.getGostCertificateData());
        }

        return result;
    }

    /**
     * Applies only when the detected token name equals "rutoken", ignoring case. It keeps
     * certificates valid right now, with a start before now and an end after now, and formats the
     * latest end date. It returns null for other tokens, when no certificate is valid, or when
     * reading the token throws.
     */
    private String getWindowsCertificateExpire(String tokenName) {
        if (equalsIgnoreCase(tokenName, "rutoken")) {
            try {
                return Rutoken.INSTANCE.getCertificates().stream()
                        .filter(s -> s.getInfo().getDateFrom().isBefore(localDateTime()) && s.getInfo().getDateTo().isAfter(localDateTime()))
                        .max(Comparator.comparing(s -> s.getInfo().getDateTo()))
                        .map(s -> s.getInfo().getDateTo().format(YYYYMMDD_HHmmss_dash_colon.formatter()))
                        .orElse(null);

            } catch (Exception e) {
                log.warn("Can't get expire date for rutoken certificate", e);
            }
        }
        return null;
    }

    /**
     * Classifies the first non-blank, non-header line of wmic output. For example,
     * "DeviceID=USB\VID_24DC&PID_0101\123" gives tmp "VID_24DC&PID_0101", vid "24DC" and pid
     * "0101", so the result is jacarta. findFirst means later lines are never examined.
     */
    private UtmToken getWindowsUTMToken() {
        try {
            return commandLine.execCommand(TOKEN_COMMAND, TIMEOUT).stream()
                    .filter(s -> !equalsIgnoreCase(s, "DeviceID") && isNotBlank(s))
                    .map(s -> {
                        // substringBetween returns null when a marker is missing, and that null
                        // passes through to vid and pid. equalsIgnoreCase then returns false, so
                        // such a line ends as not_inserted.
                        String tmp = substringBetween(s, "USB\\", "\\");
                        String vid = substringBetween(tmp, "VID_", "&");
                        String pid = substringAfter(tmp, "PID_");
                        // Vendor 0A89 maps to rutoken whatever the product id. Vendor 24DC needs
                        // product 0101 or 0402, and any other product id falls through to
                        // not_inserted.
                        if (equalsIgnoreCase(vid, "0A89")) {
                            return UtmToken.rutoken;
                        }
                        if (equalsIgnoreCase(vid, "24DC")) {
                            if (equalsIgnoreCase(pid, "0101")) {
                                return UtmToken.jacarta;
                            }
                            if (equalsIgnoreCase(pid, "0402")) {
                                return UtmToken.jacarta2;
                            }
                        }
                        return UtmToken.not_inserted;
                    }).findFirst().orElse(UtmToken.not_inserted);
        } catch (CommandLineException e) {
            return UtmToken.not_inserted;
        }
    }

    /**
     * Screen size and the three wmic queries each sit in their own try. A failure in one leaves
     * only its own SystemInfo fields unset.
     */
    private SystemInfo getSystemInfo() {
        SystemInfo info = new SystemInfo();
        try {
            Dimension systemScreen = Toolkit.getDefaultToolkit().getScreenSize();
            info
                    .setScreenWidth(systemScreen.width)
                    .setScreenHeight(systemScreen.height);
        } catch (Exception e) {
            log.error("Exception on get screen size", e);
        }
        try {
            // Each line is split on "=" into key and value. An exception inside forEach, for
            // example a line with no "=" or an unparsable number, stops the remaining lines of
            // that command only.
            commandLine.execCommand(OS_COMMAND, TIMEOUT).stream()
                    .map(s -> s.split("="))
                    .forEach(s -> {
                        switch (s[0]) {
                            case OS_CAPTION:
                                // Only the caption is trimmed. The other values are stored exactly
                                // as split from the line.
                                info.setOSName(StringUtils.trim(s[1]));
                                break;
                            case OS_VERSION:
                                info.setOSVersion(s[1]);
                                break;
                            case OS_MEMORY:
                                // The raw integer is divided by 1024 using integer division. For
                                // example, 8388608 becomes 8192.
                                info.setMemory(Integer.parseInt(s[1]) / 1024);
                                break;
                            case OS_ARCHITECTURE:
                                info.setOSArchitecture(s[1]);
                                break;
                            default:
                                break;
                        }
                    });
        } catch (Exception e) {
            log.error("Exception on get os info", e);
        }
        try {
            commandLine.execCommand(CPU_COMMAND, TIMEOUT).stream()
                    .map(s -> s.split("="))
                    .forEach(s -> {
                        switch (s[0]) {
                            case CPU_CORES:
                                // Integer.valueOf throws on non-numeric text, and the surrounding
                                // catch logs it as a CPU info error.
                                info.setCpuCores(Integer.valueOf(s[1]));
                                break;
                            case CPU_LOGICAL_CORES:
                                info.setCpuLogicalCores(Integer.valueOf(s[1]));
                                break;
                            case CPU_NAME:
                                info.setCpuName(s[1]);
                                break;
                            default:
                                break;
                        }
                    });
        } catch (Exception e) {
            log.error("Exception on get cpu info", e);
        }
        try {
            // Device name and vendor come from the csproduct query. Keys other than Name and
            // Vendor are ignored.
            commandLine.execCommand(CSPRODUCT_COMMAND, TIMEOUT).stream()
                    .map(s -> s.split("="))
                    .forEach(s -> {
                        switch (s[0]) {
                            case CSPRODUCT_NAME:
                                info.setDeviceName(s[1]);
                                break;
                            case CSPRODUCT_VENDOR:
                                info.setDeviceVendor(s[1]);
                                break;
                            default:
                                break;
                        }
                    });
        } catch (Exception e) {
            log.error("Exception on get csproduct info", e);
        }
        return info;
    }

    /**
     * Counts actions per distinct set of plugin types. For example, sets {A}, {A} and {A,B} give
     * {A}=2 and {A,B}=1. Manual actions are reached through two getAction() calls and counted
     * separately from all the others. Returns null on any exception, and that null is sent as the
     * discounts field.
     */
    @SuppressWarnings("unchecked")
    private DiscountData getDiscountsData() {
        try {
            Map<Set<ActionPluginRegistry>, Long> manual = loyal.getManualActions().stream()
                    .map(a -> a.getAction().getAction().getPluginTypeSet())
                    .collect(groupingBy(identity(), counting()));
            Map<Set<ActionPluginRegistry>, Long> actions = loyal.getAllActionsWithoutManual().stream()
                    .map(AdvertisingActionEntity::getPluginTypeSet)
                    .collect(groupingBy(identity(), counting()));
            return new DiscountData(manual, actions);
        } catch (Exception e) {
            log.error("Error on getting discount statistic", e);
        }
        return null;
    }
}
