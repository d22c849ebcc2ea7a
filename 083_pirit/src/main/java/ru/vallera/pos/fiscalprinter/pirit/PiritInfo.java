/*
 * Reads the state of a connected fiscal register once, in the constructor, through a connector,
 * and keeps the results in fields for later queries. The constructor first decodes status bits,
 * then sends a fixed sequence of info requests: INN, Wi-Fi, factory number, paper width, licenses,
 * registration data, printer serial, FN data, tax and work modes, and OFD settings. It reads the
 * FN number last, and that can switch the object to a no-FN training setup. fillFnInfo,
 * fillTaxAndWorkModes and getFieldSafe log and absorb failures, so a partly answering device still
 * yields an object. Accessors combine the stored values with firmware version checks to answer
 * capability questions.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.OfdProviderSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.key.CynelinKeyData;
import ru.cynelin.key.CynelinKeyParser;
import ru.cynelin.semver.Version;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.start.services.driver.VikiDriverService;

/**
 * Класс для хранения информации о подключенной онлайн кассе этого семейства
 */
public class PiritInfo extends LitePiritInfo implements FiscalPrinterInfo {

    private static final Logger log = LoggerFactory.getLogger(PiritInfo.class);
    //распознаёт любые порты, кроме WiFi
    public static final Pattern PORT_NOT_WIFI = Pattern.compile("(/dev/ttyS\\d+)|(COM\\d+)|((TCP):((localhost)|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})):\\d+)");
    /**
     * ИНН владельца ккм
     */
    private final String inn;
    /**
     * Признак необходимости начала работы
     */
    private final boolean isNeedStartWork;
    /**
     * Признак фискального режима ККМ
     */
    private final boolean isFiscalMode;
    /**
     * Признак ошибки закрытия документа
     */
    private final boolean isErrorCloseDoc;
    /**
     * Признак открытия документа
     */
    private final boolean isOpenDoc;
    /**
     * Признак закрытого архива ККТ
     */
    private final boolean isArchiveClosed;
    /**
     * Признак авторизации
     */
    private final boolean isAuthorized;
    /**
     * Серийный номер принтера
     */
    private String printerSerialNumber;
    /**
     * Признак использования для печати широкой ленты
     */
    private final boolean useWidePaper;
    /**
     * Налоговые режимы
     */
    private Set<TaxMode> taxModes = Collections.emptySet();
    /**
     * Режимы работы
     */
    private Set<WorkMode> workModes = Collections.emptySet();
    /**
     * Признак регистрации ФН
     */
    private final boolean registered;
    /**
     * Дата и время регистрации ФН.
     */
    private LocalDateTime registrationDateTime;
    /**
     * Дата истечения срока регистрации ФН.
     */
    private LocalDate expirationDate;
    /**
     * Полный адрес ОФД
     */
    private String ofdFullAddress;
    /**
     * Set by fillFnInfo: true when the value at index 2 of FN info request 14 is zero.
     */
    private boolean isTestFN;
    /**
     * Stays NON_FFD unless fillFnInfo reads a version or the constructor's no-FN branch forces FFD
     * 1.05.
     */
    private FFDVersion ffdVersion = FFDVersion.NON_FFD;
    /**
     * Заводской номер ККТ
     */
    private final String factoryNumber;
    /**
     * True only when the firmware reports Wi-Fi support and bit 4 of value 1 of info request 22 is
     * set.
     */
    private final boolean hasWiFiHardware;
    /**
     * Supplies the stored key that fillLicenses validates for PIRIT_2F; keyActivation writes a new
     * key into it.
     */
    private final LicenseSettings licenseSettings;
    /**
     * Номер ФН
     */
    private final String fnNumber;
    /**
     * Версия ФН, полученная из ККТ
     */
    private String fnVersion;
    /**
     * Версия ККТ
     */
    private String kktVersion;
    /**
     * Максимальная версия ФФД, поддерживаемая ФН
     */
    private FFDVersion maxFfdFnVersion = FFDVersion.FFD_v1_05;
    /**
     * Регистрационный номер
     */
    private String regNum;
    /**
     * Информация о лицензиях ККТ
     */
    private CynelinKeyData cynelinKeyData;
    /**
     * Версия компонента ComProxy
     */
    private Version comProxyVersion;
    /**
     * Дополнительные режимы работы
     */
    private int addWorkMode;
    /**
     * Keeps this default when the device has no FN or is autonomous; otherwise the constructor
     * replaces it with the OFD URL from the device config.
     */
    private String fnsUrl = "www.nalog.gov.ru";
    /**
     * True only when the firmware allows the new additional-mode scheme and FN info request 24
     * returns 1 at index 1.
     */
    private boolean newAddModeCompatible;

