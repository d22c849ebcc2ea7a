package ru.vallera.pos.start;

import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.replace;
import static org.apache.commons.lang3.StringUtils.startsWith;
import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static ru.vallera.pos.start.DeviceInfo.getInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.utils.NativeUtils;
import ru.vallera.pos.utils.NetPropertyType;
import ru.vallera.viki.wifi.WiFi;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.updater.UpdateStatus;
import ru.cynelin.start.updater.UpdateStatusHelper;

/**
 * Класс с системной информацией для Start.
 */
public class StartSystemInfo {
	private static final Logger log = LoggerFactory.getLogger(StartSystemInfo.class);
	private static final Logger lifecycleLog = LoggerFactory.getLogger("lifecycle");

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

	public static String getNetworkOrAbsolutePath(Path path) {
		if (!StartProductInfo.getInstance().isStandalone()) {
			// The path must not be null here; only the standalone branch tolerates null.
			return wrapLongString(getNetworkPathToExchangeCatalog(path));
		}
		// В режиме StandAlone выводим абсолютный путь
		return path == null ? null : wrapLongPath(path);
	}

	private static String getNetworkPathToExchangeCatalog(Path path) {
		String ip = getIpAddress();
		return replace(
				(isNotBlank(ip) ? "\\\\" + ip + File.separator : "") + substringAfterLast(path.toString(), ".." + File.separator),
				File.separator,
				"\\"
		);
	}

	@Nullable
	public static String getIpAddress() {
		// Wired ethernet is asked first. WiFi is tried only when that gives a blank address and
		// WiFi is enabled and connected. WiFi errors are swallowed.
		String ip = (String) NativeUtils.getInstance().getCurrentIPParams("eth").get(NetPropertyType.IP_ADDRESS);
		if (isBlank(ip)) {
			WiFi wifi = WiFi.getInstance();
			try {
				if (wifi.isEnabled() && wifi.getStatus()) {
					ip = wifi.getInfo().getIpAddress();
				}
			} catch (Exception ignored) {
			}
		}

		// The result is never blank, because loopback is the last fallback.
		return defaultIfBlank(ip, "127.0.0.1");
	}

	@NotNull
	private static String wrapLongPath(Path path) {
		return wrapLongString(path.toAbsolutePath().normalize().toString());
	}

	/**
	 * Указываем, что компоненты пути не должны быть разделены.
	 *
	 * @param string строка
	 * @return строка с добавленными параметрами переноса
	 */
	private static String wrapLongString(String string) {
		// WordUtils.wrap drops delimiters at the very start of the text, so a leading UNC prefix
		// of two backslashes is added back here. Breaks happen only at a backslash, which is
		// replaced by a backslash plus newline. Spaces become no-break spaces. A component longer
		// than 50 characters is never split.
		return (startsWith(string, "\\\\") ? "\\\\" : "") +
				WordUtils.wrap(string.replace(' ', '\u00a0'), 50, "\\\n", false, "\\\\");
	}

	/**
	 * Возвращает политику конфиденциальности или пустую строку при отсутствии/ошибке.
	 *
	 * @return Возвращает политику конфиденциальности или пустую строку при отсутствии/ошибке
	 */
	public static String getPrivatePolicyAsString() {
		String pathFile = "license/privacy_policy.html";
		return getResourceAsString(pathFile);
	}

	/**
	 * Возвращает условия использования или пустую строку при отсутствии/ошибке.
	 *
	 * @return Возвращает условия использования или пустую строку при отсутствии/ошибке
	 */
	public static String getTermsOfUseAsString() {
		String pathFile = "license/terms_of_use.html";
		return getResourceAsString(pathFile);
	}

