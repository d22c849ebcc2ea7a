/*
 * Static facade over start-up state. It saves logs through the shared StartDebugLogSaver, formats
 * a path for display, reads bundled HTML texts, checks and sets license activation, and checks for
 * admin rights on Windows. The update status lives in a single UpdateStatusHelper on
 * StartConstants.UPDATE_STATUS, reached through getUpdateStatusHelper. setSuccessfulStart is meant
 * to run once start-up succeeds: it removes the start_in_progress flag and moves the test or
 * downgraded status to IN_WORK.
 */
package ru.vallera.pos.start;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.utils.NetPropertyType;
import ru.vallera.pos.utils.NixNativeUtils;
import ru.vallera.viki.wifi.WiFi;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.updater.UpdateStatus;
import ru.cynelin.start.updater.UpdateStatusHelper;

public class StartSystemInfo {
    private static final Logger log = LoggerFactory.getLogger(StartSystemInfo.class);
    private static final Logger lifecycleLog = LoggerFactory.getLogger("lifecycle");
    /**
     * Relative to the working directory. It is only deleted here, and a missing file is not an
     * error.
     */
    private static final Path START_IN_PROGRESS_FLAG = Paths.get("start_in_progress");
    private static final StartSystemInfo systemInfo = new StartSystemInfo();
    private static final StartDebugLogSaver logSaver = StartDebugLogSaver.getInstance();

    private final UpdateStatusHelper updateStatusHelper = new UpdateStatusHelper(StartConstants.UPDATE_STATUS);

    private StartSystemInfo() {
    }

    public static StartSystemInfo getInstance() {
        return systemInfo;
    }

    public static Path saveLog(Consumer<String> message, Predicate<Void> interrupt) throws CashException {
        return logSaver.saveLog(message, interrupt);
    }

    /**
     * Null gives null. Outside standalone mode the result is a network path, otherwise the
     * normalized absolute path, and both are wrapped for display.
     */
    public static String getNetworkOrAbsolutePath(Path path) {
        if (path == null) {
            return null;
        }
        if (!StartProductInfo.getInstance().isStandalone()) {
            return wrapLongString(getNetworkPathToExchangeCatalog(path));
        }
        return wrapLongPath(path);
    }

    private static String getNetworkPathToExchangeCatalog (Path path) {
        String ip = NixNativeUtils.getInstanse().getCurrentIPParams().get(NetPropertyType.IP_ADDRESS);
        if (StringUtils.isBlank(ip)) {
            WiFi wifi = WiFi.getInstance();
            try {
                if (wifi.isEnabled() && wifi.getStatus()) {
                    ip = wifi.getInfo().getIpAddress();
                }
            } catch (Exception ignored) {
            }
        }
        return StringUtils.replace((StringUtils.isNotBlank(ip) ? "\\\\" + ip + File.separator : "") + StringUtils.substringAfterLast(path.toString(), ".." + File.separator), File.separator, "\\");
    }

    @NotNull
    private static String wrapLongPath(Path path) {
        return wrapLongString(path.toAbsolutePath().normalize().toString());
    }

    /**
     * Spaces become non-breaking so WordUtils breaks lines only at backslashes, at width 50 and
     * without splitting long words, adding a backslash and a newline at each break. A leading \\
     * is written again in front of the wrapped text.
     */
    private static String wrapLongString(String string) {
        return  (StringUtils.startsWith(string, "\\\\") ? "\\\\" : "") +
                WordUtils.wrap(
                        string.replace(' ', '\u00A0'),
                        50,
                        "\\\n",
                        false,
                        "\\\\"
                );
    }

    public static String getPrivatePolicyAsString() {
        return getResourceAsString("license/privacy_policy.html");
    }

    public static String getTermsOfUseAsString() {
        return getResourceAsString("license/terms_of_use.html");
    }

    /**
     * The resource text is a format string and receives the device model name as its argument.
     */
    public static String getPostgresInstruction() {
        return String.format(getResourceAsString("instructions/postgres_setup_win.html"),
                DeviceInfo.getInfo().getModelName());
    }

    public static String getJVMInstruction() {
        return String.format(getResourceAsString("instructions/jvm_setup_win.html"),
                DeviceInfo.getInfo().getModelName());
    }

    /**
     * Looked up relative to this class's package. A missing resource or a read error is logged and
     * gives an empty string, never an exception.
     */
    private static String getResourceAsString(String path) {
        try (InputStream is = StartSystemInfo.class.getResourceAsStream(path)){
            return String.join("\n", IOUtils.readLines(is, StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("Error on get resource {}", path, e);
            return "";
        }
    }

    /**
     * A license counts as activated once it has a UUID, the same UUID whose tail names saved log
     * archives.
     */
    public static boolean isActivated() {
        return SettingsManager.getSettings(LicenseSettings.class).getUUID() != null;
    }

    public static void activate() {
        SettingsManager.getSettings(LicenseSettings.class).activate();
    }

    public static boolean isFirstStartAfterUpdate() {
        return getUpdateStatusHelper().getStatus() == UpdateStatus.TEST_START;
    }

    private static boolean isFirstStartAfterUnsuccessfulUpdate() {
        return getUpdateStatusHelper().getStatus() == UpdateStatus.UPGRADE_ERROR_WITH_DOWNGRADE;
    }

    /**
     * Both statuses are read before IN_WORK is written, since that write would change what they
     * return, and the log lines that follow depend on them.
     */
    public static void setSuccessfulStart() {
        StartSystemInfo.deleteStartInProgressFlag();
        boolean firstStartAfterUpdate = isFirstStartAfterUpdate();
        boolean firstStartAfterUnsuccessfulUpdate = isFirstStartAfterUnsuccessfulUpdate();
        if (firstStartAfterUpdate || firstStartAfterUnsuccessfulUpdate) {
            getUpdateStatusHelper().setStatus(UpdateStatus.IN_WORK);
        }
        lifecycleLog.info("Cash started with version {}", StartProductInfo.getInstance());
        if (firstStartAfterUpdate) {
            lifecycleLog.info("First start after successful update");
        } else if (firstStartAfterUnsuccessfulUpdate) {
            lifecycleLog.error("First start after unsuccessful update (downgraded)");
        }
    }

    public static void deleteStartInProgressFlag() {
        try {
            if (Files.deleteIfExists(START_IN_PROGRESS_FLAG)) {
                lifecycleLog.info("START_IN_PROGRESS_FLAG has deleted");
            }
        } catch (IOException e) {
            log.error("Unable to delete '{}' flag ({})", START_IN_PROGRESS_FLAG, e.getMessage());
            lifecycleLog.error("Unable to delete '{}' flag ({})", START_IN_PROGRESS_FLAG, e.getMessage());
        }
    }

    public static UpdateStatusHelper getUpdateStatusHelper() {
        return getInstance().updateStatusHelper;
    }

    /**
     * Always false on Linux. On Windows, writing to the system Preferences root needs admin
     * rights, so any failure of the put, remove or flush gives true.
     */
    public static boolean isNotAsAdministratorRunning() {
        if (DeviceInfo.getInfo().isLinux()) {
            return false;
        }
        Preferences preferences = Preferences.systemRoot();
        synchronized (System.err) {
            try {
                preferences.put("foo", "bar");
                preferences.remove("foo");
                preferences.flush();
            } catch (Exception exception) {
                return true;
            }
        }
        return false;
    }

    public static void setStatus(UpdateStatus status) {
        StartSystemInfo.getUpdateStatusHelper().setStatus(status);
    }
}
