/*
 * Reads a fiscal printer's identity, fiscal-storage, registration, tax, work-mode and OFD data
 * through the connector and caches it in fields. It also writes the receipt header table and
 * pushes the OFD provider into the settings as side effects. The constructor runs updateInfo()
 * first because the license key is validated against the factory number that updateInfo() reads.
 * Inside updateInfo() the order matters: the fiscalization result feeds the tax and work modes,
 * and the work modes decide how the OFD provider is filled. Most getters return cached fields,
 * while a few (FN closed state, FFD versions, OISM values, expiry date, driver version) query the
 * connector on every call.
 */
package ru.vallera.pos.fiscalprinter.shtrih;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;
import static org.apache.commons.lang3.StringUtils.center;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static org.apache.commons.lang3.StringUtils.substringBeforeLast;
import static org.apache.commons.lang3.StringUtils.trimToNull;
import static ru.vallera.pos.fiscalprinter.FFDVersion.FFD_v1_2;
import static ru.vallera.pos.settings.SettingsManager.getSettings;
import static ru.cynelin.key.CynelinKeyData.DEFAULT_LICENSES;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.fiscalprinter.shtrih.exceptions.ShtrihException;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.ShtrihFNInfo;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.ShtrihFNStateOne;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.ShtrihFiscalizationResult;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.ShtrihStateDescription;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.TableStructure;
import ru.vallera.pos.fiscalprinter.utils.StringAlignFormatter;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.OfdProviderSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.key.CynelinKeyData;
import ru.cynelin.key.CynelinKeyParser;
import ru.cynelin.semver.Version;
import ru.cynelin.start.catalog.Tax;

/**
 * Cached fields are refreshed only by updateInfo(), so values read by getters can be stale until
 * it is called again.
 */
public class ShtrihInfo implements FiscalPrinterInfo {

    private static final Logger LOG = LoggerFactory.getLogger(ShtrihInfo.class);
    private final LicenseSettings licenseSettings;
    private final OfdSettings odfSettings;
    private final CashSettings cashSettings;
    private final ShtrihDriverConnector connector; //коннектор на который будет идти делегирование
    private ShtrihStateDescription deviceState; // состояние устройства
    private String deviceName; // имя устройства
    private CynelinKeyData cynelinKeyData; // инициализируется в конструкторе
    private String fnNumber; // номер ФН
    private String factoryNumber; // заводской номер
    /**
     * Null when no registration result could be read; isFNRegistered, getRegNum,
     * getRegistrationDateTime and the tax-mode fill all branch on it.
     */
    private ShtrihFiscalizationResult fiscalizationResult;
    private FiscalPrinterFirmware firmwareVersion;
    /**
     * Set only when the device is not in autonomous mode, so otherwise it stays null and ofdPort
     * stays 0.
     */
    private String ofdAddress;
    private int ofdPort;
    private boolean fiscalMode;
    /**
     * Starts as an empty set so getTaxModes and getWorkModes never return null, even when
     * fillTaxAndWorkModes fails.
     */
    private Set<TaxMode> taxModes = Collections.emptySet();
    private Set<WorkMode> workModes = Collections.emptySet();
    /**
     * Stays null, and testFn false, if the FN version query fails in updateInfo().
     */
    private String fnVersion;
    private boolean testFn;

    //В конструкторе инициализация полей вообще всех
    public ShtrihInfo(ShtrihDriverConnector connector) throws ShtrihException {
        this.connector = connector;
        this.cashSettings = getSettings(CashSettings.class);
        this.odfSettings = getSettings(OfdSettings.class);
        this.licenseSettings = getSettings(LicenseSettings.class);
        // Must run before key validation, because it sets factoryNumber, which the key is checked
        // against.
        updateInfo();
        try {
            cynelinKeyData = CynelinKeyParser.validate(factoryNumber, licenseSettings.getCynelinKey());
            LOG.debug("cynelinKeyData:\n{}", cynelinKeyData);
        } catch (Exception ex) {
            LOG.warn("CynelinKey error", ex);
            // On any validation failure a key object is still built for the same factory number,
            // so the license getters have data even with a bad or missing stored key.
            cynelinKeyData = new CynelinKeyData(factoryNumber).initAlwaysTurnedOn();
        }
        LOG.trace("leaving start(). Device name is: {}; and the device state is: {}", deviceName, deviceState);
    }

