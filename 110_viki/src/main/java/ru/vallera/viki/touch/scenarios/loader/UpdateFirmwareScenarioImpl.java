/*
 * Checks at start-up whether the fiscal printer should get a firmware file from bin/firmware. If
 * so, it stops the printer and ComProxy, flashes the file with the ksl tool, checks the device
 * mode and restarts the machine. init must run first: it resolves the tool and flag-file paths and
 * registers callbacks for the printer and ComProxy beans. Flag files carry state between runs:
 * try_update marks a flash that has not yet ended with a working device, force_update lifts the
 * version checks, and last_connected keeps the last seen firmware type. Progress and status go
 * through one shared loader entity.
 */
package ru.vallera.viki.touch.scenarios.loader;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.firmware.FirmwareType;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.UpdateFirmwareScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.factory.DeviceState;
import ru.vallera.viki.factory.FactoryModule;
import ru.vallera.viki.gwt.core.client.dto.LoaderInfo;
import ru.vallera.viki.gwt.entities.loader.LoaderEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.loader.LoaderPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.semver.Version;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.concurrent.ThreadUtils;

/**
 *
 * Сценарий обновления прошивки фискального регистратора
 *
 */

public class UpdateFirmwareScenarioImpl implements UpdateFirmwareScenario {

	private static final Logger log = LoggerFactory.getLogger(UpdateFirmwareScenarioImpl.class);

	/**
	 * Matches ksl progress lines such as "Writed 1f4 bytes of 3e8 (hex)": groups 1 and 2 are the
	 * written and total counts, and group 3 holds the optional hex marker that decides how
	 * showFlashProgress parses them.
	 */
	private static final String REG_EXP = Pattern.quote("Writed ") + "([0-9a-fA-F]+)" + Pattern.quote(" bytes of ") + "([0-9a-fA-F]+)" + "([" + Pattern.quote(" (hex)") + "]*).*";
	private static final Pattern PATTERN = Pattern.compile(REG_EXP);

	/**
	 * These paths are relative to the working directory and are assigned only in init, so they are
	 * null before it runs.
	 */
	private Path KSL_PATH;
	private Path FIRMWARES_PATH;
	private Path FORCE_UPDATE;
	private Path TRY_UPDATE;
	private Path LAST_CONNECTED;
	/**
	 * Names are type_version, an optional _suffix, then .bin, in any case; for
	 * fm16_7.1.1_20191122.bin the lazy group 2 stops at 7.1.1 because the rest must match
	 * _suffix.bin.
	 */
	private static final Pattern FIRMWARE_PATTERN = Pattern.compile("(fm16|pirit2f)_(.+?)(?:_.+?)?\\.bin", Pattern.CASE_INSENSITIVE);

	private static final int FM_16_TCP_FIRMWARE = 670;
	private static final int PIRIT_TCP_FIRMWARE = 570;

	/**
	 * Starts with percent -1, and each flash resets the percent to -1 once ksl returns.
	 */
	private final LoaderEntity loaderEntity = new LoaderEntity(new LoaderInfo())
			.setDescription(V.L("Update.ConfigureCash"))
			.setPercent(-1);
	private ComProxyService comProxy;
	private FiscalPrinter fp;

	@Use
	private ShutdownScenario shutdown;
	@UI
	private LoaderPlaceManager loaderManager;

