/*
 * Locates and names the files passed through the exchange catalog. Goods and report flag files are
 * recognised by a fixed name or an extension, and each flag maps to its data file. Looking up a
 * flag file by a name taken from an event records that name, without its extension, as the last
 * processed flag and stores it in StartSettings. getReportFilePath derives the report name from
 * that value, so the report path depends on which flag lookup ran last.
 */
package ru.vallera.start.filetracker.managers;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.utils.StartFileUtils;

public class ExchangeFileManager implements ExchangeManager {
    private static final Logger log = LoggerFactory.getLogger(ExchangeFileManager.class);

    private static final String GOODS_FILE_EXT = ".spr";
    private static final String GOODS_FLAG_FILE_EXT = ".flz";
    private static final String REPORT_FILE_EXT = ".rep";
    private static final String REPORT_FLAG_FILE_EXT = ".flr";

    private static final String GOODS_FILE = "goods.txt";
    private static final String GOODS_FLAG_FILE = "goods_flag.txt";
    private static final String REPORT_FILE = "report.txt";
    private static final String REPORT_BY_FLAG_FILE = "sales.txt";
    private static final String REPORT_FLAG_FILE = "sales_flag.txt";

    /**
     * getFlagFileByFilter uses these filters, built from the fixed name and extension, only when
     * the event carries no file name.
     */
    private static final IOFileFilter GOODS_FLAG_FILE_FILTER = StartFileUtils.makeFilter(GOODS_FLAG_FILE, GOODS_FLAG_FILE_EXT);
    private static final IOFileFilter REPORT_FLAG_FILE_FILTER = StartFileUtils.makeFilter(REPORT_FLAG_FILE, REPORT_FLAG_FILE_EXT);

    private final Path reportFilePath;
    /**
     * Base name of the last flag file looked up by event name, or null after a default-named flag.
     * It is shared by all lookups and copied to settings whenever it changes.
     */
    private String lastProcessedFlagFileName;
    private final StartSettings settings;

    public ExchangeFileManager() {
        reportFilePath = getExchangeCatalog().resolve(Paths.get(REPORT_FILE));
        settings = SettingsManager.getSettings(StartSettings.class);
        // Starts from the value that updateLastProcessedFlagFile last stored in settings.
        lastProcessedFlagFileName = settings.getLastProcessedFlagFileName();
    }

    private File getFlagFileByFilter(Path trackingCatalog, Path fileNameFromEvent, IOFileFilter fileFilter) {
        // A null event name searches by the flag filter and leaves lastProcessedFlagFileName
        // unchanged. A given name updates it first and then searches for that exact name.
        return fileNameFromEvent == null
                ? getFileByFilter(trackingCatalog, fileFilter)
                : getFlagFileByNameFromEvent(trackingCatalog, fileNameFromEvent);
    }

    private File getFlagFileByNameFromEvent(Path trackingCatalog, Path fileNameFromEvent) {
        // The name is recorded before the search, so it changes even when the file is not found.
        updateLastProcessedFlagFile(fileNameFromEvent.getFileName().toString());
        return getFileByFilter(trackingCatalog, StartFileUtils.makeNameFilter(fileNameFromEvent.getFileName().toString()));
    }

    private File getFileByFilter(Path trackingCatalog, IOFileFilter filter) {
        // A null directory filter keeps the search to the catalog itself, without subdirectories.
        Collection<File> foundFiles = FileUtils.listFiles(trackingCatalog.toFile(), filter, null);
        if (foundFiles.isEmpty()) {
            log.debug("File matches to filter {} not found in exchange catalog", filter);
            return null;
        }
        if (foundFiles.size() > 1) {
            log.warn("Multiple files found {}", foundFiles);
        }
        // With several matches, the first one in listing order is used, and that order need not be
        // sorted.
        File result = IterableUtils.get(foundFiles, 0);
        log.debug("File matches to filter {} found as {} in exchange catalog", filter, result.getName());
        return result;
    }

    @Override
    public Path getExchangeCatalog() {
        return StartConstants.EXCHANGE_CATALOG;
    }

