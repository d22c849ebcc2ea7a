/*
 * Mutable payload for a statistics request, gathering device, kkt, shop, tax, discount, utm and
 * egais, role, network, startup-timing, storage and license details. Callers fill it through
 * setters, most of which return this so calls chain on one instance, while some return void and
 * end a chain. Jackson annotations fix the text form of the kkt activation date and the JSON keys
 * of the three 1C timestamps. Boxed fields stay null until set, whereas primitive ones fall back
 * to false or 0.
 */
package ru.cynelin.start.server.statistics.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.vallera.pos.catalog.SearchType;
import ru.vallera.pos.egais.GostCertificateData;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.catalog.Tax;

public class StatisticsRequestData implements BaseRequestData {

    private String deviceFactoryNumber;
    private String kktFactoryNumber;
    private Long firmwareId;
    private boolean useFn;
    /**
     * Boxed so that an unknown registration state stays null instead of reading as false, unlike
     * the primitive useFn above.
     */
    private Boolean isKktRegistered;
    /**
     * Jackson writes this value as a string in the year-month-day pattern, so the time-of-day part
     * of the LocalDateTime is left out of the JSON.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private LocalDateTime kktActivationDate;
    /**
     * No format annotation here, so the JSON form of this date follows whatever the ObjectMapper
     * is configured to do.
     */
    private LocalDate kktExpireDate;
    private String ofdAddress;
    private Set<TaxMode> taxMode;
    private Set<WorkMode> workMode;
    private String shopName;
    private String shopAddress;
    private String shopOrganization;
    private String inn;
    private String kpp;
    private Boolean useSummarizeMode;
    private Tax summarizeTax;
    private boolean useDepartReport;
    private boolean useAutoWithdrawal;
    /**
     * Primitive long, so a request that never calls setCashNumber sends 0 rather than leaving the
     * value out.
     */
    private long cashNumber;
    private boolean useOutflow;
    private Long rounding;
    /**
     * Holds a DiscountData whose manual and automatic totals were fixed when that object was
     * built.
     */
    private DiscountData discounts;
    private Boolean useAcceptance;
    private Boolean useLocalUtm;
    private String utmVersion;
    private String utmToken;
    private Boolean utmTokenHasCustomPin;
    /**
     * Kept as raw text and not parsed into a date type, so any format the caller supplies passes
     * through unchanged.
     */
    private String jacartaCertificateExpire;
    private Boolean useSaleRegistration;
    private Tax egaisTax;
    private boolean scanBarcodesOnAccept;
    private Boolean useTimeRestrictions;
    private Map<String, String> timeRestrictions;
    private Boolean useRoles;
    /**
     * Nothing in this class keeps rolesCount equal to the size of roles; the caller has to set
     * both to matching values.
     */
    private int rolesCount;
    private List<StatisticsUserInfo> roles;
    private String kabinetUser;
    private boolean kabinetSearch;
    private boolean uniqueDocNumbers;
    private boolean alcTypeCodeInSaleReport;
    private boolean tareOpeningInSaleReport;
    private String lastProcessedFlagFileName;
    private boolean useExportWaybills;
    /**
     * The JSON key is given explicitly because it differs from the field name; renaming the field
     * leaves the key unchanged, and changing the annotation changes the key that gets sent.
     */
    @JsonProperty("last_import_1C")
    private LocalDateTime lastImport1C;
    @JsonProperty("last_report_1C")
    private LocalDateTime lastReport1C;
    @JsonProperty("last_waybill_export_1C")
    private LocalDateTime lastWaybillExport1C;
    private Boolean useWifi;
    private Boolean useEthernet;
    private String scales;          //типы подключенных весов
    /**
     * The list of tile ids and the tilesWithImages count below are set independently, and the
     * count is never computed from the list.
     */
    private List<Long> tiles;
    private long tilesWithImages;   //количество тайлов с картинками
    private String bank;
    private String timeZone;
    /**
     * Startup time is a primitive and defaults to 0, while the splash and database durations below
     * are boxed and can stay null when not measured.
     */
    private long lastStartUpDuration;
    private Long lastSplashDuration;
    private Long lastDatabaseStartupDuration;
    private boolean usePrisma;
    private boolean openDrawerOnAutoWithdrawal;
    private boolean useCloseDrawerEvent;
    private long freeSpace;
    private String version;
    private String product;
    private String firmwareVersion;
    private SystemInfo systemInfo;
    private boolean useLockScreen;
    private boolean useDefer;
    private int deferCount;
    private boolean backgroundUpdatesDownload;
    /**
     * Typed as EnumSet, so the setter accepts only an EnumSet and not an arbitrary Set of search
     * types.
     */
    private EnumSet<SearchType> searchParams;
    private StatisticsLicense license;
    private GostCertificateData gostCertificateData;
    private String comProxyVersion;

