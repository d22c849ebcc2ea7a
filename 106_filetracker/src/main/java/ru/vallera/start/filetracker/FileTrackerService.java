/*
 * Watches the exchange catalog and device entries on background threads and routes each file or
 * device event to the handler that owns it: goods and report flags, Excel and tiles imports,
 * loyalty plugin configs, and barcode scanner ports. The constructor wires the collaborators and
 * builds three of the managers, and start() loads ERPSettings into a shared field before launching
 * the trackers. Each tracker runs on its own named single-thread executor, and the listeners read
 * erpSettings from those threads. A goods flag moves the matching goods file into the import
 * catalog, deletes the flag and notifies the goods listener.
 */
package ru.vallera.start.filetracker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.GoodsFileEventListener;
import ru.vallera.pos.start.ReportFileEventListener;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.start.filetracker.listeneres.CreatedFileListener;
import ru.vallera.start.filetracker.managers.ExcelExchangeFileManager;
import ru.vallera.start.filetracker.managers.ExchangeFileManager;
import ru.vallera.start.filetracker.managers.ExternalLoyaltyPluginConfigFileManager;
import ru.vallera.start.filetracker.managers.TilesExchangeFileManager;
import ru.vallera.start.windows.api.WindowsDevicesTracker;
import ru.vallera.utils.StartFileUtils;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.scanner.BarcodeScannerModule;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.Timer;

/**
 * Holds no tracker threads itself; they exist only on the executors that start() submits to.
 */
public class FileTrackerService {

    private static final Logger log = LoggerFactory.getLogger(FileTrackerService.class);

    /**
     * Every catalog tracker (exchange, Excel, tiles, loyalty) watches this one folder.
     */
    private final Path exchangeCatalog;

    private final ReportFileEventListener reportFileListener;
    private final GoodsFileEventListener goodsFileEventListener;

    private final ExchangeFileManager exchangeFileManager;
    private final ExcelExchangeFileManager excelExchangeFileManager;
    private final TilesExchangeFileManager tilesExchangeFileManager;

    private final BarcodeScannerModule serialBarcodeScanner;

    private final ExternalLoyaltyPluginConfigFileManager externalLoyaltyPluginConfigFileManager;

    /**
     * Null until start() passes its catalog check; the exchange listener reads it on the tracker
     * thread.
     */
    private ERPSettings erpSettings;

    public FileTrackerService(
            ReportFileEventListener reportFileListener,
            GoodsFileEventListener goodsFileEventListener,
            VikiCatalogService vikiCatalogService,
            ExchangeFileManager exchangeFileManager,
            BarcodeScannerModule serialBarcodeScanner,
            ExternalLoyaltyModule externalLoyalty
    ) {
        this.reportFileListener = reportFileListener;
        this.goodsFileEventListener = goodsFileEventListener;
        this.exchangeFileManager = exchangeFileManager;
        this.serialBarcodeScanner = serialBarcodeScanner;
        // Taken from the manager so that the trackers and the flag lookups share the same folder.
        this.exchangeCatalog = exchangeFileManager.getExchangeCatalog();
        excelExchangeFileManager = new ExcelExchangeFileManager(goodsFileEventListener);
        tilesExchangeFileManager = new TilesExchangeFileManager(vikiCatalogService);
        externalLoyaltyPluginConfigFileManager = new ExternalLoyaltyPluginConfigFileManager(externalLoyalty);
    }

    public void start() {
        // When the catalog is missing, no tracker starts (not even the scanner one) and
        // erpSettings stays null.
        if (!Files.exists(exchangeCatalog)) {
            log.error("Unable to start file tracking on catalog ({})", exchangeCatalog.toAbsolutePath());
            return;
        }
        erpSettings = SettingsManager.getSettings(ERPSettings.class);
        StartFileUtils.createCatalogIfNotExist(StartConstants.IMPORTDATA_CATALOG);
        startExchangeTracker();
        startExchangeExcelTracker();
        startExchangeTilesTracker();
        startExchangeExternalLoyaltyTracker();
        startSerialBarcodeScannerTracker();
    }

