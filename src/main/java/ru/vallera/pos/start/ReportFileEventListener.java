package ru.vallera.pos.start;

import java.io.File;
import java.nio.file.Path;

/**
 * Told when a report request flag file appears in the exchange folder: it writes the report to
 * pathToSaveReportFile and then has the flag file deleted through the callback.
 */
public interface ReportFileEventListener {

	void eventReportFlagFileCreated(File reportFlagFile, Path pathToSaveReportFile, ReportFileCallback reportFileCallback);

	interface ReportFileCallback {
		void deleteFileFlag();
	}
}