    /**
     * Rewrites header table 4 at the width of the NORMAL font: rows 1-3 cleared, row 4 holds the
     * centered shop name (or organization), rows 5-6 hold the address, and rows 7 to the table's
     * row count are cleared.
     */
    private void fillCliche() {
        try {
            TableStructure tableStructure = connector.getTableStructure(4);
            int width = connector.getFontProperties(Font.NORMAL).getCharsCount();
            for (int i = 1; i < 4; i++) {
                connector.writeTable(4, i, 1, "");
            }
            String header = defaultIfBlank(cashSettings.getShopName(), cashSettings.getShopOrganization());
            // With both name and organization blank, row 4 is written as an empty string.
            connector.writeTable(4, 4, 1, isNotBlank(header) ? center(header, width) : "");
            if (!isBlank(cashSettings.getShopAddress())) {
                int startRow = 5;
                for (Row row : StringAlignFormatter.splitStringToRowList(cashSettings.getShopAddress(), width)) {
                    connector.writeTable(4, startRow++, 1, center(row.getValue(), width));
                    // Limits the address to two rows: after the first row startRow is 6, after the
                    // second it is 7 and the loop stops, so a three-row address loses its last
                    // row.
                    if (startRow > 6) {
                        break;
                    }
                }
            } else {
                // A blank address writes a single space to row 5 and an empty string to row 6.
                connector.writeTable(4, 5, 1, " ");
                connector.writeTable(4, 6, 1, "");
            }
            // The bound is inclusive because table rows are numbered from 1.
            for (int i = 7; i <= tableStructure.getRowsCount(); i++) {
                connector.writeTable(4, i, 1, "");
            }
        } catch (Exception e) {
            // Rows already written before a failure keep their new values; the error is only
            // logged.
            LOG.warn("Can't fillCliche. {}", e.getMessage());
        }
    }

    public void updateInfo() {
        // These four reads are outside any try, so a connector failure here reaches the caller
        // (including the constructor).
        deviceState = connector.getState();
        factoryNumber = connector.readTable(connector.getFiscalStorageTable(), 1, 1).toString();
        deviceName = connector.getDeviceName();
        firmwareVersion = connector.getShortState().getFirmware();
        try {
            // On failure the field keeps its previous value, which is null on first construction.
            fiscalizationResult = connector.getLastFiscalizationResult();
        } catch (Exception ex) {
            LOG.warn("Can't get last registration result. {}", ex.getMessage());
        }
        // Order matters: fillTaxAndWorkModes reads fiscalizationResult, and fillOFDProvider reads
        // the work modes it produces.
        fillCliche();
        fillTaxAndWorkModes();
        fillOFDProvider();
        try {
            ShtrihFNStateOne fnState = connector.getFNState();
            fnNumber = fnState.getFnNum();
            // Bit 1 of the FN life state marks fiscal mode; isFNClosed checks bit 2 of the same
            // value live.
            fiscalMode = BytesUtils.hasBit(fnState.getLifeState(), 1);
            // Shares the try with the FN state read, so if getFNState fails the version fields are
            // not refreshed either.
            ShtrihFNInfo fnInfo = connector.getFNVersion();
            this.fnVersion = fnInfo.getVersion();
            this.testFn = fnInfo.isTest();
        } catch (Exception e) {
            LOG.warn("Can't get FN data. result. {}", e.getMessage());
        }
        LOG.debug("ShtrihInfo: {}", this);
    }

    public String getFnVersion() {
        return fnVersion;
    }

    public boolean isTestFN() {
        return testFn;
    }

    /**
     * Reads field 16 of the fiscal-storage table as an agent mask and shifts it left by 8 before
     * mapping it to work modes, e.g. mask 0x05 becomes 0x0500.
     */
    private void fillTaxAndWorkModes() {
        try {
            long workModeAgentMask = (int) connector.readTable(connector.getFiscalStorageTable(), 1, 16);
            if (fiscalizationResult != null) {
                taxModes = fiscalizationResult.getTax();
                workModes = fiscalizationResult.getWorkMode();
                // With a registration result the work modes combine the registered ones with the
                // agent ones; without it only the agent ones are used and tax modes are empty.
                workModes.addAll(WorkMode.forMask(workModeAgentMask << 8));
            } else {
                taxModes = Collections.emptySet();
                workModes = WorkMode.forMask(workModeAgentMask << 8);
            }
        } catch (Exception ex) {
            // On failure both sets keep their previous values.
            LOG.warn("Can't fillTaxAndWorkModes. {}", ex.getMessage());
        }
    }