    private void startSerialBarcodeScannerTracker() {
        // On Linux, /dev entries are watched as files. On Windows, device events come from
        // WindowsDevicesTracker. On any other OS, no scanner tracking starts.
        if (SystemUtils.IS_OS_LINUX) {
            Path devFolder = Paths.get("/", "dev");
            // Gives "/dev/usbScanner"; matching is by prefix, so "/dev/usbScanner0" also counts as
            // the scanner port.
            String scannerPort = devFolder.resolve("usbScanner").toString();
            ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "serialBarcodeScannerTrackedThread")
                    .submit(new SimpleFileTrackerThread(
                            devFolder,
                            port -> firePortAppear(port, scannerPort),
                            port -> firePortDisappear(port, scannerPort),
                            null
                    ));
        } else if (SystemUtils.IS_OS_WINDOWS){
            ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "serialBarcodeScannerTrackedThread")
                    .submit(() -> {
                        // The callback reports a device and whether it connected; null devices are
                        // ignored.
                        new WindowsDevicesTracker((device, connected) -> {
                            if (device != null) {
                                if (connected) {
                                    serialBarcodeScanner.onDeviceAppear(device);
                                } else {
                                    serialBarcodeScanner.onDeviceDisappear(device);
                                }
                            }
                        }).start();
                    });

        }
    }

    private void firePortDisappear(Path port, String scannerPort) {
        // Entries under /dev that don't start with the scanner path are ignored, so other devices
        // never reach the scanner module.
        if (StringUtils.startsWith(port.toString(), scannerPort)) {
            serialBarcodeScanner.onPortDisappear(port.toString());
        }
    }

    private void firePortAppear(Path port, String scannerPort) {
        if (StringUtils.startsWith(port.toString(), scannerPort)) {
            serialBarcodeScanner.onPortAppear(port.toString());
        }

    }

    private void startExchangeExcelTracker() {
        // A separate executor per tracker keeps a slow handler in one tracker from delaying the
        // others. These executors are not shut down here.
        ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "excelImportTrackedThread")
                .submit(new SimpleFileTrackerThread(exchangeCatalog, excelExchangeFileManager::isExcelFile, excelExchangeFileManager, null, excelExchangeFileManager));
    }

    private void startExchangeTilesTracker() {
        ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "tilesImportTrackedThread")
                .submit(new SimpleFileTrackerThread(exchangeCatalog, tilesExchangeFileManager::isTilesFile, tilesExchangeFileManager, null, null));
    }

    private void startExchangeExternalLoyaltyTracker() {
        ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "externalLoyaltyPluginConfigTrackedThread")
                .submit(new SimpleFileTrackerThread(
                        exchangeCatalog,
                        externalLoyaltyPluginConfigFileManager::isPluginConfig,
                        externalLoyaltyPluginConfigFileManager,
                        null,
                        externalLoyaltyPluginConfigFileManager
                ));
    }

    private void startExchangeTracker() {
        // The Frontol setting is checked on every event rather than once at start. The goods check
        // comes first, so a file that matches both flags is treated as goods.
        CreatedFileListener exchangeListener = file -> {
            if (erpSettings.isUseFrontol()) {
                if (exchangeFileManager.isGoodsFlag(file)) {
                    readGoodsFileIfExist(file);
                } else if (exchangeFileManager.isReportFlag(file)) {
                    readReportFlagFileIfExist(file);
                }
            }
        };

        ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "exchangeTrackerThread")
                .submit(new SimpleFileTrackerThread(exchangeCatalog, exchangeListener, null, null));
    }

    private void readReportFlagFileIfExist(Path preferredReportFlagName) {
        // The event path is only a preferred name; the manager picks the actual flag file, or
        // returns null when it finds none.
        File reportFlagFile = exchangeFileManager.getReportFlagFile(preferredReportFlagName);
        if (reportFlagFile == null) {
            log.debug("No report flag file in exchange catalog {}", exchangeCatalog);
            return;
        }

        log.debug("Report flag file {} exist", reportFlagFile.getName());
        // The report time is stamped before the listener runs, whether or not the report is later
        // read.
        erpSettings.setLastReportTime(Now.localDateTime());
        // The listener receives the flag, the report path derived from the flag's name, and a
        // callback. Deleting the flag is left to that callback, so the flag stays until the
        // listener invokes it.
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
     * Takes the manager as a parameter, so the lookups and the processed path follow that
     * manager's catalog.
     */
    private void readGoodsFileIfExist(ExchangeFileManager exchangeFileManager, Path preferredNameForGoodsFlag) {
        File goodsFlag = exchangeFileManager.getGoodsFlagFile(preferredNameForGoodsFlag);
        if (goodsFlag == null) {
            log.debug("No goods flag file in catalog {}", exchangeFileManager.getExchangeCatalog());
            return;
        }
        log.debug("File flag {} exist", goodsFlag.getName());

        // нужно найти имя файла товаров по имени файла сигнала
        File goodsFile = exchangeFileManager.getGoodsFileByFlag(goodsFlag.getName());
        if (goodsFile != null) {
            log.debug("Goods file {} exist", goodsFile.getName());
        } else {
            // A flag without its goods file is deleted, so the same flag does not trigger another
            // attempt.
            log.warn("No goods file in exchange catalog {}", exchangeFileManager.getExchangeCatalog());
            deleteGoodsFlag(goodsFlag);
            return;
        }

        // Created again here in case the import catalog was removed after start().
        StartFileUtils.createCatalogIfNotExist(StartConstants.IMPORTDATA_CATALOG);
        // The millisecond suffix keeps repeated imports of the same name apart; for example,
        // "goods.txt" at 1234 ms becomes "goods.txt1234".
        File renamedGoodsFile = StartConstants.IMPORTDATA_CATALOG.resolve(goodsFile.getName() + System.currentTimeMillis()).toFile();
        // The processed path is built from the lowercased original name; for example, "Goods.TXT"
        // gives "goods.txt_processed.txt" in the exchange catalog.
        Path processedGoodsFile = exchangeFileManager.getExchangeCatalog().resolve(goodsFile.getName().toLowerCase() + "_processed.txt");
        // renameTo reports failure by returning false. In that case the flag is kept and nothing
        // is imported, so a later event for that flag can retry.
        if (!goodsFile.renameTo(renamedGoodsFile)) {
            log.error("Unable to rename {}", goodsFile.getName());
            return;
        }

        // The flag is removed only after the goods file has moved, and before the listener starts
        // reading the moved copy.
        deleteGoodsFlag(goodsFlag);
        goodsFileEventListener.eventGoodsFileCreated(renamedGoodsFile, processedGoodsFile);
        StartFileUtils.cutOffOldFilesInImport();
        // The import time is recorded only on the success path, after the listener call returns.
        erpSettings.setLastImport(Now.localDateTime());
    }

    private void deleteGoodsFlag(File goodsFlag) {
        // First tries once at once. If that fails, it retries every 100 ms for up to 5 seconds
        // while the file still exists, and logs an error only if the flag outlasts the timer.
        if (goodsFlag.delete()) {
            return;
        }
        Timer timer = Timer.of(Duration.ofSeconds(5));
        while (timer.isNotExpired() && goodsFlag.exists()) {
            if (goodsFlag.delete()) {
                log.debug("Goods flag file deleted in {}", timer.getElapsedTimeAsString());
                return;
            }
            ThreadUtils.sleep(100);
        }
        if (goodsFlag.exists()) {
            log.error("Unable to delete goods flag file");
        }
    }

}
