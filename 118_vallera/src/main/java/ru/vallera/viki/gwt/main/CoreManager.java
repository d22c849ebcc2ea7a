package ru.vallera.viki.gwt.main;

import java.time.Duration;

import ru.vallera.viki.gwt.main.keyboard.LongPressExecutor;
import ru.vallera.viki.gwt.main.keyboard.keys.KeyEventHandler;

/**
 * Базовый менеджер приложения, к которму относится все связанное с первичной инициализацией и
 * работа с корнем GWT-приложения
 */
public interface CoreManager extends Manager {

    /**
     * Задает обработчик активации заставки
     * 
     * @param timeout - время неакивности до активации заставки
     * @param onIdleStartHandler - обработчик активации заставки
     * @param onIdleStopHandler - обработчик деактивации заставки
     */
    void setScreensaverHandlers(Duration timeout, Runnable onIdleStartHandler, Runnable onIdleStopHandler);

    /**
     * Задает обработчик нажатия аппаратной кнопки
     * 
     * @param longPressExecutor обработчик нажатия аппаратной кнопки
     */
    void setHardwareButtonExecutor(LongPressExecutor longPressExecutor);

    /**
     * The int is handed to the implementation, which alone decides what each value means.
     */
    void exit(int issue);

    /**
     * Задает обработчик показа запроса подтверждения выключения
     * 
     * @param mShutdownHandler - обработчик выключения системы
     */
    void setShutdownHandler(Runnable mShutdownHandler);

    /**
     * Задает обработчик генерации нажатий
     * 
     * @param mKeyEventHandler - обработчик нажатий
     */
    void setKeyEventHandler(KeyEventHandler mKeyEventHandler);

    /**
     * Выключает систему
     */
    void doShutdown();

    /**
     * Возвращает обработчик нажатий
     * 
     * @return обработчик нажатий
     */
    KeyEventHandler getKeyEventHandler();

    /**
     * The flag and its version string are always set together in one call.
     */
    void setStandalone(boolean standalone, String standaloneVersion);

    /**
     * Takes the logo as a String; how it is interpreted is left to the implementation.
     */
    void setLogo(String logo);

    /**
     * The script is passed as text; this interface places no rule on its content.
     */
    void setGoogleAnalyticsScript(String script);
}
