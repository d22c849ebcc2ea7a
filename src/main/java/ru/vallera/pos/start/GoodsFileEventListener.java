package ru.vallera.pos.start;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

/**
 * Receives the goods files the file tracker finds in the exchange folder.
 */
public interface GoodsFileEventListener {
	/**
	 * A goods file (with its flag file) appeared; processedFile is where its processed copy goes.
	 */
	void eventGoodsFileCreated(File goodsFile, Path processedFile);

	void excelFilesCreatedEvent(Set<Path> files);

	/**
	 * Whether the file is complete enough to be imported.
	 */
	boolean isValid(Path file);
}
