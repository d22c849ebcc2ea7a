/*
 * Holds license state: a map from license code to LicenseInfo, prefilled with one default per
 * entry of LicenseInfo.licenseNames, plus an int of option bits kept encrypted in LicenseSettings.
 * The cipher key combines the register number with the CPU processor id. The two-argument
 * constructor overlays licenses parsed from a key string onto the defaults. initAlwaysTurnedOn
 * forces fixed codes on and spreads the status of code 0. Both end in initLicenseOptions, which
 * sets option bits 0 and 1 and saves them when license 8 is active.
 */
package ru.cynelin.key;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.BytesUtils;
import ru.vallera.utils.LogUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.utils.DebugUtils;

public class CynelinKeyData {
    private static final Logger log = LoggerFactory.getLogger(CynelinKeyData.class);
    private static final LicenseSettings licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
    /**
     * Keys run from 0 to licenseNames.length - 1, and each LicenseInfo is built from its index.
     */
    public static final Map<Integer, LicenseInfo> DEFAULT_LICENSES = IntStream.range(0, LicenseInfo.licenseNames.length).boxed().collect(Collectors.toMap(i -> i, LicenseInfo::new));
    private final KeyCipher keyCipher;

    private int version = 1;
    /**
     * The HashMap copy constructor copies the entries, not the LicenseInfo objects, so until a
     * code is replaced its value is the same object held in DEFAULT_LICENSES.
     */
    private final Map<Integer, LicenseInfo> licenses = new HashMap<>(DEFAULT_LICENSES); // по коду лицензии
    private int licenseOptions;

    public CynelinKeyData(String kktNumber) {
        // For example, kkt "123" and processor id "ABC" give the key "123ABC123". A null processor
        // id is concatenated as "null".
        keyCipher = new KeyCipher(kktNumber + getProcessorId() + kktNumber);
        licenseOptions = keyCipher.decrypt(licenseSettings.getLicenceOptions());
        log.debug("After base constructor\nlicenses is {}\nlicenseOptions is {}", LogUtils.mapToString(licenses), licenseOptions);
    }

    public CynelinKeyData(String kktNumber, String value) {
        this(kktNumber);
        // The version is the text before the first comma, so "2,a;b" gives 2. A non-numeric prefix
        // makes parseInt throw. With no comma, the whole string is parsed and the license part is
        // empty.
        version = Integer.parseInt(StringUtils.substringBefore(value, ","));
        // Parts after the comma are split on ';'. Blank parts and repeated identical strings are
        // dropped, and unparsable ones are dropped through the null filter. Entries that share a
        // code are merged by fixDuplicateLicense, and each result replaces the default entry with
        // that code.
        licenses.putAll(Stream.of(StringUtils.substringAfter(value, ",").split(";"))
                .filter(StringUtils::isNotBlank)
                .distinct()
                .map(LicenseInfo::ofString)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(LicenseInfo::getCode, Function.identity(), this::fixDuplicateLicense)));

