package ru.cynelin.start.server.update;

import java.util.List;

import ru.cynelin.semver.Version;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.update.domain.UpdateResponseData;
import ru.cynelin.start.server.update.domain.changelog.ChangelogServerItem;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponseData;

/**
 * Интерфейс для взаимодействия с сервером обновлений
 */
public interface UpdateServerBridge {
    /**
     * Проверка обновлений
     * @param product программный продукт
     * @param version текущая версия продукта
     * @return информация о новой версии
     * @throws BaseServerException в случае возникновения ошибки
     */
    UpdateResponseData checkUpdate(UpdateProduct product, Version version) throws BaseServerException;

    /**
     * Определение списка обновлений для данной версии
     * @param product программный продукт
     * @param version текущая версия продукта
     * @return информация по обновлению
     * @throws BaseServerException в случае возникновения ошибки
     */
    PatchResponseData requestUpdatesList(UpdateProduct product, Version version) throws BaseServerException;

    /**
     * Получение метаданных о последней версии cynelin-updater
     * @return последнюю версию cynelin-updater
     */
    PatchResponseData getCynelinUpdaterUpdate();

    /**
     * Проверяет соединение
     * и при смене состояния асинхронно вызывает соответствующий обработчик
     */
    void checkConnection(Runnable onLineHandler, Runnable offlineHandler);

    /**
     * Возвращает состоение соединения:
     *  - null, если состояние не проверялось ни разу;
     *  - true, если был онлайн при прошлой проверке;
     *  - false, если был оффлайн при прошлой проверке;
     */
    Boolean isOnline();

    /**
     * The version is passed as text, and the implementation parses it itself.
     */
    UtmUpdateResponseData getUTMUpdate(String version) throws BaseServerException;

    /**
     * Declares no checked exception. The implementation returns a saved or empty list when the
     * server fails.
     */
    List<ChangelogServerItem> getChangelog();
}
