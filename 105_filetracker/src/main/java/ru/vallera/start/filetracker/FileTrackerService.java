/*
 * Tracks the exchange catalog with two directory watchers, each running on its own single-thread
 * executor. One watcher reacts to goods and report flag files. The other passes create and modify
 * events to ExcelExchangeFileManager. For a goods flag, the matching goods file is moved into the
 * import catalog under a timestamped name, the flag is deleted, the goods listener is notified and
 * the import time is stored. For a report flag, the report time is stored and the report listener
 * gets the flag, the report path and a callback that deletes the flag. start() must run before any
 * events are handled, because it loads the settings and creates the executors.
 */
package ru.vallera.start.filetracker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.GoodsFileEventListener;
import ru.vallera.pos.start.ReportFileEventListener;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.pos.start.catalog.ImportStatus;
import ru.vallera.start.filetracker.listeneres.CreatedFileListener;
import ru.vallera.start.filetracker.managers.ExcelExchangeFileManager;
import ru.vallera.start.filetracker.managers.ExchangeFileManager;
import ru.vallera.utils.StartFileUtils;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.Timer;

public class FileTrackerService {
	private static final Logger log = LoggerFactory.getLogger(FileTrackerService.class);
	private final Path exchangeCatalog;
	private final ReportFileEventListener reportFileListener;
	private final GoodsFileEventListener goodsFileEventListener;
	private final ExchangeFileManager exchangeFileManager;
	private final ExcelExchangeFileManager excelExchangeFileManager;
	private ExecutorService exchangeTrackerExecutor;
	private ExecutorService excelExecutorService;
	private ERPSettings erpSettings;
	private Optional<Consumer<ImportStatus>> importStatusConsumer = Optional.empty();

	public FileTrackerService(
			ReportFileEventListener reportFileListener,
			GoodsFileEventListener goodsFileEventListener,
			ExchangeFileManager exchangeFileManager
	) {
		this.reportFileListener = reportFileListener;
		this.goodsFileEventListener = goodsFileEventListener;
		this.exchangeFileManager = exchangeFileManager;
		// The catalog path is taken once from the manager, and both watchers use it.
		this.exchangeCatalog = exchangeFileManager.getExchangeCatalog();
		this.excelExchangeFileManager = new ExcelExchangeFileManager(goodsFileEventListener);
	}