    /**
     * Both services are assigned by callbacks passed to VikiBundleManager.getBeanWhenAvailable and
     * stay null until those run, so every reader wraps them in Optional.
     */
    private ComProxyService comProxy;
    private VikiDriverService vikiDriver;

    /**
     * Считывает информацию о ККТ через переданный коннектор
     *
     * @param pc коннектор
     *
     * @throws FiscalPrinterException при ошибке получения информации
     */
    PiritInfo(IPiritConnector pc) throws FiscalPrinterException {
        super(pc);
        // Must be assigned before fillLicenses runs below, because the PIRIT_2F branch reads the
        // stored key from it.
        licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
        VikiBundleManager.getBeanWhenAvailable(ComProxyService.class, obj -> comProxy = obj);
        VikiBundleManager.getBeanWhenAvailable(VikiDriverService.class, obj -> vikiDriver = obj);

        InDataPacket status;
        status = pc.sendStatusRequest();
        // Status bytes 0 to 2 are all decoded below, so a shorter answer is rejected before any of
        // them is read.
        if (status.getCountValue() < 3) {
            throw new FiscalPrinterException("Invalid length of PiritInfo GET_STATUS");
        }
        try {
            // A clear bit means the flag is true for authorization, fiscal mode and registration;
            // a set bit means true for start-work, closed archive and close error.
            isAuthorized = !BytesUtils.hasBit(status.getIntValue(0), 5);
            isNeedStartWork = BytesUtils.hasBit(status.getIntValue(1), 0);
            isFiscalMode = !BytesUtils.hasBit(status.getIntValue(1), 1);
            isArchiveClosed = BytesUtils.hasBit(status.getIntValue(1), 4);
            registered = !BytesUtils.hasBit(status.getIntValue(1), 5);
            isErrorCloseDoc = BytesUtils.hasBit(status.getIntValue(2), 7);
            // младшие пять битов описывают тип открытого документа
            isOpenDoc = (status.getLongValue(2) & 0x1fL) != 0;
            // getStringValueNull lets the INN stay null when the device returns no value.
            inn = pc.sendRequest(Command.GET_INFO, 3).getStringValueNull(1);
            // Short-circuit evaluation sends info request 22 only when the firmware supports
            // Wi-Fi.
            hasWiFiHardware = getFirmware().isWiFiSupported() && BytesUtils.hasBit(pc.sendRequest(Command.GET_INFO, 22).getIntValue(1), 4);
            // A failure here is only logged, so a missing Wi-Fi version never aborts construction;
            // with no hardware the version is set to null.
            try {
                getFirmware().setWiFiModuleVersion(hasWiFiHardware ? Version.of(pc.sendRequest(Command.GET_WIFI_VERSION, 71).getStringValue(1)) : null);
            } catch (Exception e) {
                log.warn("Can't get WiFi module version. Exception is {}", e.getMessage());
            }
            // A blank factory number becomes null, and that null later feeds regNum and the
            // license data.
            factoryNumber = StringUtils.trimToNull(pc.sendRequest(Command.GET_INFO, 1).getStringValue(1));
            // A value of 0 means wide paper; any other value means narrow paper, and
            // getMaxRequisitesLength then caps requisites at 40.
            useWidePaper = pc.sendRequest(Command.GET_INFO, 16).getLongValue(1) == 0;
            // Runs after factoryNumber is assigned, because both license branches build their key
            // data from it.
            fillLicenses(pc);

            // The registration number is requested only in fiscal mode; getFieldSafe turns a
            // failed request into null instead of an exception.
            if (isFiscalMode) {
                regNum = StringUtils.trimToNull(
                        getFieldSafe(() -> pc.sendRequest(Command.GET_INFO, 4), p -> p.getStringValue(1)));

                // Expiration and registration dates are read only when an FN is used and the
                // registered bit allows it; otherwise they stay null.
                if (isFNRegistered()) {
                    expirationDate = getFieldSafe(() -> pc.sendRequest(Command.GET_INFO, 14), p -> p.getDateValue(1));
                    registrationDateTime = getFieldSafe(() -> pc.sendRequest(Command.GET_FN_INFO, 4),
                            p -> p.getDateAndTimeValues(1, 2));
                }
            }
            // A device without an FN and without a registration number falls back to its factory
            // number.
            if (regNum == null && !useFN()) {
                regNum = factoryNumber;
            }
            getPrinterInfo(pc);
            // The FN details, the modes and the OFD config are loaded only for devices that use an
            // FN.
            if (useFN()) {
                fillFnInfo(pc);
                fillTaxAndWorkModes(pc);
                // PiritConfig receives this object while it is still being built, so it sees only
                // the fields assigned above this line.
                PiritConfig piritConfig = new PiritConfig(pc, this);
                if (!isAutonomic()) {
                    String ofdName = piritConfig.getOfdName();
                    String ofdInn = piritConfig.getOfdInn();
                    String ofdHost = piritConfig.getOfdHost();
                    int ofdPort = piritConfig.getOfdPort();
                    fnsUrl = piritConfig.getOfdUrl();
                    // The address is built only for a non-blank host; for example host h with port
                    // 7777 gives "h:7777".
                    if (StringUtils.isNotBlank(ofdHost)) {
                        ofdFullAddress = ofdHost + ':' + ofdPort;
                    }
                    String oismHost = null;
                    Integer oismPort = null;
                    // OISM host and port are resolved only for FFD 1.2; otherwise both stay null
                    // in the provider built below.
                    if (useFfd12()) {
                        String ofdId = OfdProvider.getIdByAddress(ofdHost);
                        OfdProviderSettings allOfd = SettingsManager.getSettings(OfdProviderSettings.class);
                        oismHost = piritConfig.getStrValueTableSettings(PiritConfigParameter.OISM_HOST);
                        oismPort = piritConfig.getIntValueTableSettings(PiritConfigParameter.OISM_PORT);

                        if (oismHost == null || "0.0.0.0".equals(oismHost)) {
                            oismHost = "taxcom_test".equals(ofdId) ? OfdProvider.TAXCOM_TEST.getOismHost() : allOfd.getOismHost(ofdId);
                        }

                        // A zero port is replaced by the default in the same way as the host
                        // above.
                        if (oismPort == 0) {
                            oismPort = "taxcom_test".equals(ofdId) ? OfdProvider.TAXCOM_TEST.getOismPort() : allOfd.getOismPort(ofdId);
                        }
                    }
                    // Publishes the OFD provider read from the device into the shared OfdSettings,
                    // replacing the one stored there.
                    SettingsManager.getSettings(OfdSettings.class).setOfdProvider(
                            new OfdProvider(ofdName, ofdInn, ofdHost, ofdPort, fnsUrl, oismHost, oismPort));

                }
            }
            // The FN number is read for every device, including those for which useFN() was false
            // above.
            fnNumber = StringUtils.trimToNull(pc.sendRequest(Command.GET_FN_INFO, 1).getStringValue(1));
            //пустой или замаскированный номер ФН обозначает отсутствие ФН
            if (fnNumber == null || "************".equals(fnNumber)) {
                // Without an FN the device runs in training mode with FFD 1.05, every tax mode
                // except ENVD, the available work modes and EXCISE, and its factory number as
                // registration number.
                useFN = false;
                trainingMode = true;
                regNum = factoryNumber;
                ffdVersion = FFDVersion.FFD_v1_05;
                taxModes = TaxMode.getAllModes().filter(t -> t != TaxMode.ENVD).collect(Collectors.toSet());
                workModes = WorkMode.availableValues(ffdVersion, true, false);
                workModes.add(WorkMode.EXCISE);
            }
        } catch (FiscalPrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalPrinterException("Unable to get pirit info", e);
        }
    }

