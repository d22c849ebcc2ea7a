package ru.vallera.pos.start;

import java.io.File;
import java.nio.file.Path;

/**
 * Files of the exchange folder: goods files and report requests with their flag files.
 */
public interface ExchangeManager {
	Path getExchangeCatalog();

	boolean isGoodsFlag(Path filePath);

	boolean isReportFlag(Path filePath);

	/**
	 * The file the report asked for last is written to.
	 */
	Path getReportFilePath();

	Path getReportNameByReportFlag(String reportFlag);

	File getGoodsFileByFlag(String goodsFlagName);

	File getReportFlagFile(Path reportFlagNameFromEvent);

	File getGoodsFlagFile(Path goodsFlagNameFromEvent);
}