    /**
     * Builds a flag value: bit 0 is set when AUTOMATIC is among the work modes, and bits 1-3 copy
     * bits 4-6 of the extended work mode read live from the device. Example: AUTOMATIC present and
     * flags 0x30 (bits 4 and 5) give 1+2+4 = 7.
     */
    public int getAddWorkMode() {
        int addWorkMode = BytesUtils.setBit(0, 0, workModes.contains(WorkMode.AUTOMATIC));
        int addWorkFlags = connector.getWorkModeEx();
        if (BytesUtils.hasBit(addWorkFlags, 4)) {
            addWorkMode = BytesUtils.setBit(addWorkMode, 1, true);
        }
        if (BytesUtils.hasBit(addWorkFlags, 5)) {
            addWorkMode = BytesUtils.setBit(addWorkMode, 2, true);
        }
        if (BytesUtils.hasBit(addWorkFlags, 6)) {
            addWorkMode = BytesUtils.setBit(addWorkMode, 3, true);
        }
        return addWorkMode;
    }

    /**
     * In autonomous mode an empty OfdProvider is stored. Otherwise it reads OFD name, URL, INN,
     * FNS site and sender email from the fiscal-storage table (fields 10-13, 15) and host and port
     * from the OFD parameters table (fields 1, 2).
     */
    private void fillOFDProvider() {
        try {
            if (getWorkModes().contains(WorkMode.AUTONOMIC)) {
                odfSettings.setOfdProvider(new OfdProvider());
            } else {
                int fsTable = connector.getFiscalStorageTable();
                String ofdName = connector.readTable(fsTable, 1, 10).toString();
                String ofdUrl = connector.readTable(fsTable, 1, 11).toString();
                String ofdINN = connector.readTable(fsTable, 1, 12).toString();
                // Replaces the fnsUrl default declared with the field, so getFnsUrl returns the
                // device value once this succeeds.
                fnsUrl = connector.readTable(fsTable, 1, 13).toString();
                String ofdSenderEmail = connector.readTable(fsTable, 1, 15).toString();
                int ofdTable = connector.getOfdParamsTable();
                ofdAddress = connector.readTable(ofdTable, 1, 1).toString();
                ofdPort = (int) connector.readTable(ofdTable, 1, 2);

                String oismHost = null;
                Integer oismPort = null;
                // OISM values are resolved only for FFD 1.2; otherwise both stay null in the
                // provider.
                if (useFfd12()) {
                    // The provider id derived from the OFD URL is the key for the fallback lookup
                    // in the OFD provider settings.
                    String ofdId = OfdProvider.getIdByAddress(ofdUrl);
                    OfdProviderSettings allOfd = getSettings(OfdProviderSettings.class);

                    oismHost = getOismHost();
                    oismPort = getOismPort();

                    // если в таблице ККТ параметры ОИСМ не заданы, берём их из настроек ОФД
                    if (oismHost == null) {
                        // The fixed test id takes its value from the built-in TAXCOM_TEST constant
                        // instead of the settings.
                        oismHost = "taxcom_test".equals(ofdId)
                                ? OfdProvider.TAXCOM_TEST.getOismHost() : allOfd.getOismHost(ofdId);
                    }
                    if (oismPort == null) {
                        oismPort = "taxcom_test".equals(ofdId)
                                ? OfdProvider.TAXCOM_TEST.getOismPort() : allOfd.getOismPort(ofdId);
                    }
                }

                odfSettings.setOfdProvider(OfdProvider.of(ofdName, ofdINN, ofdAddress, ofdPort, ofdUrl, oismHost, oismPort));
                // A blank email on the device leaves the previously configured sender email
                // unchanged.
                if (isNotBlank(ofdSenderEmail)) {
                    odfSettings.setSenderEmail(ofdSenderEmail);
                }
            }
        } catch (Exception ex) {
            // Fields already assigned before a failure (such as ofdAddress) keep their new values;
            // construction carries on.
            LOG.warn("Can't fillOFDProvider. {}", ex.getMessage());
        }
    }

