/*
 * Builds the settings page for exporting marked-goods data: a toggle for automatic export at shift
 * closing, one button per generated export file in the exchange catalog, a button that moves all
 * of them to a USB drive, and the export action itself. init loads the cash settings and
 * subscribes for the fiscal printer bean. executeSynced obtains the USB daemon before the first
 * render, since every move action dereferences it. Each USB action goes through processUSB or
 * moveAllToUSB, which ask for a drive when none is plugged in. Both then call showPage again, so
 * the file list reflects what is left in the catalog.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.USBStorageRequiredScenario;
import ru.vallera.viki.core.scenarios.settings.edo.CRPTScenario;
import ru.vallera.viki.core.scenarios.settings.edo.ExportCRPTScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

public class CRPTScenarioImpl implements CRPTScenario {
	/**
	 * matches() requires the whole file name to fit, e.g. Arc_12_3_45.crpt, so files named
	 * differently in the exchange catalog are ignored.
	 */
	private static final Pattern FILES_PATTERN = Pattern.compile("Arc_\\d+_\\d+_\\d+.crpt");
	/** Настройки ККМ */
	private CashSettings cashSettings;
	/** Основной класс взаимодействия с ККМ */
	private FiscalPrinter fp;
	/** Демон по работе с внешним накопителем */
	private USBStorageDaemon usbStorageDaemon;
	/** Формирует диалоговые окна */
	@UI
	private DialogManager dialogManager;
	/** Формирует общие части страниц конфигурации */
	@UI
	private SettingsPlaceManager settingsManager;
	/** Сценарий - требование USB */
	@Use
	private USBStorageRequiredScenario requiredUSB;
	/** Сценарий экспорта изменений в ЦРПТ */
	@Use
	private ExportCRPTScenario exportCRPTScenario;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.MarkedGoods.CRPTExport");
	}

	@Override
	public void onResume() {
		// The page is rebuilt on every return, so the file list and the export button state are
		// re-read.
		updateHead();
		showPage();
	}

	@Override
	public void init() {
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		// The printer bean arrives through a callback, so fp stays null until it is available;
		// showPage tolerates that because its printer calls sit inside a catch-all.
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> this.fp = fp);
	}

	@Override
	public void executeSynced() {
		// An already running daemon is reused; otherwise one is created and started here, and the
		// field keeps it for later calls.
		if (usbStorageDaemon == null){
			usbStorageDaemon = DaemonManager.getDaemon(USBStorageDaemon.class).orElseGet(() -> {
				USBStorageDaemon usbStorageDaemon = new USBStorageDaemon();
				usbStorageDaemon.start();
				return usbStorageDaemon;
			});
		}
		showPage();
	}

	/**
	 * Показывает текущую страницу
	 */
	private void showPage(){
		// The toggle writes straight into the cash settings through the setter reference.
		ToggleSettingsItem exportOnShiftClosing = new ToggleSettingsItem("Выгружать автоматически при закрытии смены", cashSettings::setExportCRPTAutomatic,
				cashSettings.isExportCRPTAutomatic());
		RunnableSettingsItem moveAllToUSB = new RunnableSettingsItem("Перенести все сформированные файлы на USB-накопитель", this::moveAllToUSB);
		moveAllToUSB.setSkin(UISkins.FILE_SAVE);
		SettingsGroupItem filesGroup = new SettingsGroupItem("Сформированные файлы", getCurrentFilesItems());
		// With no matching files the group is hidden, and the binding below hides the move-all
		// button with it.
		filesGroup.setVisible(!filesGroup.getItems().isEmpty());
		moveAllToUSB.visibleProperty().bind(filesGroup.visibleProperty());

		// These defaults stand if the printer is not ready or throws: export disabled and no
		// registration number.
		boolean enabled = false;
		Long lastRegistrationFD = null;
		try {
			lastRegistrationFD = fp.getLastRegistrationFD();
			// Export is enabled only when documents exist after the last registration; e.g. last
			// document 120 and registration 100 gives true, while 100 and 100 gives false.
			enabled = fp.getLastFiscalDocumentNumber() > lastRegistrationFD;
		} catch (Exception e) {
			// если краш - то все равно покажем окно
		}
		// The registration number may still be null here if the printer call failed.
		Long last = cashSettings.getLastCRPTExported(lastRegistrationFD);
		// A known last export is shown first; otherwise the text is empty when export is possible
		// and says documents are absent when it is not.
		String description = (last != null) ? V.L("Settings.MarkedGoods.Export.LastExported", last) : 
			(enabled ? "" : V.L("Settings.MarkedGoods.Export.DocumentsAbsent"));
		BaseSettingsItem<?> exportCRPT = new RunnableSettingsItem(V.L("Settings.MarkedGoods.Export"), exportCRPTScenario::run)
				.setEnabled(enabled)
				.setDescription(description);
		settingsManager.showSettingPage(new SettingsPageEntity(exportOnShiftClosing, moveAllToUSB, filesGroup, exportCRPT));
	}

	/**
	 * Получает список сформированных файлов в каталоге обмена
	 * @return список файлов
	 */
	private List<Path> getCurrentFiles() {
		try {
			// Depth 1 lists only the catalog's direct entries, oldest first by modification time;
			// names are reduced to bare file names, so callers must resolve them against the
			// catalog again.
			return Files.walk(StartConstants.EXCHANGE_CATALOG, 1)
					.sorted(Comparator.comparing(f -> f.toFile().lastModified()))
					.map(s -> s.getFileName().toString()).filter(s -> FILES_PATTERN.matcher(s).matches())
					.map(Paths::get) // Формирует список файлов
					.collect(Collectors.toList());
		} catch (IOException e) {
			// A listing failure yields an empty list, which hides the files group and the move-all
			// button.
			return Collections.emptyList();
		}
	}

	/**
	 * Формирует элементы настроек для сформированных файлов
	 * @return список элементов
	 */
	private List<BaseSettingsItem> getCurrentFilesItems() {
		return getCurrentFiles().stream().map(path -> {
			// The bare name is resolved back to the full path, and that full path is what the
			// item's action moves.
			Path file = StartConstants.EXCHANGE_CATALOG.resolve(path);
			BaseSettingsItem<?> item = new RunnableSettingsItem(path.toString(), () -> processUSB(file)).setSkin(UISkins.FILE_SAVE);
			try {
				LocalDateTime fileTime = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(),
						ZoneId.systemDefault());
				item.setDescription("Создан: " + fileTime.format(ru.cynelin.utils.formatters.Pattern.DDMMYYYY_HHmm_dots_colon.formatter()));
			} catch (IOException e) {}
			return item;
		}).collect(Collectors.toList());
	}

	/**
	 * Переносит все файлы смены на USB
	 */
	private void moveAllToUSB() {
		// The file list is captured before any USB prompt, so files created while the prompt is
		// open are not moved.
		List<Path> files = getCurrentFiles();
		try {
			if (usbStorageDaemon.isUsbStorageExists()) { // если есть usb - сохранить сразу
				move(files);
			} else {
				// A present result from the USB-required scenario means a drive was provided; an
				// empty one cancels the move.
				Optional<?> impl = requiredUSB.runWith(V.L("Settings.MarkedGoods.Export.InputUSBToMove"));
				if (impl.isPresent()) {
					move(files);
				}
			}
		} finally {
			// The page is redrawn even if the move throws, so the list always reflects the
			// catalog's current contents.
			showPage();
		}
	}

	/**
	 * Совершает перемещение переданного списка файлов на USB
	 * @param files список файлов
	 */
	private void move(List<Path> files) {
		for (Path file : files) {
			// Moves run silently, and the first failure stops the loop with no dialog; files moved
			// before it stay on the drive.
			if (!moveToUSB(StartConstants.EXCHANGE_CATALOG.resolve(file), false)) {
				return;
			}
		}
		// On full success one dialog lists all moved names joined by commas.
		dialogManager.showDialog(DialogsExport.successFileSavedToUSB(V.L("Settings.MarkedGoods.Export.FilesMoved"), 
				files.stream().map(Path::toString)
				.collect(Collectors.joining(", ")), dialogManager::closeDialog));
	}

	/**
	 * Совершает перемещение файла на USB
	 * @param path путь к файлу
	 * @param showComplete показывать ли окно с завершением операции (нужно при ручном сохранении пользователем)
	 * @return был ли успешно перемещен файл
	 */
	private boolean moveToUSB(Path path, boolean showComplete) {
		// The flag starts true and is cleared only by the error dialog's button action.
		AtomicBoolean result = new AtomicBoolean(true);
		Path dest = usbStorageDaemon.moveToUsb(path);
		// The daemon reports success by returning the destination path and failure by returning
		// null.
		if (dest != null) { // перемещено нормально
			// In silent mode success returns at once, without a dialog.
			if (!showComplete) {
				return true;
			}
			dialogManager.showDialog(DialogsExport.successFileSavedToUSB(V.L("Settings.MarkedGoods.Export.FileMoved"),
					dest.getFileName().toString(), dialogManager::closeDialog));
		} else {
			if (!showComplete)
				return false;
			// The false result is set only when the user dismisses this dialog, so the returned
			// value depends on whether that action has run by the time showDialog returns.
			dialogManager.showDialog(DialogsExport.alertFileNotSavedToUSB(V.L("Settings.MarkedGoods.Export.FileMoveError"), () -> {
				result.set(false);
				dialogManager.closeDialog();
			}));
		}
		return result.get();
	}

	/**
	 * Проверяет наличие USB и совершает действие по перемещению переданного файла
	 * @param file файл
	 */
	private void processUSB(Path file) {
		// Single-file saving uses the same drive check as moveAllToUSB, but shows a completion or
		// error dialog for the one file.
		if (usbStorageDaemon.isUsbStorageExists()) { // если есть usb - сохранить сразу
			moveToUSB(file, true);
		} else {
			Optional<?> impl = requiredUSB.runWith(V.L("Settings.MarkedGoods.Export.InputUSBToMove"));
			if (impl.isPresent()) {
				moveToUSB(file, true);
			}
		}
		// Redrawing removes a successfully moved file from the list.
		showPage();
	}
}
