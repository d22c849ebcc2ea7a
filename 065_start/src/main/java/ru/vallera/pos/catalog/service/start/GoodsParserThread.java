/*
 * Runs a 1C goods file import on a minimum-priority thread. The file is parsed inside
 * DataSaver.importFrom1s, so parsing and saving happen under its lock. Afterwards, whether the
 * import succeeded or not, the file is copied to the published location and moved into a dated
 * archive folder beside it.
 */
package ru.vallera.pos.catalog.service.start;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

public class GoodsParserThread extends Thread {

	private static final Logger log = LoggerFactory.getLogger(GoodsParserThread.class);

	private static final int GOODS_PACK_SIZE = 5000;

	private final File goodsFile;
	private final DataSaver dataSaver;
	private final Path publishedProcessedFile;
	private final StartLoyalService loyalty;
	private final ERPSettings erpSettings = SettingsManager.getSettings(ERPSettings.class);

	public GoodsParserThread(File goodsFile, Path publishedProcessedFile, DataSaver dataSaver, StartLoyalService loyalty) {
		super("Goods File parser");
		setPriority(Thread.MIN_PRIORITY);
		this.publishedProcessedFile = publishedProcessedFile;
		this.loyalty = loyalty;
		this.goodsFile = goodsFile;
		this.dataSaver = dataSaver;
	}

	@Override
	public void run() {
		StopTimer timer = new StopTimer();

		log.info("Start processing goods file");

		// Stays false on any exception, which sends the file to the folder with the _error suffix.
		boolean success = false;
		try {
			dataSaver.importFrom1s(() -> parseGoodsFile(goodsFile));
			success = true;
		} catch (SQLException e) {
			log.error("Error on update goods file", e);
			// An SQLException can chain further exceptions; only the first chained one is logged.
			SQLException nextException = e.getNextException();
			if (nextException != null) log.error("Error on update goods (next exception)", nextException);
		} catch (Exception e) {
			log.error("Unable to process goods file", e);
		}

		archiveProcessedFile(goodsFile, success);
		log.info("Goods file is processed in {}", timer.getElapsedTimeAsString());
	}

	private void archiveProcessedFile(File goodsFile, boolean success) {
		try {
			publishProcessedFile(goodsFile, publishedProcessedFile);
			// The destination is a subfolder of the file's own directory, named by today's date in
			// the YYYYMMDD pattern, with _error appended on failure; the folder is created if it
			// is missing. A failure to publish is logged inside publishProcessedFile and does not
			// stop the move.
			FileUtils.moveFileToDirectory(goodsFile, Paths.get(goodsFile.getParent(), Now.localDate().format(Pattern.YYYYMMDD.formatter()) + (success ? "" : "_error")).toFile(), true);
		} catch (IOException e) {
			log.warn("Unable to move processed file to {} catalog", success ? "success" : "error", e);
		}
	}

	private void publishProcessedFile(File goodsFile, Path processedGoodsFile) {
		try {
			Files.deleteIfExists(processedGoodsFile);
			Files.copy(goodsFile.toPath(), processedGoodsFile);
		} catch (Exception e) {
			log.warn("Unable to publish processed file to {}", processedGoodsFile, e);
		}
	}

	/**
	 * All lines are read into memory with the ERP encoding and passed to the handler, which is
	 * flushed every 5000 lines and once more for any remainder. For example, 12345 lines are
	 * flushed at 5000 and 10000 and then for the last 2345. Exactly 10000 lines need no extra
	 * flush, and an empty file is never flushed.
	 */
	private GoodsFileHandler parseGoodsFile(File file) throws SQLException, IOException {
		GoodsFileHandler handler = new GoodsFileHandler(ImportProductsBatch.full(dataSaver.getTransportConnection()), loyalty);

		int iteration = 0, lastProcessedIteration = 0;
		for (String line : FileUtils.readLines(file, erpSettings.getFrontolEncoding())) {
			handler.handle(line);
			if (++iteration % GOODS_PACK_SIZE == 0) {
				lastProcessedIteration = iteration;
				handler.execute();
				log.debug("Pack of {} goods processed", GOODS_PACK_SIZE);
			}
		}
		if (lastProcessedIteration < iteration) { // process last uncompleted to GOODS_PACK_SIZE pack
			handler.execute();
			log.debug("Pack of {} goods processed", iteration - lastProcessedIteration);
		}

		return handler;
	}
}
