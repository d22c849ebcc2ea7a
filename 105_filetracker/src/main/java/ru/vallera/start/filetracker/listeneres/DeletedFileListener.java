package ru.vallera.start.filetracker.listeneres;

import java.nio.file.Path;

/**
 * Общий интерфейс для получателей уведомлений об удалении файлов
 */
public interface DeletedFileListener {
    /**
     * Called with the path of a file that disappeared from the tracked catalog.
     */
    void fileDeleted(Path filePath);
}