	/**
	 * Возвращает инструкцию по установке PostgreSQL для Windows или
	 * пустую строку при отсутствии/ошибке.
	 *
	 * @return Возвращает инструкцию по установке PostgreSQL для Windows или
	 * пустую строку при отсутствии/ошибке
	 */
	public static String getPostgresInstruction() {
		String pathFile = "instructions/postgres_setup_win.html";
		// The resource is used as a format string for the model name. Any literal percent sign in
		// it must be written as %%, or format throws outside the try.
		return String.format(getResourceAsString(pathFile), getInfo().getModelName());
	}

	/**
	 * Возвращает инструкцию по установке JVM для Windows или
	 * пустую строку при отсутствии/ошибке.
	 *
	 * @return Возвращает инструкцию по установке JVM для Windows или
	 * пустую строку при отсутствии/ошибке
	 */
	public static String getJVMInstruction() {
		String pathFile = "instructions/jvm_setup_win.html";
		return String.format(getResourceAsString(pathFile), getInfo().getModelName());
	}

	private static String getResourceAsString(String pathFile) {
		// The relative name resolves against this class's package. A missing resource yields an
		// empty string, not an error.
		try(InputStream stream = StartSystemInfo.class.getResourceAsStream(pathFile)) {
			return Optional
					.ofNullable(stream)
					.map(s -> {
						try {
							// Lines are joined with "\n", so the trailing newline is dropped.
							return String.join("\n", IOUtils.readLines(stream, StandardCharsets.UTF_8));
						} catch (RuntimeException e) {
							// Wrapped so the read failure can leave the lambda, be caught below,
							// logged and turned into "".
							throw new RuntimeException(e);
						}
					})
					.orElse("");
		} catch (Exception e) {
			log.error("Error on get resource {}", pathFile, e);
			return "";
		}
	}

	/**
	 * Возвращает признак наличия активации в системе.
	 */
	public static boolean isActivated() {
		// Activation depends only on a non-null UUID.
		return SettingsManager
				.getSettings(LicenseSettings.class)
				.getUUID() != null;
	}

	/**
	 * Активирует программу в системе.
	 */
	public static void activate() {
		SettingsManager
				.getSettings(LicenseSettings.class)
				.activate();
	}

	/**
	 * @return признак первого запуска кассы после успешного обновления
	 */
	public static boolean isFirstStartAfterUpdate() {
		return getUpdateStatusHelper().getStatus() == UpdateStatus.TEST_START;
	}

	/**
	 * @return признак первого запуска кассы после понижения версии
	 */
	private static boolean isFirstStartAfterUnsuccessfulUpdate() {
		return getUpdateStatusHelper().getStatus() == UpdateStatus.UPGRADE_ERROR_WITH_DOWNGRADE;
	}

	/**
	 * Устанавливаем флаг статуса обновления в зависимости от успешности прохождения тестового запуска
	 */
	public static void setSuccessfulStart() {
		// The in-progress flag is removed before the update status is examined or changed.
		deleteStartInProgressFlag();
		// Both statuses are read before IN_WORK overwrites them, so the log lines below still know
		// which case applied.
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
			// A missing flag is not an error; only an actual deletion is logged.
			if (Files.deleteIfExists(START_IN_PROGRESS_FLAG)) {
				lifecycleLog.info("START_IN_PROGRESS_FLAG has deleted");
			}
		} catch (IOException e) {
			// Failure is logged to both logs and not rethrown, so startup continues.
			log.error("Unable to delete '{}' flag ({})", START_IN_PROGRESS_FLAG, e.getMessage());
			lifecycleLog.error("Unable to delete '{}' flag ({})", START_IN_PROGRESS_FLAG, e.getMessage());
		}
	}

	public static UpdateStatusHelper getUpdateStatusHelper() {
		return getInstance().updateStatusHelper;
	}

	/**
	 * Always false on Linux. On other systems, a failed write to the system preferences root is
	 * taken to mean no administrator rights.
	 */
	public static boolean isNotAsAdministratorRunning() {
		if (getInfo().isLinux()) {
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
		getUpdateStatusHelper().setStatus(status);
	}

}
