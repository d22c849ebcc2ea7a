package ru.vallera.viki.excel;

/**
 * Counts of one Excel goods import: rows read, goods saved, goods deleted and rows refused.
 */
public class ExcelImportResult {

	private int processed;
	private int imported;
	private int deleted;
	private int failed;

	public void incProcessed() {
		processed++;
	}

	public void incImported() {
		imported++;
	}

	public void incDeleted() {
		deleted++;
	}

	public void incFailed() {
		failed++;
	}

	@Override
	public String toString() {
		return "ExcelImportResult [processed=" + processed + ", imported=" + imported + ", deleted=" + deleted + ", failed=" + failed + "]";
	}
}
