/*
 * Passes file-created and file-modified events for goods Excel workbooks to one
 * CorrectFilesPending, which is wired to the goods listener's isValid check and its
 * excelFilesCreatedEvent callback. Both handlers are synchronized on this instance, so calls into
 * the shared pending object never overlap through this manager.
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

    public ExcelExchangeFileManager(GoodsFileEventListener eventListener) {
        correctFilesPending = CorrectFilesPending.of(eventListener::isValid, eventListener::excelFilesCreatedEvent);
    }

    @Override
    public synchronized void fileCreated(Path filePath) {
        if (isExcelFile(filePath)) {
            correctFilesPending.fileCreated(filePath);
        }
    }

    @Override
    public synchronized void fileModified(Path filePath) {
        if (isExcelFile(filePath)) {
            correctFilesPending.fileModified(filePath);
        }
    }

    private boolean isExcelFile(Path filePath) {
        // The wildcard is case-sensitive and applies to the file name only: goods_01.xlsx matches,
        // while Goods.xlsx and goods.xls do not.
        return FilenameUtils.wildcardMatch(filePath.getFileName().toString(), "goods*.xlsx");
    }
}
