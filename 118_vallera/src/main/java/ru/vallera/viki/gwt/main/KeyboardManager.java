package ru.vallera.viki.gwt.main;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.KeyboardListener;

/**
 * Интерфейс доступа к основным функциям экранной клавиатуры
 */
public interface KeyboardManager extends Manager {

    /**
     * Показывает клавиатуру
     * @param listener Callback на ввод данных с клавиатуры
     * @param task Задача, по результатам которой необходимо вернуть результат
     */
    void show(KeyboardListener listener, ShowKeyboardTask task);

    /**
     * Показывает клавиатуру
     * @param listener Callback на ввод данных с клавиатуры
     */
    void show(KeyboardListener listener);

    /**
     * Скрывает клавиатуру
     */
    void hide();

    /**
     * Вызывает событие {@code KeyPressEvent} для определенного {@link ru.vallera.viki.gwt.keyboard.Keyboard}
     * @param key параметры нажатой клавиши
     * @return Нажатие обработано
     */
    boolean onRawKey(Key key);

    /**
     * Копирование выделенного текста
     * @return Результат выполнения
     */
    boolean onCopy();

    /**
     * Вставка текста
     * @return Результат выполнения
     */
    boolean onPaste();

    /**
     * Показан ли в данный момент виртульная клавитура
     *
     * @return <code>true</code>, если клавиатура показана в текущий момент
     */
    boolean isKeyboardShown();

    /**
     * Показывает заданную клавиатуру
     * @param keyboard  {@link ru.vallera.viki.gwt.keyboard.Keyboard} для отображения
     */
    void show(ru.vallera.viki.gwt.keyboard.Keyboard keyboard);
}
