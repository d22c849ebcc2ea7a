/*
 * Supplies printer information for a mode that runs without a fiscal printer or FN: the INN and
 * registration number come from the constructor, and the factory number is built from the Rutoken
 * serial. License data is checked against that factory number using the saved key. When the token
 * or key check fails, data with every license on is used instead. The firmware description and
 * most flags are fixed values.
 */
package ru.vallera.pos.fiscalprinter.nonfiscalmode;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FirmwareType;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.key.CynelinKeyData;
import ru.cynelin.key.CynelinKeyParser;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.semver.Version;
import ru.cynelin.start.services.comproxy.ComProxyService;

public class NonFiscalModeFPInfo implements FiscalPrinterInfo {

    private static final Logger LOG = LoggerFactory.getLogger(NonFiscalModeFPInfo.class);

    private final String inn;
    private final String regNum;
    /**
     * Set from the callback given to getBeanWhenAvailable, and null until that callback has run.
     */
    private Version comProxyVersion;
    private String factoryNumber = null;
    private CynelinKeyData cynelinKeyData;
    private final LicenseSettings licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
    private final FiscalPrinterFirmware firmware;

    public NonFiscalModeFPInfo(String inn, String regNum) {
        this.inn = inn;
        this.regNum = regNum;
        VikiBundleManager.getBeanWhenAvailable(ComProxyService.class, (obj) -> comProxyVersion = obj.getComProxyVersion());
        try {
            String rutokenSerial = Rutoken.INSTANCE.getSerialNumber();
            if(rutokenSerial == null) throw new Exception("Ключ криптозащиты «Рутокен» не найден");
            // The 0x0 prefix makes Long.decode read the serial as hexadecimal: serial 1A becomes
            // 26. A serial that is not valid hex throws and goes to the fallback below.
            Long hex = Long.decode("0x0" + rutokenSerial);
            // Pads to ten digits, so 26 becomes 0000000026; a longer number is left unchanged.
            factoryNumber = StringUtils.leftPad(String.valueOf(hex), 10, '0');
            cynelinKeyData = CynelinKeyParser.validate(factoryNumber, licenseSettings.getCynelinKey());
            LOG.debug("cynelinKeyData:\n{}", cynelinKeyData);
        } catch (Exception e) {
            LOG.warn("CynelinKey error", e);
            // factoryNumber may still be null here, or may already be set if only the key check
            // failed, and the fallback data is built with whichever value it holds.
            cynelinKeyData = new CynelinKeyData(factoryNumber).initAlwaysTurnedOn();
        }

        firmware = new FiscalPrinterFirmware(1).setNeedUpgrade(false).setNotSupported(false).setType(FirmwareType.withoutPrinter);

        // This license is added on both the validated path and the fallback path, after
        // cynelinKeyData has been assigned.
        cynelinKeyData.putLicense(new LicenseInfo(7, 3));
    }

    @NotNull
    @Override
    public FiscalPrinterFirmware getFirmware() {
        return firmware;
    }

    public String getPrinterFirmwareVersion() {
        return firmware.getVersionWithBuild();
    }

    @Nullable
    public Version getComProxyVersion() {
        return comProxyVersion;
    }

    public void keyActivation(String key) {
        try {
            // The key is checked before it is saved, so a rejected key leaves both the current
            // license data and the stored setting unchanged; any failure is rethrown as a
            // FiscalPrinterException.
            if(getFactoryNumber() == null) throw new Exception("Ключ криптозащиты «Рутокен» не найден");
            cynelinKeyData = CynelinKeyParser.validate(getFactoryNumber(), key);
            licenseSettings.setCynelinKey(key);
        } catch (Exception e) {
            throw new FiscalPrinterException(e.getMessage(), e);
        }
    }

    public LicenseState getLicenseState(int licenseCode) {
        // With no key data, a LicenseState built from the code alone is returned.
        return cynelinKeyData != null ? cynelinKeyData.getLicenseState(licenseCode) : new LicenseState(licenseCode);
    }

    @Override
    public FFDVersion getFfdVersion() {
        return FFDVersion.FFD_v1_05;
    }

    @Override
    public boolean isFiscalMode() {
        return false;
    }

    public boolean hasCutter() {
        return true;
    }

    public boolean isEmulator() {
        return true;
    }

    public String getFactoryNumber() {
        return factoryNumber;
    }

    public String getFnNumber() {
        return "Отсутствует";
    }

    /** The mode works without an FN: its number above only says so. */
    @Override
    public boolean useFN() {
        return false;
    }

    /** The non-fiscal modes (without printer, emulator) have no fiscal printer model of their own. */
    @Override
    public VikiFiscalModel getFiscalModel() {
        return VikiFiscalModel.WITHOUT_PRINTER;
    }

    @Override
    public String getINN() {
        return inn;
    }

    @Override
    public String getRegNum() {
        return regNum;
    }

    public Map<Integer, LicenseInfo> getLicenses() {
        // Falls back to the default license map when there is no key data.
        return Optional.ofNullable(cynelinKeyData).map(CynelinKeyData::getLicenses).orElse(CynelinKeyData.DEFAULT_LICENSES);
    }

}
