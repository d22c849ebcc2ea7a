package ru.vallera.pos.customerdisplay;

import ru.vallera.pos.customerdisplay.exception.CustomerDisplayException;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayPluginException;

/**
 * The low-level device plugin. Its calls throw CustomerDisplayPluginException, not the display's
 * CustomerDisplayException. The factory test message has a no-op default, so plugins without that
 * test need not implement it.
 */
public interface CustomerDisplayPlugin {


    /**
     * Инициализация девайса. Отображение первого сообщения.
     * Используется для тестов фабрики.
     *
     * @param textInputFirstLine - текст на первой линии.
     * @param textInputSecondLine - текст на второй линии.
     */
    default void displayFactoryTestMessage(String textInputFirstLine, String textInputSecondLine) throws CustomerDisplayException{
        // empty
    }

    void clearText() throws CustomerDisplayPluginException;

    void open() throws CustomerDisplayPluginException;
}