    @Override
    public boolean isGoodsFlag(Path filePath) {
        return isFileMatch(filePath, GOODS_FLAG_FILE, GOODS_FLAG_FILE_EXT);
    }

    @Override
    public boolean isReportFlag(Path filePath) {
        return isFileMatch(filePath, REPORT_FLAG_FILE, REPORT_FLAG_FILE_EXT);
    }

    private boolean isFileMatch(Path filePath, String expectedFixName, String expectedFixSuffix) {
        return isFileMatch(filePath.getFileName().toString(), expectedFixName, expectedFixSuffix);
    }

    private boolean isFileMatch(String fileName, String expectedFixName, String expectedFixSuffix) {
        // Matches the fixed name or any name ending with the suffix, ignoring case. For goods
        // flags, GOODS_FLAG.TXT and a1.FLZ both match, while a1.txt does not.
        return StringUtils.equalsIgnoreCase(fileName, expectedFixName)
                || StringUtils.endsWithIgnoreCase(fileName, expectedFixSuffix);
    }

    @Override
    public Path getReportFilePath() {
        // Null means no flag was recorded or the last one had a default name, so report.txt is
        // used. Otherwise the stored base name goes through getReportNameWithFixExtensions.
        return lastProcessedFlagFileName == null
                ? reportFilePath
                : getExchangeCatalog().resolve(getReportNameWithFixExtensions(lastProcessedFlagFileName));
    }

    @Override
    public Path getReportNameByReportFlag(String reportFlag) {
        // Only the default report flag sales_flag.txt, in any case, maps to sales.txt, not to
        // report.txt. Every other flag goes through replaceExt with .rep.
        return StringUtils.equalsIgnoreCase(reportFlag, REPORT_FLAG_FILE)
                ? Paths.get(REPORT_BY_FLAG_FILE)
                : getReportNameWithFixExtensions(reportFlag);
    }

    private String getGoodsNameByGoodsFlag(String goodsFlag) {
        return StringUtils.equalsIgnoreCase(goodsFlag, GOODS_FLAG_FILE)
                ? GOODS_FILE
                : getGoodsNameWithFixExtensions(goodsFlag);
    }

    private static Path getReportNameWithFixExtensions(String reportFlag) {
        return Paths.get(StartFileUtils.replaceExt(reportFlag, REPORT_FILE_EXT));
    }

    private static String getGoodsNameWithFixExtensions(String goodsFlag) {
        return StartFileUtils.replaceExt(goodsFlag, GOODS_FILE_EXT);
    }

    @Override
    public File getGoodsFileByFlag(String goodsFlagName) {
        // Returns null when the derived goods file is absent. For example, goods_flag.txt leads to
        // an exact-name search for goods.txt.
        return getFileByFilter(getExchangeCatalog(), StartFileUtils.makeNameFilter(getGoodsNameByGoodsFlag(goodsFlagName)));
    }

    @Override
    public File getReportFlagFile(Path reportFlagNameFromEvent) {
        return getFlagFileByFilter(getExchangeCatalog(), reportFlagNameFromEvent, REPORT_FLAG_FILE_FILTER);
    }

    @Override
    public File getGoodsFlagFile(Path goodsFlagNameFromEvent) {
        return getFlagFileByFilter(getExchangeCatalog(), goodsFlagNameFromEvent, GOODS_FLAG_FILE_FILTER);
    }

    private void updateLastProcessedFlagFile(String flagFileFromEvent) {
        // Both default flag names reset the value to null, so a goods flag event also changes the
        // report path.
        String result = isDefaultFlagFile(flagFileFromEvent)
                ? null
                : StartFileUtils.removeExt(flagFileFromEvent);
        // StringUtils.equals treats two nulls as equal, so settings are written only on a real
        // change.
        if (!StringUtils.equals(result, lastProcessedFlagFileName)) {
            lastProcessedFlagFileName = result;
            settings.setLastProcessedFlagFileName(lastProcessedFlagFileName);
        }
    }

    private boolean isDefaultFlagFile(String fileName) {
        return StringUtils.equalsIgnoreCase(fileName, GOODS_FLAG_FILE)
                || StringUtils.equalsIgnoreCase(fileName, REPORT_FLAG_FILE);
    }
}