    /**
     * Reads field 5 of the OFD parameters table live; returns null when the FFD version is below
     * 1.2, when the value is null or blank, or on any error.
     */
    public String getOismHost() {
        try {
            if (!getFfdVersion().isSupported(FFD_v1_2)) {
                return null;
            }
            Object host = connector.readTable(connector.getOfdParamsTable(), 1, 5);
            return host == null ? null : trimToNull(host.toString());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads field 6 live; 0 means unset and becomes null, which lets fillOFDProvider fall back to
     * the settings value.
     */
    public Integer getOismPort() {
        try {
            if (!getFfdVersion().isSupported(FFD_v1_2)) {
                return null;
            }
            int port = (int) connector.readTable(connector.getOfdParamsTable(), 1, 6);
            return port == 0 ? null : port;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads field 8 live; returns 3 when the FFD version is below 1.2 or the read fails, and
     * clamps negative values to 0.
     */
    public int getOismTimeout() {
        try {
            if (!getFfdVersion().isSupported(FFD_v1_2)) {
                return 3;
            }
            int timeout = (int) connector.readTable(connector.getOfdParamsTable(), 1, 8);
            return Math.max(timeout, 0);
        } catch (Exception ex) {
            return 3;
        }
    }

    /**
     * The template argument is ignored; every template gets the same suffix.
     */
    public String getTemplateSuffix(String template) {
        return "_shtrih";
    }

    public ShtrihStateDescription getDeviceState() { // возвращает состояние устройства
        return deviceState;
    }

    public boolean isEmulator() { // возвращает всегда false
        return false;
    }

    public String getFactoryNumber() { // возвращает заводской номер
        return factoryNumber;
    }

    public boolean isFiscalMode() { // возвращает д/н включен фиск.режим
        return fiscalMode;
    }

    /**
     * A device value of "0" or a blank one means no INN and gives null; other values are trimmed,
     * e.g. " 12 " becomes "12".
     */
    public String getINN() { // возвращает ИНН
        String inn = deviceState.getInn();
        return StringUtils.equals(inn, "0") ? null : trimToNull(inn);
    }

    /**
     * True once updateInfo() has read an FN number; stays false if the FN state query failed.
     */
    public boolean useFN() { // возвращает д/н используется ли фиск.накопитель
        return fnNumber != null;
    }

    public boolean isFNClosed() { // возвращает д/н ли закрыт фиск.накопитель
        // Queries the device on each call, so unlike the cached fields it can throw on a connector
        // failure.
        return BytesUtils.hasBit(connector.getFNState().getLifeState(), 2);
    }

    public String getRegNum() { // возвращает регистрационный номер
        return fiscalizationResult != null ? fiscalizationResult.getRegNum() : null;
    }

    public String getFnNumber() {
        return fnNumber;
    }

    public boolean isFNRegistered() { // возвращает д/н есть ли регистрация
        return fiscalizationResult != null;
    }

    public boolean hasCutter() { // возвращает д/н имеется ли в наличии отрезчик
        // A null answer from the connector counts as no cutter.
        return defaultIfNull(connector.hasCutter(), false);
    }

    @Override
    public @NotNull
    FiscalPrinterFirmware getFirmware() { // возвращает прошивку
        return firmwareVersion;
    }

    public FFDVersion getFfdVersion() { // возвращает версию форматов ФД
        return connector.getFfdVersion();
    }

    public FFDVersion getMaxFfdFnVersion() { // возвращает версию форматов ФД фискального накопителя
        return connector.getMaxFfdFnVersion();
    }

    public VikiFiscalModel getFiscalModel() { // возвращает фиск.модель
        return VikiFiscalModel.SHTRIH;
    }

    public String getReadableFiscalModelName() { // возвращает читаемое имя фиск.модели
        return deviceName;
    }

    public Set<WorkMode> getWorkModes() { // получить режимы работы
        return workModes;
    }

    public Set<TaxMode> getTaxModes() { // получить режимы налогообложения
        return taxModes;
    }

    private String fnsUrl = "www.nalog.gov.ru"; // адрес сайта ФНС

    public String getOfdFullAddress() { // возвращает полный адрес ОФД
        // Formats as host:port; in autonomous mode the fields were never set, giving "null:0".
        return String.format("%s:%d", ofdAddress, ofdPort);
    }

    public String getPrinterSerialNumber() { // возвращает серийный номер принтера
        return deviceState.getSerialNumber();
    }

    public String getPrinterFirmwareVersion() { // возвращает версию прошивки принтера
        return firmwareVersion.getVersionWithBuild();
    }

    public LocalDate getExpirationDate() { // возвращает срок действия ФН
        return connector.getFNExpirationTime();
    }

    public LocalDateTime getRegistrationDateTime() {
        return fiscalizationResult != null ? fiscalizationResult.getFiscalizationDate() : null;
    }

    public boolean isAuthorized() {
        return true;
    }

    public boolean isAutonomic() { // работает ли ККТ в автономном режиме
        return getWorkModes().contains(WorkMode.AUTONOMIC);
    }

    public Map<Integer, LicenseInfo> getLicenses() { //возвращает лицензии
        // Each license getter falls back to a default when no key data is present:
        // DEFAULT_LICENSES, a fresh LicenseState, or false.
        return cynelinKeyData != null ? cynelinKeyData.getLicenses() : DEFAULT_LICENSES;
    }

    public LicenseState getLicenseState(int licenseCode) { //получить состояние лицензии
        return cynelinKeyData != null ? cynelinKeyData.getLicenseState(licenseCode) : new LicenseState(licenseCode);
    }

    public boolean isLicenseOptionActivated(LicenseOptionInfo licenseOption) { //возвращает, активирована ли функция данной лицензии
        return cynelinKeyData != null && cynelinKeyData.isLicenseOptionActivated(licenseOption.getBit());
    }

    public void keyActivation(String cynelinKey) { //активация ключа
        try {
            // The key is stored in the settings only after it validates; on failure the current
            // key data stays in place and the error is rethrown as FiscalPrinterException.
            cynelinKeyData = CynelinKeyParser.validate(factoryNumber, cynelinKey);
            licenseSettings.setCynelinKey(cynelinKey);
        } catch (Exception ex) {
            throw new FiscalPrinterException(ex.getMessage(), ex);
        }
    }

    public String getDriverVersion() {
        return connector.getDriverVersion();
    }

    @Override
    public String toString() {
        try {
            // Null sets are printed as empty, and any exception falls back to Object.toString, so
            // the debug log in updateInfo() cannot fail here.
            return new StringJoiner(", ", ShtrihInfo.class.getSimpleName() + "[", "]") //определение разделителей
                    .add("deviceState=" + deviceState)
                    .add("deviceName='" + deviceName + "'")
                    .add("cynelinKeyData=" + cynelinKeyData)
                    .add("fnNumber='" + fnNumber + "'")
                    .add("factoryNumber='" + factoryNumber + "'")
                    .add("fiscalizationResult=" + fiscalizationResult)
                    .add("firmwareVersion=" + firmwareVersion)
                    .add("ofdAddress='" + ofdAddress + "'")
                    .add("ofdPort=" + ofdPort)
                    .add("fiscalMode=" + fiscalMode)
                    .add("taxModes=" + defaultIfNull(taxModes, Collections.emptySet()))
                    .add("workModes=" + defaultIfNull(workModes, Collections.emptySet()))
                    .toString();
        } catch (Exception ex) {
            return super.toString();
        }
    }

    public boolean isCorrectionWithPositionsSupported() {
        return true;
    }

    public String getFnsUrl() {
        return fnsUrl;
    }

    //проверка совместимости ставки налога с ККТ
    public boolean isTaxCompatible(@NotNull Tax tax) {
        // Tax ids below 6 are always accepted; higher ids need either the legacy driver/firmware
        // check or the newer firmware check, and any exception means not compatible.
        if (tax.getId() < 6) {
            return true;
        }
        try {
            // If the legacy check throws, the newer firmware check is not tried and the result is
            // false.
            if (isCompatibleByLegacyRules()) {
                return true;
            }
            return isCompatibleByNewShtrihFirmware();
        } catch (Exception ex) {
            LOG.warn("Can't detect tax compatibility. {}. Message='{}'", ex.getClass().getSimpleName(), ex.getMessage());
            return false;
        }
    }

    private boolean isCompatibleByLegacyRules() {
        Version version = Version.of(substringBeforeLast(getDriverVersion(), "."));
        int buildNo = Integer.parseInt(substringAfterLast(getDriverVersion(), "."));
        return version.ge(Version.of(1, 6, 3)) && buildNo >= 445 && firmwareVersion.getVersion().ge(Version.of(0, 0, 62673));
    }

    private boolean isCompatibleByNewShtrihFirmware() {
        // Requires a firmware version of at least 0.0.3466 and a non-null build string starting
        // with the fixed prefix.
        if (firmwareVersion == null) {
            return false;
        }
        return firmwareVersion.getVersion().ge(Version.of(0, 0, 3466)) && firmwareVersion.getBuild() != null && firmwareVersion.getBuild().startsWith("D.3 \u043e\u0442 22.12.2025");
    }
}
