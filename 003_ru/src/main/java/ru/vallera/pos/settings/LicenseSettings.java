/*
 * Keeps licence data (UUID, activation time, factory and serial numbers, key and option bytes) in
 * a properties file under ../../licenses, and mirrors that data into a Windows registry key under
 * HKEY_LOCAL_MACHINE. Reads of the uuid, key and options fall back to the registry when the file
 * lacks them, then save what they found to the file. When the file has the value, it is written
 * back to the registry instead, so each store can restore the other. Registry access happens only
 * on Windows. Server address, credentials, token and timeout live only in the file.
 */
package ru.vallera.pos.settings;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.vallera.pos.start.DeviceInfo;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class LicenseSettings implements Settings<LicenseSettings> {

    /**
     * On a 64-bit architecture the key path goes through the Wow6432Node branch. The last path
     * segment is the device name reported by DeviceInfo, so each device kind gets its own key.
     */
    private static final String WOW6432NODE = SystemUtils.OS_ARCH.contains("64") ? "\\Wow6432Node" : "";
    private static final String REGISTRY_KEY = "SOFTWARE" + WOW6432NODE + "\\Dreamkas\\" + DeviceInfo.getInfo().getVikiDevice().name();

    public static final LocalDateTime TAX_20_BEGIN = LocalDateTime.of(2019, Month.JANUARY, 1, 0, 0);

    private static final Pattern DATETIME_FORMAT = Pattern.YYYYMMDDHHmmss;

    private final Path licensePropertiesPath = Paths.get("..", "..", "licenses", "license.properties");

    /**
     * Starts empty so that getters return null rather than failing if load() has not run yet.
     */
    private PropertiesConfiguration licenseProperties = new PropertiesConfiguration();

    @Override
    public LicenseSettings load() {
        try {
            // Replaces the initial empty configuration; any failure is rethrown unchecked.
            licenseProperties = SafeConfiguration.loadProperties(licensePropertiesPath);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public void save() {
        SafeConfiguration.writeProperties(licensePropertiesPath, licenseProperties);
    }

    public String getFactoryNumber() {
        return licenseProperties.getString("factoryNumber");
    }

    /**
     * Запись даннных в реестр Windows
     *
     * @param parameters в виде пары ключ/значение
     */
    @SafeVarargs
    private final void writeRegistry(Pair<String, String>... parameters) {
        try {
            // Off Windows the whole call is a no-op, so callers can mirror values without checking
            // the platform.
            if (!SystemUtils.IS_OS_WINDOWS) {
                return;
            }
            // The key is created on the first write so that the value setters below have somewhere
            // to go.
            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY)) {
                Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY);
            }
            for (Pair<String, String> parameter : parameters) {
                //Для null удаляем параметр
                if (parameter.getValue() != null) {
                    Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY, parameter.getKey(), parameter.getValue());
                } else if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY, parameter.getKey())) {
                    Advapi32Util.registryDeleteValue(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY, parameter.getKey());
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed and never reach callers, whose file copy is already in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * Чтение данных из реестра
     *
     * @param paramName - имя параметра
     * @return значение параметра или {@code null}, если значение не удалось получить
     */
    private String readRegistry(String paramName) {
        try {
            // Returns null both off Windows and when the value is absent, which callers treat the
            // same as a missing file entry.
            if (!SystemUtils.IS_OS_WINDOWS || !Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY, paramName)) {
                return null;
            }
            return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY, paramName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void reset() {
        // Clears the six licence entries in memory only; the file keeps them until the next
        // save(). Server connection values and the token are left as they are.
        licenseProperties.setProperty("uuid", null);
        licenseProperties.setProperty("activationDate", null);
        licenseProperties.setProperty("factoryNumber", null);
        licenseProperties.setProperty("baseDeviceSerialNumber", null);
        licenseProperties.setProperty("cynelinKey", null);
        licenseProperties.setProperty("licenseOptions", null);

        //удаление ключа из реестра
        if (SystemUtils.IS_OS_WINDOWS && Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY)) {
            Advapi32Util.registryDeleteKey(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY);
        }
    }

    public UUID getUUID() {
        try {
            // A stored string that is not a valid UUID makes UUID.fromString throw, and the catch
            // turns that into null.
            UUID uuid = Optional.ofNullable(getUUIDAsString())
                    .map(UUID::fromString)
                    .orElse(null);
            if (uuid != null) {
                // Re-mirrors the UUID and its activation date to the registry on every read,
                // restoring them if the key was removed.
                writeRegistry(Pair.of("uuid", uuid.toString()), Pair.of("activationDate", licenseProperties.getString("activationDate")));
            }
            return uuid;
        } catch (Exception e) {
            return null;
        }
    }

    public String getUUIDAsString() {
        try {
            String result = licenseProperties.getString("uuid");
            // When the UUID is missing from the file, both values are taken from the registry and
            // saved to the file. This happens even when the registry also has nothing and both
            // values are null.
            if (result == null) {
                result = readRegistry("uuid");
                String activationDate = readRegistry("activationDate");
                licenseProperties.setProperty("uuid", result);
                licenseProperties.setProperty("activationDate", activationDate);
                save();
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public void activate() {
        String uuid = UUID.randomUUID().toString();
        // The timestamp text uses the year-to-seconds pattern. The file is saved before the
        // registry write, so a registry failure cannot lose the new UUID.
        String activationDate = Now.localDateTime().format(DATETIME_FORMAT.formatter());
        licenseProperties.setProperty("uuid", uuid);
        licenseProperties.setProperty("activationDate", activationDate);
        save();

        writeRegistry(Pair.of("uuid", uuid), Pair.of("activationDate", activationDate));
    }

    public void activate(String factoryNumber, String baseDeviceSerialNumber) {
        // Generates a fresh UUID first, so calling this again re-activates with a new identity.
        activate();
        // trimToEmpty turns null into an empty string, so the registry gets an empty value instead
        // of having the entry deleted.
        factoryNumber = StringUtils.trimToEmpty(factoryNumber);
        baseDeviceSerialNumber = StringUtils.trimToEmpty(baseDeviceSerialNumber);
        licenseProperties.setProperty("factoryNumber", factoryNumber);
        licenseProperties.setProperty("baseDeviceSerialNumber", baseDeviceSerialNumber);
        save();
        writeRegistry(Pair.of("factoryNumber", factoryNumber), Pair.of("baseDeviceSerialNumber", baseDeviceSerialNumber));
    }

    /**
     * Address of the licence server (scheme, host and port); its stand-in in this build is
     * stubs' LicenseServerStandIn on 127.0.0.1.
     */
    public String getBaseURL() {
        return licenseProperties.getString("licenseServerURL");
    }

    public String getLicenseServerUsername() {
        return licenseProperties.getString("licenseServerUsername");
    }

    public String getLicenseServerPassword() {
        return licenseProperties.getString("licenseServerPassword");
    }

    /**
     * Waiting time for one answer of the licence server, 30 s unless set in seconds.
     */
    public java.time.Duration getTimeout() {
        return java.time.Duration.ofSeconds(licenseProperties.getLong("licenseServerTimeout", 30L));
    }

    public String getToken() {
        return licenseProperties.getString("licenseServerToken");
    }

    public void setToken(String token) {
        // The token is kept only in the file and is not mirrored to the registry.
        licenseProperties.setProperty("licenseServerToken", token);
        save();
    }

    public void setCynelinKey(String cynelinKey) {
        licenseProperties.setProperty("cynelinKey", cynelinKey);
        save();
        // A null key deletes the registry value, matching the cleared file entry.
        writeRegistry(Pair.of("cynelinKey", cynelinKey));
    }

    public String getCynelinKey() {
        String cynelinKey = licenseProperties.getString("cynelinKey");
        // Same fallback as the UUID: a value missing from the file is copied from the registry and
        // saved, while a value present in the file is pushed to the registry.
        if (cynelinKey == null) {
            cynelinKey = readRegistry("cynelinKey");
            licenseProperties.setProperty("cynelinKey", cynelinKey);
            save();
        } else {
            writeRegistry(Pair.of("cynelinKey", cynelinKey));
        }
        return cynelinKey;
    }

    public byte[] getLicenceOptions() {
        String licenseOptions = licenseProperties.getString("licenseOptions");
        if (licenseOptions == null) {
            licenseOptions = readRegistry("licenseOptions");
            licenseProperties.setProperty("licenseOptions", licenseOptions);
            save();
        } else {
            writeRegistry(Pair.of("licenseOptions", licenseOptions));
        }
        return stringToBytes(licenseOptions);
    }

    public void setLicenceOptions(byte[] value) {
        String licenseOptions = bytesToString(value);
        licenseProperties.setProperty("licenseOptions", licenseOptions);
        save();
        writeRegistry(Pair.of("licenseOptions", licenseOptions));
    }

    private String bytesToString(byte[] value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each byte is written as a signed decimal followed by a comma, and the last comma is cut
        // off, so {1, -2, 3} becomes '1,-2,3'.
        for (byte b : value) {
            sb.append(b).append(",");
        }
        return sb.delete(sb.length() - 1, sb.length()).toString();
    }

    private byte[] stringToBytes(String value) {
        if (value == null) {
            return null;
        }
        int i = 0;
        // Reverses bytesToString, so '1,-2,3' gives {1, -2, 3}. An element that is not a number,
        // or is outside -128..127, makes Byte.parseByte throw NumberFormatException to the caller.
        String[] strings = value.split(",");
        byte[] result = new byte[strings.length];
        for (String s : strings) {
            result[i++] = Byte.parseByte(s);
        }
        return result;
    }
}
