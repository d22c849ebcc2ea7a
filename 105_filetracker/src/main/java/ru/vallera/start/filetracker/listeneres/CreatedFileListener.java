package ru.vallera.start.filetracker.listeneres;

import java.nio.file.Path;

/**
 * Общий интерфейс для получателей уведомлений о создании файлов
 */
public interface CreatedFileListener {
    /**
     * Called with the path of a file that appeared in the tracked catalog.
     */
    void fileCreated(Path filePath);
}
