package ru.vallera.start.filetracker.listeneres;

import java.nio.file.Path;

/**
 * Общий интерфейс для получателей уведомлений об изменении файлов
 */
public interface ModifiedFileListener {
    /**
     * Called with the path of a file whose contents changed in the tracked catalog.
     */
    void fileModified(Path filePath);
}