    /**
     * Returns this, so a chain such as new StatisticsRequestData().setLicense(l).setShopName(n)
     * fills both fields on the same object.
     */
    public StatisticsRequestData setLicense(StatisticsLicense license) {
        this.license = license;
        return this;
    }

    public StatisticsRequestData setDeviceFactoryNumber(String deviceFactoryNumber) {
        this.deviceFactoryNumber = deviceFactoryNumber;
        return this;
    }

    /**
     * Returns void, so a fluent chain ends here and the next setter must be called on the instance
     * again.
     */
    public void setKktFactoryNumber(String kktFactoryNumber) {
        this.kktFactoryNumber = kktFactoryNumber;
    }

    public void setFirmwareId(Long firmwareId) {
        this.firmwareId = firmwareId;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public StatisticsRequestData setUseFn(boolean useFn) {
        this.useFn = useFn;
        return this;
    }

    /**
     * Writes the isKktRegistered field; null is accepted and kept apart from false.
     */
    public StatisticsRequestData setKktRegistered(Boolean kktRegistered) {
        isKktRegistered = kktRegistered;
        return this;
    }

    /**
     * The time part is stored here, but the JsonFormat pattern on the field drops it when the
     * object is written to JSON.
     */
    public void setKktActivationDate(LocalDateTime kktActivationDate) { this.kktActivationDate = kktActivationDate; }

    public void setKktExpireDate(LocalDate kktExpireDate) {
        this.kktExpireDate = kktExpireDate;
    }

    public void setOfdAddress(String ofdAddress) {
        this.ofdAddress = ofdAddress;
    }

    public void setTaxMode(Set<TaxMode> taxMode) { this.taxMode = taxMode; }

    public void setWorkMode(Set<WorkMode> workMode) { this.workMode = workMode; }

    public StatisticsRequestData setShopName(String shopName) {
        this.shopName = shopName;
        return this;
    }

    public StatisticsRequestData setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
        return this;
    }

    public StatisticsRequestData setShopOrganization(String shopOrganization) {
        this.shopOrganization = shopOrganization;
        return this;
    }

    public StatisticsRequestData setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public StatisticsRequestData setKpp(String kpp) {
        this.kpp = kpp;
        return this;
    }

    public StatisticsRequestData setUseSummarizeMode(Boolean useSummarizeMode) {
        this.useSummarizeMode = useSummarizeMode;
        return this;
    }

    public StatisticsRequestData setSummarizeTax(Tax summarizeTax) {
        this.summarizeTax = summarizeTax;
        return this;
    }

    public StatisticsRequestData setUseDepartReport(boolean useDepartReport) {
        this.useDepartReport = useDepartReport;
        return this;
    }

    public StatisticsRequestData setUseAutoWithdrawal(boolean useAutoWithdrawal) {
        this.useAutoWithdrawal = useAutoWithdrawal;
        return this;
    }

    public StatisticsRequestData setCashNumber(long cashNumber) {
        this.cashNumber = cashNumber;
        return this;
    }

    public StatisticsRequestData setUseOutflow(boolean useOutflow) {
        this.useOutflow = useOutflow;
        return this;
    }

    public StatisticsRequestData setRounding(Long rounding) {
        this.rounding = rounding;
        return this;
    }