	public void start() {
		// With no catalog, start returns before the settings are loaded or the executors are
		// created, so no tracking happens.
		if (!Files.exists(exchangeCatalog)) {
			log.error("Unable to start file tracking on catalog ({})", exchangeCatalog.toAbsolutePath());
			return;
		}
		// Must be loaded before the watchers start, because both flag handlers write timestamps
		// into these settings.
		erpSettings = SettingsManager.getSettings(ERPSettings.class);

		StartFileUtils.createCatalogIfNotExist(StartConstants.IMPORTDATA_CATALOG);

		// A SimpleFileTrackerThread is submitted as a Runnable, so its run loop occupies the
		// executor's only thread and handles that watcher's events one at a time, in order.
		exchangeTrackerExecutor = ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "exchangeTrackerThread");
		excelExecutorService = ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "excelImportTrackedThread");

		startExchangeTracker();
		startExchangeExcelTracker();
	}

	private void startExchangeExcelTracker() {
		// The Excel manager is both the created and the modified listener, with no delete
		// listener, so it receives only ENTRY_CREATE and ENTRY_MODIFY events.
		excelExecutorService.submit(new SimpleFileTrackerThread(exchangeCatalog, excelExchangeFileManager, null, excelExchangeFileManager));
	}

	private void startExchangeTracker() {
		// Goods flags are checked first; files that are neither kind of flag are ignored.
		CreatedFileListener exchangeListener = file -> {
			if (exchangeFileManager.isGoodsFlag(file)) {
				readGoodsFileIfExist(file);
			} else if (exchangeFileManager.isReportFlag(file)) {
				readReportFlagFileIfExist(file);
			}
		};
		exchangeTrackerExecutor.submit(new SimpleFileTrackerThread(exchangeCatalog, exchangeListener, null, null));
	}

	private void readReportFlagFileIfExist(Path preferredReportFlagName) {
		// The event path is passed as the preferred name; null means no report flag was found and
		// handling ends.
		File reportFlagFile = exchangeFileManager.getReportFlagFile(preferredReportFlagName);
		if (reportFlagFile == null) {
			log.debug("No report flag file in exchange catalog {}", exchangeCatalog);
			return;
		}

		log.debug("Report flag file {} exist", reportFlagFile.getName());
		// The report time is stored before the listener runs, so it is set even if the report
		// processing later fails.
		erpSettings.setLastReportTime(Now.localDateTime());

		reportFileListener.eventReportFlagFileCreated(
				reportFlagFile,
				exchangeCatalog.resolve(exchangeFileManager.getReportNameByReportFlag(reportFlagFile.getName())),
				() -> {
					if (reportFlagFile.delete()) {
						log.debug("Report flag file {} deleted", reportFlagFile.getName());
					} else {
						log.error("Unable to delete report flag file {}", reportFlagFile.getName());
					}
				}
		);
	}

	private void readGoodsFileIfExist(Path preferredNameForGoodsFlag) {
		readGoodsFileIfExist(exchangeFileManager, preferredNameForGoodsFlag);
	}

	/**
	 * The manager is passed explicitly, so the lookups and catalog paths here come from that
	 * instance.
	 */
	private void readGoodsFileIfExist(ExchangeFileManager exchangeFileManager, Path preferredNameForGoodsFlag) {
		File goodsFlag = exchangeFileManager.getGoodsFlagFile(preferredNameForGoodsFlag);

		if (goodsFlag == null) {
			log.debug("No goods flag file in catalog {}", exchangeFileManager.getExchangeCatalog());
			return;
		}

		log.debug("File flag {} exist", goodsFlag.getName());

		File goodsFile = exchangeFileManager.getGoodsFileByFlag(goodsFlag.getName());
		if (goodsFile == null) {
			log.warn("No goods file in exchange catalog {}", exchangeFileManager.getExchangeCatalog());
			// A flag with no goods file is deleted so it is not handled again.
			deleteGoodsFlag(goodsFlag);
			return;
		}

		log.debug("Goods file {} exist", goodsFile.getName());

		// Ensured again right before the move, so the rename target's directory exists.
		StartFileUtils.createCatalogIfNotExist(StartConstants.IMPORTDATA_CATALOG);

		// Example: "goods.txt" at millisecond value 12345 becomes "goods.txt12345" in the import
		// catalog, and the processed marker path becomes "goods.txt_processed.txt" in the exchange
		// catalog, lower-cased.
		File renamedGoodsFile =
				StartConstants.IMPORTDATA_CATALOG.resolve(goodsFile.getName() + System.currentTimeMillis()).toFile();
		Path processedGoodsFile =
				exchangeFileManager.getExchangeCatalog().resolve(goodsFile.getName().toLowerCase() + "_processed.txt");

		// If the move fails, the flag is kept, the listener is not called and the import time is
		// not updated.
		if (!goodsFile.renameTo(renamedGoodsFile)) {
			log.error("Unable to rename {}", goodsFile.getName());
			return;
		}

		// The flag is removed only after the goods file has left the exchange catalog.
		deleteGoodsFlag(goodsFlag);

		goodsFileEventListener.eventGoodsFileCreated(renamedGoodsFile, processedGoodsFile);
		StartFileUtils.cutOffOldFilesInImport();
		erpSettings.setLastImport(Now.localDateTime());
	}

	/**
	 * Tries once, then retries every 100 ms for up to five seconds while the file still exists; an
	 * interrupt stops the retries. An error is logged only if the flag is still present at the
	 * end.
	 */
	private void deleteGoodsFlag(File goodsFlag) {
		if (goodsFlag.delete()) {
			return;
		}

		Timer timer = Timer.of(Duration.ofSeconds(5));

		while (timer.isNotExpired() && goodsFlag.exists()) {
			if (goodsFlag.delete()) {
				log.debug("Goods flag file deleted in {}", timer.getElapsedTimeAsString());
				return;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}

		if (goodsFlag.exists()) {
			log.error("Unable to delete goods flag file");
		}
	}
}
