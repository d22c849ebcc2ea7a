/*
 * Passes file events on only for Excel goods files, and hands them to a CorrectFilesPending built
 * from the goods listener. That object's isValid check and excelFilesCreatedEvent callback decide
 * when a pending file is reported and how. Both event methods synchronize on this manager, so
 * created and modified events are forwarded one at a time.
 */
package ru.vallera.start.filetracker.managers;

import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

import ru.vallera.pos.start.GoodsFileEventListener;
import ru.vallera.start.filetracker.CorrectFilesPending;
import ru.vallera.start.filetracker.listeneres.CreatedFileListener;
import ru.vallera.start.filetracker.listeneres.ModifiedFileListener;

public class ExcelExchangeFileManager implements ModifiedFileListener, CreatedFileListener {

    private final CorrectFilesPending correctFilesPending;

    public ExcelExchangeFileManager(GoodsFileEventListener listener) {
        this.correctFilesPending = CorrectFilesPending.of(listener::isValid, listener::excelFilesCreatedEvent);
    }

    @Override
    public synchronized void fileCreated(Path file) {
        if (isExcelFile(file)) {
            correctFilesPending.fileCreated(file);
        }
    }

    @Override
    public synchronized void fileModified(Path file) {
        if (isExcelFile(file)) {
            correctFilesPending.fileModified(file);
        }
    }

    public boolean isExcelFile(Path file) {
        // Matches the file name only, not the directory, and the match is case-sensitive, so
        // "goods_01.xlsx" passes while "Goods.xlsx" and "goods.xls" do not.
        return FilenameUtils.wildcardMatch(file.getFileName().toString(), "goods*.xlsx");
    }
}