        initLicenseOptions();
        log.debug("After constructor with key\nlicenses is {}\nlicenseOptions is {}", LogUtils.mapToString(licenses), licenseOptions);
    }

    /**
     * Keeps the license with the later expire date. A non-null date wins over null, and when both
     * are null license1 is kept. Equal non-null dates keep license2, because compareTo returns 0
     * and the comparison is not greater.
     */
    private LicenseInfo fixDuplicateLicense(LicenseInfo license1, LicenseInfo license2) {
        final LicenseInfo useLicense;
        if (license1.getExpireDate() != null && license2.getExpireDate() != null) {
            useLicense = license1.getExpireDate().compareTo(license2.getExpireDate()) > 0 ? license1 : license2;
        } else if (license1.getExpireDate() == null && license2.getExpireDate() != null) {
            useLicense = license2;
        } else if (license1.getExpireDate() != null && license2.getExpireDate() == null) {
            useLicense = license1;
        } else { // null && null
            useLicense = license1;
        }

        final LicenseInfo ignoreLicense = useLicense.equals(license1) ? license2 : license1;
        log.warn("Duplicate License found!\nIgnore: {}.\nUse: {}", ignoreLicense, useLicense);
        return useLicense;
    }

    private static final String WMIC_CPU_GET_PROCESSOR_ID = "{skipLog}wmic cpu get ProcessorId";
    /**
     * A static cache shared by all instances; once a value is stored, wmic is not run again.
     */
    private static String processorId;

    private String getProcessorId() {
        try {
            if (processorId == null) {
                // Runs wmic with a 1000 ms timeout. Blank lines and the header line starting with
                // "ProcessorId" are skipped, and the first remaining line is trimmed. With no such
                // line the result is null, so the next call queries again.
                processorId = VikiBundleManager.<CommandLine>getBean(CommandLine.class)
                        .execCommand(WMIC_CPU_GET_PROCESSOR_ID, 1_000L).stream()
                        .filter(s -> StringUtils.isNotBlank(s) && !StringUtils.startsWithIgnoreCase(s, "ProcessorId"))
                        .findFirst()
                        .map(String::trim)
                        .orElse(null);
            }
            return processorId;
        } catch (CommandLineException e) {
            // A CommandLineException returns null without caching anything.
            return null;
        } catch (Exception e) {
            // For any other exception, when the cash program is not running, a fixed id is cached
            // and returned; otherwise the exception is rethrown.
            if (!DebugUtils.isCashRunning()) {
                processorId = "BFEBFBFF000306A9";
                return processorId;
            }
            throw e;
        }
    }

    public CynelinKeyData initAlwaysTurnedOn() {
        // Codes 1, 3, 4 and 6 are set to status 3 with no expire date, replacing whatever the key
        // string gave them.
        licenses.putAll(IntStream.of(1, 3, 4, 6)
                        .boxed()
                        .map(i -> new LicenseInfo(i, 3, LicenseInfo.getLicenseName(i), null))
                        .collect(Collectors.toMap(LicenseInfo::getCode, Function.identity())));

        LicenseInfo allInclusive = licenses.get(0);
        // This requires an entry for code 0. When that entry is active, its status and expire date
        // are copied onto every default code, including the four codes just forced.
        if (allInclusive.isActive()) {
            DEFAULT_LICENSES.forEach((code, licenseInfo) -> licenses.get(code)
                    .setStatus(allInclusive.getStatus())
                    .setExpireDate(allInclusive.getExpireDate())
            );
        }

        initLicenseOptions();
        return this;
    }

    private void initLicenseOptions() {
        // Requires an entry for code 8. Settings are written only when license 8 is active and bit
        // 0 or bit 1 is clear; if both bits are already set, nothing is saved.
        if (licenses.get(8).isActive() && (!BytesUtils.hasBit(licenseOptions, 0) || !BytesUtils.hasBit(licenseOptions, 1))) {
            licenseOptions = BytesUtils.setBit(licenseOptions, 0, true);
            licenseOptions = BytesUtils.setBit(licenseOptions, 1, true);
            licenseSettings.setLicenceOptions(keyCipher.encrypt(licenseOptions));
        }
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the live map, so changes made by callers alter this instance.
     */
    public Map<Integer, LicenseInfo> getLicenses() {
        return licenses;
    }

    public LicenseState getLicenseState(int licenseCode) {
        LicenseInfo licenseInfo = licenses.get(licenseCode);
        // An unknown code yields the one-argument LicenseState built from the code alone.
        return licenseInfo != null
                ? new LicenseState(licenseCode, licenseInfo.isActive(), licenseInfo.isExpired())
                : new LicenseState(licenseCode);
    }

    public boolean isLicenseOptionActivated(int bit) {
        return BytesUtils.hasBit(licenseOptions, bit);
    }

    @Override
    public String toString() {
        return "Actions{" +
               "version=" + version +
               ", licenses=[\n\t" + licenses.values().stream()
                .map(LicenseInfo::toString)
                .collect(Collectors.joining(",\n\t"))
               + "\n" +
               ']' +
               '}';
    }

    public void putLicense(LicenseInfo licenseInfo) {
        // Replaces any entry with the same code. initLicenseOptions is not run here, so the option
        // bits do not follow a newly active license 8 until another call reaches it.
        licenses.put(licenseInfo.getCode(), licenseInfo);
    }
}