    /**
     * Stores the DiscountData reference as given; its totals do not change if the maps inside it
     * are later edited.
     */
    public StatisticsRequestData setDiscounts(DiscountData discounts) {
        this.discounts = discounts;
        return this;
    }

    public StatisticsRequestData setUseAcceptance(Boolean useAcceptance) {
        this.useAcceptance = useAcceptance;
        return this;
    }

    public StatisticsRequestData setUseLocalUtm(Boolean useLocalUtm) {
        this.useLocalUtm = useLocalUtm;
        return this;
    }

    public StatisticsRequestData setUtmVersion(String utmVersion) {
        this.utmVersion = utmVersion;
        return this;
    }

    public StatisticsRequestData setJacartaCertificateExpire(String jacartaCertificateExpire) {
        this.jacartaCertificateExpire = jacartaCertificateExpire;
        return this;
    }

    public StatisticsRequestData setUseSaleRegistration(Boolean useSaleRegistration) {
        this.useSaleRegistration = useSaleRegistration;
        return this;
    }

    public StatisticsRequestData setEgaisTax(Tax egaisTax) {
        this.egaisTax = egaisTax;
        return this;
    }

    public StatisticsRequestData setUseTimeRestrictions(Boolean useTimeRestrictions) {
        this.useTimeRestrictions = useTimeRestrictions;
        return this;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to that map show up in
     * this payload.
     */
    public StatisticsRequestData setTimeRestrictions(Map<String, String> timeRestrictions) {
        this.timeRestrictions = timeRestrictions;
        return this;
    }

    public StatisticsRequestData setUseRoles(Boolean useRoles) {
        this.useRoles = useRoles;
        return this;
    }

    /**
     * Neither this setter nor setRoles updates the other, so a count of 2 with a list of 3 entries
     * is sent as it stands.
     */
    public void setRolesCount(int rolesCount) {
        this.rolesCount = rolesCount;
    }

    public void setRoles(List<StatisticsUserInfo> roles) {
        this.roles = roles;
    }

    public StatisticsRequestData setKabinetUser(String kabinetUser) {
        this.kabinetUser = kabinetUser;
        return this;
    }

    public StatisticsRequestData setUniqueDocNumbers(boolean uniqueDocNumbers) {
        this.uniqueDocNumbers = uniqueDocNumbers;
        return this;
    }

    public StatisticsRequestData setAlcTypeCodeInSaleReport(boolean alcTypeCodeInSaleReport) {
        this.alcTypeCodeInSaleReport = alcTypeCodeInSaleReport;
        return this;
    }

    public StatisticsRequestData setTareOpeningInSaleReport(boolean tareOpeningInSaleReport) {
        this.tareOpeningInSaleReport = tareOpeningInSaleReport;
        return this;
    }

    public StatisticsRequestData setLastProcessedFlagFileName(String lastProcessedFlagFileName) {
        this.lastProcessedFlagFileName = lastProcessedFlagFileName;
        return this;
    }

    public StatisticsRequestData setUseWifi(Boolean useWifi) {
        this.useWifi = useWifi;
        return this;
    }

    public StatisticsRequestData setUseEthernet(Boolean useEthernet) {
        this.useEthernet = useEthernet;
        return this;
    }

    public StatisticsRequestData setScales(String scales) {
        this.scales = scales;
        return this;
    }

    /**
     * Stores the list reference, so later changes by the caller are reflected; tilesWithImages
     * must be set on its own.
     */
    public StatisticsRequestData setTiles(List<Long> tiles) {
        this.tiles = tiles;
        return this;
    }

    public StatisticsRequestData setTilesWithImages(long tilesWithImages) {
        this.tilesWithImages = tilesWithImages;
        return this;
    }

    public StatisticsRequestData setBank(String bank) {
        this.bank = bank;
        return this;
    }

    public StatisticsRequestData setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public StatisticsRequestData setLastStartUpDuration(long lastStartUpDuration) {
        this.lastStartUpDuration = lastStartUpDuration;
        return this;
    }

    public StatisticsRequestData setLastSplashDuration(Long lastSplashDuration) {
        this.lastSplashDuration = lastSplashDuration;
        return this;
    }

    public StatisticsRequestData setUsePrisma(boolean usePrisma) {
        this.usePrisma = usePrisma;
        return this;
    }

    public StatisticsRequestData setOpenDrawerOnAutoWithdrawal(boolean openDrawerOnAutoWithdrawal) {
        this.openDrawerOnAutoWithdrawal = openDrawerOnAutoWithdrawal;
        return this;
    }

    public StatisticsRequestData setUseCloseDrawerEvent(boolean useCloseDrawerEvent) {
        this.useCloseDrawerEvent = useCloseDrawerEvent;
        return this;
    }

    /**
     * Void setter in bytes or other units as supplied; a primitive long, so it is sent as 0 when
     * never set.
     */
    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public StatisticsRequestData setVersion(String version) {
        this.version = version;
        return this;
    }

    public StatisticsRequestData setProduct(String product) {
        this.product = product;
        return this;
    }

    /**
     * Void setter; this and setUtmTokenHasCustomPin cannot be chained with the fluent setters.
     */
    public void setUtmToken(String utmToken) {
        this.utmToken = utmToken;
    }

    public void setUtmTokenHasCustomPin(Boolean utmTokenHasCustomPin) {
        this.utmTokenHasCustomPin = utmTokenHasCustomPin;
    }

    public void setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    public StatisticsRequestData setUseLockScreen(boolean useLockScreen) {
        this.useLockScreen = useLockScreen;
        return this;
    }

    public StatisticsRequestData setUseDefer(boolean useDefer) {
        this.useDefer = useDefer;
        return this;
    }

    public StatisticsRequestData setDeferCount(int deferCount) {
        this.deferCount = deferCount;
        return this;
    }

    public StatisticsRequestData setBackgroundUpdatesDownload(boolean backgroundUpdatesDownload) {
        this.backgroundUpdatesDownload = backgroundUpdatesDownload;
        return this;
    }

    public StatisticsRequestData setKabinetSearch(boolean kabinetSearch) {
        this.kabinetSearch = kabinetSearch;
        return this;
    }

    public StatisticsRequestData setUseExportWaybills(boolean useExportWaybills) {
        this.useExportWaybills = useExportWaybills;
        return this;
    }

    public StatisticsRequestData setLastImport1C(LocalDateTime lastImport1C) {
        this.lastImport1C = lastImport1C;
        return this;
    }

    public StatisticsRequestData setLastReport1C(LocalDateTime lastReport1C) {
        this.lastReport1C = lastReport1C;
        return this;
    }

    public void setScanBarcodesOnAccept(boolean scanBarcodesOnAccept) {
        this.scanBarcodesOnAccept = scanBarcodesOnAccept;
    }

    public StatisticsRequestData setLastWaybillExport1C(LocalDateTime lastWaybillExport1C) {
        this.lastWaybillExport1C = lastWaybillExport1C;
        return this;
    }

    public StatisticsRequestData setLastDatabaseStartupDuration(Long lastDatabaseStartupDuration) {
        this.lastDatabaseStartupDuration = lastDatabaseStartupDuration;
        return this;
    }

    /**
     * The same EnumSet instance is stored and returned by getSearchParams, so changes made through
     * either reference affect the other.
     */
    public StatisticsRequestData setSearchParams(EnumSet<SearchType> searchParams) {
        this.searchParams = searchParams;
        return this;
    }

    /**
     * Returns the stored set itself, or null if it was never set.
     */
    public EnumSet<SearchType> getSearchParams() {
        return searchParams;
    }

    public void setGostCertificateData(GostCertificateData gostCertificateData) {
        this.gostCertificateData = gostCertificateData;
    }

    /**
     * Returns the stored certificate data, or null if setGostCertificateData was never called.
     */
    public GostCertificateData getGostCertificateData() {
        return this.gostCertificateData;
    }

    public void setComProxyVersion(String comProxyVersion) {
        this.comProxyVersion = comProxyVersion;
    }

    /**
     * Returns the stored version string, or null when it was never set.
     */
    public String getComProxyVersion() {
        return this.comProxyVersion;
    }
}