    /**
     * For models other than PIRIT_2F, licenses come from activation request 4: the count is at
     * index 2 and entries start at index 3, so a count of 2 reads indices 3 and 4. Entries that
     * parse to null are dropped. Duplicate codes make toMap throw IllegalStateException, which
     * this method does not catch. PIRIT_2F instead validates the key stored in settings.
     */
    void fillLicenses(IPiritConnector pc) {
        try {
            if (getFiscalModel() != VikiFiscalModel.PIRIT_2F) {
                InDataPacket resultPacket = pc.sendRequest(Command.KEY_ACTIVATION, 4);
                Map<Integer, LicenseInfo> licenses = IntStream.range(3, 3 + resultPacket.getIntValue(2))
                        .mapToObj(i -> PiritUtils.parseLicense(resultPacket.getStringValueNull(i)))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(LicenseInfo::getCode, Function.identity()));
                // Default licenses fill every code the device did not report, so the lookups by
                // code below find an entry.
                CynelinKeyData.DEFAULT_LICENSES.forEach(licenses::putIfAbsent);
                LicenseInfo allInclusive = licenses.get(0);
                // When license code 0 is active, its status and expire date are copied onto every
                // default license code.
                if (allInclusive.isActive()) {
                    CynelinKeyData.DEFAULT_LICENSES.forEach((code, licenseInfo) -> licenses.get(code)
                            .setStatus(allInclusive.getStatus())
                            .setExpireDate(allInclusive.getExpireDate()));
                }
                cynelinKeyData = new CynelinKeyData(factoryNumber).setLicenses(licenses).initAlwaysTurnedOn();
            } else {
                // A key that fails validation is logged and replaced by key data with only the
                // always-on licenses.
                try {
                    cynelinKeyData = CynelinKeyParser.validate(factoryNumber, licenseSettings.getCynelinKey());
                    log.debug("cynelinKeyData for ENVD-device or Pirit2F:\n{}", cynelinKeyData);
                } catch (Exception e) {
                    log.warn("CynelinKey for ENVD-device or Pirit2F error. Exception is {}", e.getMessage());
                    cynelinKeyData = new CynelinKeyData(factoryNumber).initAlwaysTurnedOn();
                }
            }
        } catch (FiscalPrinterException e) {
            log.warn("Can't fill activations info. Exception is {}", e.getMessage());
        }
    }

    /**
     * FN info request 14 gives the FN version, test flag, FFD version and KKT version. Request 22
     * gives the highest FFD the FN supports. Any exception stops filling, leaves the remaining
     * fields at their defaults and is only logged.
     */
    private void fillFnInfo(IPiritConnector pc) {
        try {
            InDataPacket fnInfo = pc.sendRequest(Command.GET_FN_INFO, 14);
            fnVersion = fnInfo.getStringValue(1);
            isTestFN = fnInfo.getLongValue(2) == 0;
            // Packets with more than three values take the FFD id from index 3 and the KKT version
            // from index 4; shorter packets default to FFD 1.0 and "Unknown".
            if (fnInfo.getCountValue() > 5) {
                ffdVersion = FFDVersion.forId(fnInfo.getIntValue(3));
                kktVersion = fnInfo.getStringValue(4);
            } else if (fnInfo.getCountValue() > 3) {
                ffdVersion = FFDVersion.forId(fnInfo.getIntValue(3));
                kktVersion = fnInfo.getStringValue(4);
            } else {
                ffdVersion = FFDVersion.FFD_v1_0;
                kktVersion = "Unknown";
            }
            // Maps the FN code at index 2: 1 gives 1.05, 3 gives 1.1 and 4 gives 1.2; any other
            // code, including 2, gives NON_FFD.
            switch (pc.sendRequest(Command.GET_FN_INFO, 22).getIntValue(2)) {
                case 1:
                    maxFfdFnVersion = FFDVersion.FFD_v1_05;
                    break;
                case 3:
                    maxFfdFnVersion = FFDVersion.FFD_v1_1;
                    break;
                case 4:
                    maxFfdFnVersion = FFDVersion.FFD_v1_2;
                    break;
                default:
                    maxFfdFnVersion = FFDVersion.NON_FFD;
                    break;
            }
            // Short-circuit evaluation sends FN info request 24 only when the firmware allows the
            // new additional mode.
            newAddModeCompatible = getFirmware().isNewAddModeCompatible() && pc.sendRequest(Command.GET_FN_INFO, 24).getIntValue(1) == 1;
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Info request 23 carries the tax mode mask at index 1, the work mode mask at index 2 and the
     * additional work mode bits at index 3. On failure the modes keep their earlier values.
     */
    private void fillTaxAndWorkModes(IPiritConnector pc) {
        try {
            InDataPacket workAndTaxModes = pc.sendRequest(Command.GET_INFO, 23);
            taxModes = TaxMode.forMask(workAndTaxModes.getIntValue(1));
            workModes = WorkMode.forMask(workAndTaxModes.getIntValue(2));
            // With FFD 1.2, every work mode that is an available agent is added on top of the
            // device mask.
            if (useFfd12()) {
                workModes.addAll(Arrays.stream(WorkMode.values()).filter(WorkMode::availableAgent)
                        .collect(Collectors.toSet()));
            }
            addWorkMode = workAndTaxModes.getIntValue(3);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    public static void main(String[] args) {
        System.out.println(WorkMode.toAvailableAgents(WorkMode.forMask(0b1111111L)).map(WorkMode::getShortLabel)
                .collect(Collectors.joining(", ")));
    }

    /**
     * Firmware with an id below 611 has no printer serial request, so the serial stays null.
     */
    private void getPrinterInfo(IPiritConnector pc) {
        if (getFirmware().getId() < 611) {
            return;
        }
        printerSerialNumber = getFieldSafe(() -> pc.sendRequest(Command.GET_SERVICE_INFO, 12), p -> p.getStringValue(1));
    }

    /**
     * Wraps both the request and the mapping in one try, so a transport error or a bad packet
     * index each yield null and a warning instead of an exception.
     */
    private <T> T getFieldSafe(Supplier<InDataPacket> packetSupplier, Function<InDataPacket, T> mapper) {
        try {
            return mapper.apply(packetSupplier.get());
        } catch (Exception e) {
            log.warn("Could not get field value, will return null. {}.message: {}", getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    boolean isNeedStartWork() {
        return isNeedStartWork;
    }

    @Override
    public boolean isFiscalMode() {
        return isFiscalMode;
    }

    boolean isErrorCloseDoc() {
        return isErrorCloseDoc;
    }

    boolean isOpenDoc() {
        return isOpenDoc;
    }

    /**
     * Reports the closed-archive status bit read at construction.
     */
    public boolean isFNClosed() {
        return isArchiveClosed;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public String getPrinterFirmwareVersion() {
        return getFirmware().getVersionWithBuild();
    }

    /**
     * Получить серийный номер принтера (для прошивок начиная с 611)
     */
    public String getPrinterSerialNumber() {
        return printerSerialNumber;
    }

    boolean isWidePaper() {
        return useWidePaper;
    }

    /**
     * Requires an FN in use as well as the registered status bit, so a device without an FN is
     * never reported as registered.
     */
    public boolean isFNRegistered() {
        return useFN() && registered;
    }

    /**
     * Максимальная длина реквизита в зависимости от ширины бумаги
     *
     * @return длина реквизита
     */
    int getMaxRequisitesLength() {
        // Wide paper uses the model's limit; narrow paper is fixed at 40 characters.
        return useWidePaper ? getModel().getCapabilities().getMaxRequisitesLength() : 40;
    }

    public LocalDateTime getRegistrationDateTime() {
        return registrationDateTime;
    }

    public String getOfdFullAddress() {
        // Autonomous devices report no OFD address even when one was stored.
        return isAutonomic() ? null : ofdFullAddress;
    }

    public boolean isTestFN() {
        return isTestFN;
    }

    @Override
    public String toString() {
        // The FN section is appended only when an FN is used.
        return "PiritInfo{"
                + '\n'
                + baseInfo()
                + ','
                + '\n'
                + (useFN ? fnInfo()
                + ','
                + '\n': "")
                + '}';
    }

    /**
     * The registration and expiration dates are printed only when the registered bit is set. The
     * ComProxy version goes through getComProxyVersion, so printing can fill its cache.
     */
    private String baseInfo() {
        return "\t"
                + "model=" + getModel()
                + ','
                + '\n'
                + "\tfirmware=" + getFirmware()
                + ','
                + '\n'
                + "\tcomProxyVersion=" + Optional.ofNullable(getComProxyVersion()).map(Version::toString).orElse("«Не определено»")
                + ','
                + '\n'
                + "\tisErrorCloseDoc=" + isErrorCloseDoc
                + ','
                + '\n'
                + "\tisOpenDoc=" + isOpenDoc
                + ','
                + '\n'
                + "\tisNeedStartWork=" + isNeedStartWork
                + ','
                + '\n'
                + "\tisFiscalMode=" + isFiscalMode
                + ','
                + '\n'
                + "\tisAuthorized=" + isAuthorized
                + ','
                + '\n'
                + "\tprinterFirmware=" + getFirmware().getVersionWithBuild()
                + ','
                + '\n'
                + "\tprinterSerialNumber=" + printerSerialNumber
                + ','
                + '\n'
                + "\tregNum=" + regNum
                + ','
                + '\n'
                + "\tregistered=" + registered
                + ','
                + '\n'
                + "\t"
                + (registered ? "registrationDateTime=" + registrationDateTime
                + ","
                + '\n'
                + "\texpirationDate=" + expirationDate : "")
                + ','
                + '\n'
                + "\tuseFN=" + useFN();
    }

    /**
     * The additional work mode bits are decoded by name only for FFD 1.2: bits 1, 2, 3, 5 and 6.
     */
    private String fnInfo() {
        return "\t"
                + "isArchiveClosed=" + isArchiveClosed
                + ','
                + '\n'
                + "\tofdFullAddress=" + ofdFullAddress
                + ','
                + '\n'
                + "\tisTestFN=" + isTestFN
                + ','
                + '\n'
                + "\tworkModes=" + workModes
                + ','
                + '\n'
                + "\taddWorkMode=" + addWorkMode
                + ','
                + '\n'
                + (ffdVersion.isSupported(FFDVersion.FFD_v1_2) ?
                        "\t"
                        + "useMarked=" + BytesUtils.hasBit(addWorkMode, 1)
                        + ','
                        + '\n'
                        + "\t"
                        + "useLombard=" + BytesUtils.hasBit(addWorkMode, 2)
                        + ','
                        + '\n'
                        + "\t"
                        + "useInsurance=" + BytesUtils.hasBit(addWorkMode, 3)
                        + ','
                        + '\n'
                        + "\t"
                        + "useFoodService=" + BytesUtils.hasBit(addWorkMode, 5)
                        + ','
                        + '\n'
                        + "\t"
                        + "useWholeSale=" + BytesUtils.hasBit(addWorkMode, 6)
                        + ','
                        + '\n' : "")
                + "\t"
                + "taxModes=" + taxModes
                + ','
                + '\n'
                + "\t"
                + "factoryNumber=" + factoryNumber
                + ','
                + '\n'
                + "\t"
                + "fnVersion=" + '\'' + fnVersion + '\'' + ','
                + '\n'
                + "\t"
                + "kktVersion=" + '\'' + kktVersion + '\'' + ','
                + '\n'
                + "\t"
                + "ffdVersion=" + '\'' + ffdVersion + '\'' + ','
                + '\n'
                + "\t"
                + "maxFfdFnVersion=" + '\'' + maxFfdFnVersion + '\'';
    }

    /**
     * Both mode getters return read-only views, so callers cannot change the sets held here.
     */
    public Set<TaxMode> getTaxModes() {
        return Collections.unmodifiableSet(taxModes);
    }

    public Set<WorkMode> getWorkModes() {
        return Collections.unmodifiableSet(workModes);
    }

    /**
     * Falls back to the default license map when no key data was built.
     */
    public Map<Integer, LicenseInfo> getLicenses() {
        return cynelinKeyData != null ? cynelinKeyData.getLicenses() : CynelinKeyData.DEFAULT_LICENSES;
    }

    @Override
    public FFDVersion getFfdVersion() {
        return ffdVersion;
    }

    public boolean isEmulator() {
        return false;
    }

    @Override
    public String getFactoryNumber() {
        return factoryNumber;
    }

    @Override
    public String getFnNumber() {
        return fnNumber;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public String getINN() {
        return inn;
    }

    public String getRegNum() {
        return regNum;
    }

    public boolean hasCutter() {
        return getModel().getCapabilities().hasCutter();
    }

    public String getReadableFiscalModelName() {
        return getModel().getModelName();
    }

    @Override
    public VikiFiscalModel getFiscalModel() {
        return getModel().getFiscalModel();
    }

    /**
     * Full copies are allowed only for firmware ids above 656.
     */
    boolean isFullCopyAllowed() {
        return getFirmware().getId() > 656;
    }

    /**
     * The key is stored only after it validates against the factory number, and any failure is
     * rethrown as FiscalPrinterException. The licenses already read by this object are not rebuilt
     * here.
     */
    public void keyActivation(String key) throws FiscalPrinterException {
        try {
            CynelinKeyParser.validate(factoryNumber, key);
            licenseSettings.setCynelinKey(key);
        } catch (Exception e) {
            throw new FiscalPrinterException(e.getMessage(), e);
        }
    }

    public LicenseState getLicenseState(int licenseCode) {
        // Without key data, a fresh LicenseState for the code is returned.
        return cynelinKeyData != null ? cynelinKeyData.getLicenseState(licenseCode) : new LicenseState(licenseCode);
    }

    public boolean isOptionInfoActivated(LicenseOptionInfo optionInfo) {
        return cynelinKeyData != null && cynelinKeyData.isLicenseOptionActivated(optionInfo.getBit());
    }

    @Nullable
    @Override
    public Version getComProxyVersion() {
        // Only a non-null version is cached, so the lookup is repeated until the service has
        // arrived and reports a version.
        if (comProxyVersion == null) {
            comProxyVersion = Optional.ofNullable(comProxy)
                    .map(ComProxyService::getComProxyVersion)
                    .orElse(null);
        }
        return comProxyVersion;
    }

    @Nullable
    public Version getVikiDriverVersion() {
        // Unlike the ComProxy version, this is not cached and is queried on every call.
        return Optional.ofNullable(vikiDriver)
                .map(VikiDriverService::getVikiDriverVersion)
                .orElse(null);
    }

    @Override
    public boolean isUseComProxy() {
        // Counts as in use only when the service is present, installed and running.
        return Optional.ofNullable(comProxy)
                .map(cp -> cp.isInstalled() && cp.getState() == ServiceState.RUNNING)
                .orElse(false);
    }

    public boolean isUseVikiDriver() {
        return Optional.ofNullable(vikiDriver)
                .map(vd -> vd.isInstalled() && vd.getState() == ServiceState.RUNNING)
                .orElse(false);
    }

    public boolean hasWiFiHardware() {
        return hasWiFiHardware;
    }

    /**
     * Counts as network when the configured port is "WIFI" or fails PORT_NOT_WIFI. For example
     * "COM3" and "TCP:localhost:4001" give false, while "TCP:host:4001" gives true because only
     * localhost or dotted IPv4 addresses match.
     */
    public boolean isConnectByNetwork() {
        String port = StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT);
        return "WIFI".equals(port) || !PORT_NOT_WIFI.matcher(port).matches();
    }

    public int getAddWorkMode() {
        return addWorkMode;
    }

    public String getFnVersion() {
        return fnVersion;
    }

    public FFDVersion getMaxFfdFnVersion() {
        return maxFfdFnVersion;
    }

    @Override
    public boolean isPrintKMCopySupported() {
        return ffdVersion.isSupported(FFDVersion.FFD_v1_05) || (ffdVersion.isSupported(FFDVersion.FFD_v1_2) && getFirmware().getVersion().ge(Version.of(665, 4, 14)));
    }

    /**
     * True for FFD 1.2, for FM16 firmware from 665.4.10, or for Pirit firmware from 565.1.10.
     */
    public boolean isCorrectionWithPositionsSupported() {
        FiscalPrinterFirmware firmware = getFirmware();
        Version version = firmware.getVersion();
        return ffdVersion.isSupported(FFDVersion.FFD_v1_2)
                || (firmware.isFM16() && version.ge(Version.of(665, 4, 10)))
                || (firmware.isPirit() && version.ge(Version.of(565, 1, 10)));
    }

    public String getFnsUrl() {
        return fnsUrl;
    }

    @Override
    public boolean isNewAddModeCompatible() {
        return newAddModeCompatible;
    }

    /**
     * Tax ids below 6 always pass. Higher ids depend on the model's firmware: KASSA_F needs
     * 570.32.6 and PIRIT_2F needs 565.1.32. Other models need 665.4.32 for ids 6 to 9 and 665.4.42
     * for id 10 and above.
     */
    public boolean isTaxCompatible(@NotNull Tax tax) {
        if (tax.getId() < 6) {
            return true;
        }
        switch (getModel()) {
            case KASSA_F:
                return getFirmware().getVersion().ge(Version.of(570, 32, 6));
            case PIRIT_2F:
                return getFirmware().getVersion().ge(Version.of(565, 1, 32));
            default:
                return getFirmware().getVersion().ge(tax.getId() < 10 ? Version.of(665, 4, 32) : Version.of(665, 4, 42));
        }
    }

    @Override
    public boolean isSupportTransferPartialQuantity() {
        // Uses the same per-model firmware scheme as isTaxCompatible, with KASSA_F needing
        // 570.32.5.
        switch (getModel()) {
            case KASSA_F:
                return getFirmware().getVersion().ge(Version.of(570, 32, 5));
            case PIRIT_2F:
                return getFirmware().getVersion().ge(Version.of(565, 1, 32));
            default:
                return getFirmware().getVersion().ge(Version.of(665, 4, 32));
        }
    }

    /**
     * Returns false without FFD 1.2 and for KASSA_F. Other models return true only while their
     * firmware is below the given version, for example 665.4.34 gives true and 665.4.35 gives
     * false.
     */
    public boolean isTimeZoneCompatible() {
        if (!useFfd12()) {
            return false;
        }
        switch (getModel()) {
            case KASSA_F:
                return false;
            case PIRIT_2F:
                return getFirmware().getVersion().lt(Version.of(565, 1, 35));
            default:
                return getFirmware().getVersion().lt(Version.of(665, 4, 35));
        }
    }
}