	private DeviceInfo info;


	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> fp = printer);
		VikiBundleManager.getBeanWhenAvailable(ComProxyService.class, service -> comProxy = service);
		info = DeviceInfo.getInfo();
		Path BIN_PATH = Paths.get("bin");
		KSL_PATH = SystemUtils.IS_OS_WINDOWS ? BIN_PATH.resolve("win").resolve("ksl.exe") : BIN_PATH.resolve("armhf").resolve("ksl");
		FIRMWARES_PATH = BIN_PATH.resolve("firmware");
		FORCE_UPDATE = FIRMWARES_PATH.resolve("force_update");
		TRY_UPDATE = FIRMWARES_PATH.resolve("try_update");
		LAST_CONNECTED = FIRMWARES_PATH.resolve("last_connected");
	}

	@Override
	public void executeSynced() {
		try {
			// Without administrator rights the scenario ends at once, before any flag file is
			// touched.
			if (StartSystemInfo.isNotAsAdministratorRunning()) {
				log.warn("Кассовая программа запущена не от имени администратора.\n" +
						"Пытаться прошивать ФР безсмысленно так как служба ComProxy скорее всего не остановится");
				completeScenario();
				return;
			}
			// Storing the type of a connected printer lets a later run choose firmware when the
			// printer does not report an upgradable type.
			if (fp.isConnected()) {
				writeFirmwareType();
			}
			FiscalPrinterFirmware firmware = fp.getInfo().getFirmware();
			if (firmware.getType().isUpgradable()) { // если ФР можно прошить
				tryUpdateFirmware(firmware); // проверяем наличие прошивки для него
			} else {
				// This branch acts only if try_update survived an earlier flash that never reached
				// a working device.
				if (Files.exists(TRY_UPDATE)) {
					// Показать лоадер
					loaderManager.showLoader(loaderEntity);
					// предыдущая попытка прошивки не завершилась, повторяем её
					if (comProxy.getState() == ServiceState.RUNNING) {
						loaderEntity.setDescription("Останавливается служба ComProxy");
						comProxy.stop();
					}
					// Проверяем режим работы устройства
					String port = info.isWindows() ? comProxy.getPorts().physicalPort : info.getPrinterSerialPort();
					DeviceState deviceState = FactoryModule.checkTCPDeviceMode(port);
					// If nothing answers on the port, nothing is flashed and try_update stays for
					// the next start.
					if (deviceState != DeviceState.NOT_FOUND) { // если устройство найдено
						// Тип прошивки: последний сохранённый, иначе fm16
						FirmwareType firmwareType = FirmwareType.fm16;
						if (Files.exists(LAST_CONNECTED)) {
							FirmwareType firmwareTypeFromFile = getFirmwareType();
							if (firmwareTypeFromFile != FirmwareType.UNKNOWN) {
								firmwareType = firmwareTypeFromFile;
							}
						}
						// A version-0 firmware with force set makes getOneFirmwareUpdate accept
						// any major version of the chosen type.
						FirmwareUpdate update = getFirmwareUpdate(new FiscalPrinterFirmware(0).setType(firmwareType), true);
						if (update != null) { // если нашли прошивку
							log.debug("Will use update {}", update);
							flashUpdate(update); // Прошиваем
						} else {
							throw new IllegalStateException("Printer need upgrade but no completable update found");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing file in the retry path, is logged and shown as a
			// printer error state; the scenario still completes.
			log.error("Error on updating printer firmware", e);
			fp.setErrorState(V.L("Status.NeedUpdateKKT"));
		}
		// force_update is removed after the attempt, so a forced upgrade is not repeated on the
		// next start.
		FileUtils.deleteQuietly(FORCE_UPDATE.toFile());
		completeScenario();
	}

	private FirmwareType getFirmwareType() {
		try {
			// Reads the name written by writeFirmwareType; a read or lookup failure yields
			// UNKNOWN, which makes the caller fall back to fm16.
			return FirmwareType.getByName(FileUtils.readFileToString(LAST_CONNECTED.toFile(), Charset.defaultCharset()));
		} catch (Exception e) {
			log.error("Error on writing firmware type", e);
		}
		return FirmwareType.UNKNOWN;
	}

	private void writeFirmwareType() {
		String name = fp.getInfo().getFirmware().getType().name();
		try {
			FileUtils.write(LAST_CONNECTED.toFile(), name, Charset.defaultCharset());
		} catch (Exception e) {
			log.error("Error on writing firmware type {}", name, e);
		}
	}

	/**
	 * Обновляем прошивку, если найдено подходящее обновление
	 */
	private void tryUpdateFirmware(FiscalPrinterFirmware fw) {
		// deleteQuietly returns true only when force_update existed and was removed, so the flag's
		// presence becomes forceUpgrade and is consumed in the same step.
		FirmwareUpdate update = getFirmwareUpdate(fw, FileUtils.deleteQuietly(FORCE_UPDATE.toFile()));
		if (update == null) {
			// нет файла обновления
			return;
		}

		// Показать лоадер
		loaderManager.showLoader(loaderEntity);
		log.debug("Will use update {}", update);
		if (fw.isNeedUpgrade()) {
			fp.prepareForFirmwareUpdate();
		}
		// Printer and ComProxy are both stopped before flashUpdate hands the physical port to ksl.
		fp.stop();
		loaderEntity.setDescription("Останавливается служба ComProxy");
		comProxy.stop();
		flashUpdate(update);
	}

	/**
	 * Прошиваем обновление.
	 * Если устройство осталось в режиме прошивки, то пробуем еще раз.
	 * Затем перезапускаем кассу.
	 */
	private void flashUpdate(FirmwareUpdate update) {
		loaderEntity.setDescription(V.L("Update.ConfigureCash"));
		DeviceState deviceState = flashAndGetDeviceState(update);
		// There is only one retry: a device still in firmware mode after it, or not found at all,
		// leads to the exception below and leaves try_update in place.
		if (deviceState == DeviceState.FIRMWARE) {
			log.debug("Device found in firmware mode, will retry flashing");
			deviceState = flashAndGetDeviceState(update);
		}
		if (deviceState != DeviceState.WORKING) {
			throw new IllegalStateException("Устройство не найдено после прошивки");
		} else {
			// try_update is cleared only here, after the device answered in working mode.
			FileUtils.deleteQuietly(TRY_UPDATE.toFile());
			// On Linux the machine is restarted; elsewhere ComProxy is started again and a soft
			// restart follows.
			if (info.isLinux()) {
				// для линукса ничего не нужно делать. Только перезапустить машину
				shutdown.restart(ExitReason.UPGRADE_FIRMWARE);
			} else {
				comProxy.start();
				shutdown.softRestart(ExitReason.UPGRADE_FIRMWARE);
			}
		}
	}

	/**
	 * Прошивает обновление и проверяет режим работы устройства.
	 *
	 * @param update прошивка
	 * @return состояние устройства
	 */
	private DeviceState flashAndGetDeviceState(FirmwareUpdate update) {
		// The flag exists before ksl runs, so a start after an interrupted flash takes the retry
		// path; if it cannot be created, that is logged and flashing goes on.
		if (!Files.exists(TRY_UPDATE)) {
			// создаем файл "флаг", что какая-либо программа пыталась прошить прошивку
			try {
				Files.createFile(TRY_UPDATE);
			} catch (IOException e) {
				log.error("Cannot create file {}", TRY_UPDATE, e);
			}
		}
		String port = SystemUtils.IS_OS_WINDOWS ? comProxy.getPorts().physicalPort : info.getPrinterSerialPort();
		// Each ksl console line goes to showFlashProgress; antivirusWarning is passed as a second
		// callback.
		FactoryModule.flashBIOS(KSL_PATH, update.getPath(), port, "3", this::showFlashProgress, this::antivirusWarning);
		loaderEntity.setPercent(-1);
		loaderEntity.setDescription(V.L("Update.CheckConfigure"));
		ThreadUtils.sleep(5000);
		// The device mode is probed only after the pause above.
		DeviceState deviceState = FactoryModule.checkTCPDeviceMode(port);
		log.debug("Device found in {} mode", deviceState);
		loaderEntity.setDescription(V.L("Update.CheckComplete"));
		return deviceState;
	}

	private void antivirusWarning() {
		if (SystemUtils.IS_OS_WINDOWS) { // предупреждение работает только для Windows
			loaderEntity.setDescription(V.L("Update.ConfigureCash.AntivirusWarning", KSL_PATH.toAbsolutePath().toString()));
		}
	}

	private void showFlashProgress(String consoleString){
		try {
			Matcher matcher = PATTERN.matcher(StringUtils.trimToEmpty(consoleString));
			if(matcher.matches()){
				// With the hex marker, "Writed 1f4 bytes of 3e8 (hex)" gives done 500 and total
				// 1000; without it the digits are read as decimal.
				boolean isHex = matcher.groupCount() > 2 && StringUtils.trimToNull(matcher.group(3)) != null;
				long done = isHex ? Long.decode("0x" + matcher.group(1)) : Long.parseLong(matcher.group(1));
				long total = isHex ? Long.decode("0x" + matcher.group(2)) : Long.parseLong(matcher.group(2));
				// Both counts get scale 2 and the division keeps the dividend's scale, so the
				// ratio is rounded to two places: 500/1000 gives 0.50, times 100 gives 50, and 1/3
				// gives 33. A total of zero throws and ends in the warning below.
				long percent = BigDecimal.valueOf(done, 2).divide(BigDecimal.valueOf(total, 2), RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100.0)).longValue();
				log.debug("Done {}% (Flashed {} bytes of {})", percent, done, total);
				loaderEntity.setPercent(percent);
			} else {
				log.debug(consoleString);
			}
		} catch (Exception e){
			log.warn("Unable to parse console message \"{}\" to detect percent of complete. Error: {}", consoleString, e.getMessage());
		}
	}

	/**
	 * Ищет в папке прошивок подходящее обновление
	 *
	 * @return обновление прошивки, либо {@code null}, если таковое отсутствует
	 */
	@Nullable
	private FirmwareUpdate getFirmwareUpdate(FiscalPrinterFirmware firmware, boolean forceUpgrade) {
		// A missing folder and a listing error both give null, which callers treat as no update.
		if (!Files.exists(FIRMWARES_PATH)) {
			return null;
		}
		try (Stream<Path> firmwares = Files.list(FIRMWARES_PATH)) {
			return getOneFirmwareUpdate(firmware, forceUpgrade, firmwares);
		} catch (Exception e) {
			log.error("Unable to get firmware updates", e);
		}
		return null;
	}

	/**
	 * Возвращает одно актуальное обновление прошивки или {@code null}, если такового нет.
	 * <p>
	 * Поддерживаемые расширения файла: bin.
	 * <p>
	 * Поддерживаемый формат имени файла: <firmware_type>_<firmware_version>_<revision_number>.bin.
	 * Варианты <firmware_type>: fm16, pirit2f. Пример: fm16_7.1.1_20191122.bin.
	 */
	@Nullable
	static FirmwareUpdate getOneFirmwareUpdate(FiscalPrinterFirmware firmware, boolean forceUpgrade, Stream<Path> firmwares) {
		// Without force, files of another major version are dropped, and the maximum by
		// FirmwareUpdate's ordering is kept only if the printer needs an upgrade or runs an older
		// version: with 7.1.0 installed and files 7.1.1 and 8.0.0, 7.1.1 is returned. With force,
		// the maximum of any major is returned.
		return firmwares
				.map(path -> mapAndFilter(path, firmware.getType()))
				.filter(update -> update != null && (forceUpgrade || update.getVersion().getMajor() == firmware.getVersion().getMajor()))
				.max(FirmwareUpdate::compareTo)
				.filter(candidate -> forceUpgrade || firmware.isNeedUpgrade() || firmware.getVersion().lt(candidate.getVersion()))
				.orElse(null);
	}

	@Nullable
	private static FirmwareUpdate mapAndFilter(Path path, FirmwareType firmwareType) {
		try {
			Matcher matcher = FIRMWARE_PATTERN.matcher(path.getFileName().toString());

			if (!matcher.matches()) {
				return null;
			}

			// Type and version are parsed before any filtering, so a version that cannot be parsed
			// throws, is logged and is skipped like a non-matching name.
			FirmwareType type = FirmwareType.getByName(matcher.group(1));
			Version version = Version.of(matcher.group(2));

			// Прошивки с этими мажорными версиями отсюда не прошиваем
			if (version.getMajor() == FM_16_TCP_FIRMWARE || version.getMajor() == PIRIT_TCP_FIRMWARE) {
				return null;
			}
			if (type != firmwareType) {
				return null;
			}

			return new FirmwareUpdate(type, version, path);
		} catch (Exception e) {
			log.error("Unable to create firmware update from file '{}'", path, e);
		}
		return null;
	}
}
