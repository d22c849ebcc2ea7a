/*
 * Watches the exchange catalog, plus /dev on Linux or the device list on Windows, and sends each
 * event to the component that handles it. The constructor wires the managers and asks for the
 * Kontur Market connector asynchronously. start() then loads the ERP settings and launches one
 * tracker per concern, each on its own single-thread executor. The exchange tracker runs the
 * flag-file protocol: a goods flag moves its goods file into the import catalog and notifies the
 * goods listener, and a report flag requests a report unless Kontur Market is active. Excel, tiles
 * and loyalty plugin config files go straight to their managers.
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
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.scanner.BarcodeScannerModule;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.Timer;

/**
 * Служба отслеживания и обработки файлов в каталоге обмена
 */
public class FileTrackerService {

    private static final Logger log = LoggerFactory.getLogger(FileTrackerService.class);

    /**
     * Resolved once from the exchange manager in the constructor; every tracker except the scanner
     * one watches this directory.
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
     * Not final: the bundle-manager callback fills it in whenever the connector becomes available,
     * which can be after the constructor returns.
     */
    private KonturMarketConnector konturMarket;
    /**
     * Loaded in start() before any tracker is launched, because the exchange listener reads it on
     * every event.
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

        exchangeCatalog = exchangeFileManager.getExchangeCatalog();

        excelExchangeFileManager = new ExcelExchangeFileManager(goodsFileEventListener);
        tilesExchangeFileManager = new TilesExchangeFileManager(vikiCatalogService);
        externalLoyaltyPluginConfigFileManager = new ExternalLoyaltyPluginConfigFileManager(externalLoyalty);

        VikiBundleManager.getBeanWhenAvailable(KonturMarketConnector.class, connector -> konturMarket = connector);
    }

    public void start() {
        // If the catalog is missing, nothing is started at all, including the barcode scanner
        // tracker, and erpSettings stays unloaded.
        if (!Files.exists(exchangeCatalog)) {
            log.error("Unable to start file tracking on catalog ({})", exchangeCatalog.toAbsolutePath());
            return;
        }

        // Must come before the trackers, because their first pass over existing files can call the
        // exchange listener at once, and that listener reads erpSettings.
        erpSettings = SettingsManager.getSettings(ERPSettings.class);

        StartFileUtils.createCatalogIfNotExist(StartConstants.IMPORTDATA_CATALOG);

        // Each start* method submits its tracker to a newly created single-thread executor, so a
        // blocked or failed tracker does not stop the others.
        startExchangeTracker();
        startExchangeExcelTracker();
        startExchangeTilesTracker();
        startExchangeExternalLoyaltyTracker();
        startSerialBarcodeScannerTracker();
    }

    private void startSerialBarcodeScannerTracker() {
        // On any other OS no scanner tracking is started.
        if (SystemUtils.IS_OS_LINUX) {
            Path devFolder = Paths.get("/", "dev");
            // Ports are matched by prefix on "/dev/usbScanner", so /dev/usbScanner and
            // /dev/usbScanner1 both count, while /dev/ttyUSB0 is ignored.
            String scannerPort = devFolder.resolve("usbScanner").toString();
            // SimpleFileTrackerThread is submitted as a Runnable, so its run() executes on this
            // executor's thread. It uses the accept-all filter, tracks only created and deleted
            // entries, and leaves the matching to firePortAppear and firePortDisappear.
            ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "serialBarcodeScannerTrackedThread")
                    .submit(new SimpleFileTrackerThread(
                            devFolder,
                            port -> firePortAppear(port, scannerPort),
                            port -> firePortDisappear(port, scannerPort),
                            null));
        } else if (SystemUtils.IS_OS_WINDOWS){
            ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "serialBarcodeScannerTrackedThread")
                    .submit(() ->  {
                        // A null device is ignored, and the connected flag chooses between appear
                        // and disappear on the scanner module.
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
        if (StringUtils.startsWith(port.toString(), scannerPort)) {
            serialBarcodeScanner.onPortDisappear(port.toString());
        }
    }

    private void firePortAppear(Path port, String scannerPort) {
        if (StringUtils.startsWith(port.toString(), scannerPort)) {
            serialBarcodeScanner.onPortAppear(port.toString());
        }
    }

    /**
     * Only paths accepted by isExcelFile are tracked. The manager is both the create and the
     * modify listener, so a rewritten file is reported again, while deletions are not tracked.
     */
    private void startExchangeExcelTracker() {
        ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "excelImportTrackedThread")
                .submit(new SimpleFileTrackerThread(
                        exchangeCatalog,
                        excelExchangeFileManager::isExcelFile,
                        excelExchangeFileManager,
                        null,
                        excelExchangeFileManager
                ));
    }

    /**
     * Tiles files are reported on creation only.
     */
    private void startExchangeTilesTracker() {
        ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "tilesImportTrackedThread")
                .submit(new SimpleFileTrackerThread(
                        exchangeCatalog,
                        tilesExchangeFileManager::isTilesFile,
                        tilesExchangeFileManager,
                        null,
                        null
                ));
    }

    /**
     * Plugin config files are reported on creation and on modification, so edits to an existing
     * config also reach the manager.
     */
    private void startExchangeExternalLoyaltyTracker() {
        ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "externalLoyaltyPluginConfigTrackedThread")
                .submit(new SimpleFileTrackerThread(
                        exchangeCatalog,
                        externalLoyaltyPluginConfigFileManager::isPluginConfig,
                        externalLoyaltyPluginConfigFileManager,
                        null,
                        externalLoyaltyPluginConfigFileManager));
    }

    private void startExchangeTracker() {
        // Runs for every created file in the catalog, with no filter, and does nothing unless
        // Frontol use is enabled in the ERP settings. A file recognised as a goods flag is never
        // checked as a report flag.
        CreatedFileListener exchangeListener =
                file -> {
                    if (erpSettings.isUseFrontol()) {
                        if (exchangeFileManager.isGoodsFlag(file)) {
                            readGoodsFileIfExist(file);
                        } else if (exchangeFileManager.isReportFlag(file)) {
                            readReportFlagFileIfExist(file);
                        }
                    }
                };

        // Only creation events are tracked; files already present when tracking starts go through
        // this same listener first.
        ExecutorUtils.named(Executors::newSingleThreadExecutor, FileTrackerService.class, "exchangeTrackerThread")
                .submit(new SimpleFileTrackerThread(exchangeCatalog, exchangeListener, null, null));
    }

    /**
     * Проверка файла флага
     * @param preferredReportFlagName имя файла флага
     */
    private void readReportFlagFileIfExist(Path preferredReportFlagName) {
        // The manager looks for the flag starting from the preferred name; null means there is no
        // flag to handle.
        File reportFlagFile = exchangeFileManager.getReportFlagFile(preferredReportFlagName);

        if (reportFlagFile == null) {
            log.debug("No report flag file in exchange catalog {}", exchangeCatalog);
            return;
        }

        log.debug("Report flag file {} exist", reportFlagFile.getName());

        // The report time is recorded before the branch, so it is updated even when the report is
        // skipped.
        erpSettings.setLastReportTime(Now.localDateTime());
        if (konturMarket.isActive()) {
            log.warn("Report creation will skip because Kontur Market Integration is active");
            // With Kontur Market active, the flag is removed without producing a report, so it
            // does not trigger again.
            deleteReportFlag(reportFlagFile);
        } else {
            // The report path is the exchange catalog plus a name the manager derives from the
            // flag's name. The flag is deleted only when the listener runs the supplied callback,
            // not here.
            reportFileListener.eventReportFlagFileCreated(reportFlagFile,
                    exchangeCatalog.resolve(exchangeFileManager.getReportNameByReportFlag(reportFlagFile.getName())),
                    () -> deleteReportFlag(reportFlagFile));
        }
    }

    private void deleteReportFlag(File reportFlagFile) {
        // A single delete attempt, unlike deleteGoodsFlag, which retries.
        if (reportFlagFile.delete()) {
            log.debug("Report flag file {} deleted", reportFlagFile.getName());
        } else {
            log.error("Unable to delete report flag file {}", reportFlagFile.getName());
        }
    }

    /**
     * Проверка файла флага
     * @param preferredNameForGoodsFlag имя файла флага
     */
    private void readGoodsFileIfExist(Path preferredNameForGoodsFlag) {
        readGoodsFileIfExist(exchangeFileManager, preferredNameForGoodsFlag);
    }

    /**
     * The parameter shadows the field of the same name, so every lookup in this method goes
     * through the passed manager.
     */
    private void readGoodsFileIfExist(ExchangeFileManager exchangeFileManager, Path preferredNameForGoodsFlag) {
        File goodsFlag = exchangeFileManager.getGoodsFlagFile(preferredNameForGoodsFlag);

        if (goodsFlag == null) {
            log.debug("No goods flag file in catalog {}", exchangeFileManager.getExchangeCatalog());
            return;
        }

        log.debug("File flag {} exist", goodsFlag.getName());

        File goodsFile = exchangeFileManager.getGoodsFileByFlag(goodsFlag.getName());
        // A flag without its goods file is deleted so it does not stay in the catalog.
        if (goodsFile == null) {
            log.warn("No goods file in exchange catalog {}", exchangeFileManager.getExchangeCatalog());
            deleteGoodsFlag(goodsFlag);
            return;
        }

        log.debug("Goods file {} exist", goodsFile.getName());

        // Repeated here because the import catalog may have been removed since start().
        StartFileUtils.createCatalogIfNotExist(StartConstants.IMPORTDATA_CATALOG);

        // The current millisecond count is appended to the name, so goods.txt becomes goods.txt
        // followed by those digits and repeated imports of one name do not collide in the import
        // catalog.
        File renamedGoodsFile = StartConstants.IMPORTDATA_CATALOG.resolve(goodsFile.getName() + System.currentTimeMillis()).toFile();
        // Result path handed to the listener, lower-cased and suffixed: Goods.TXT gives
        // goods.txt_processed.txt in the exchange catalog.
        Path processedGoodsFile = exchangeFileManager.getExchangeCatalog()
                .resolve(goodsFile.getName().toLowerCase() + "_processed.txt");

        // renameTo moves the goods file out of the exchange catalog. On failure the flag is left
        // in place and nothing is imported.
        if (!goodsFile.renameTo(renamedGoodsFile)) {
            log.error("Unable to rename {}", goodsFile.getName());
            return;
        }

        // The flag is removed only after the goods file has been moved, and before the listener is
        // notified.
        deleteGoodsFlag(goodsFlag);

        goodsFileEventListener.eventGoodsFileCreated(renamedGoodsFile, processedGoodsFile);

        // Old import files are trimmed and the import time is recorded only after the listener
        // call returns.
        StartFileUtils.cutOffOldFilesInImport();
        erpSettings.setLastImport(Now.localDateTime());
    }

    private void deleteGoodsFlag(File goodsFlag) {
        if (goodsFlag.delete()) {
            return;
        }

        // Retries every 100 ms for up to 5 seconds, about 50 attempts. It stops early once the
        // file no longer exists, even if something else removed it.
        Timer timer = Timer.of(Duration.ofSeconds(5));

        while (timer.isNotExpired() && goodsFlag.exists()) {
            if (goodsFlag.delete()) {
                log.debug("Goods flag file deleted in {}", timer.getElapsedTimeAsString());
                return;
            }
            ThreadUtils.sleep(100L);
        }

        // An error is logged only if the flag still exists after the timeout.
        if (goodsFlag.exists()) {
            log.error("Unable to delete goods flag file");
        }
    }
}
