package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardType;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowKeyboardEvent;

/**
 * Задача показа клавиатуры с заданным типом раскладки и типом поля ввода.
 */

public class ShowKeyboardTask extends Task<KeyboardInfo> implements TaskWithGwtEvent {

    /**
     * Null until set. The factory methods below never set it.
     */
    private VikiClientProperty<Boolean> enabledMainButton; // доступность основной кнопки

    /**
     * The factories differ only in keyboard type, layout and the third KeyboardInfo argument. Per
     * the comments, that argument is the one extra character the user can type. Here it is null,
     * so no extra character is passed.
     */
    public static ShowKeyboardTask integerTask() {
        // действие для запроса целочисленного значения
        return new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, null));
    }

    public static ShowKeyboardTask phoneTask() {
        // действие для запроса телефонного номера  (можно ввести +)
        return new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, '+'));
    }


    public static ShowKeyboardTask doubleTask() {
        // действие для запроса десятичного значения
        return new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, ','));
    }

    /**
     * This is the only factory that takes a layout from the caller and uses the QWERTY type. It
     * passes a comma as the extra character.
     */
    public static ShowKeyboardTask stringTask(KeyboardLayout keyboardLayout) {
        // действие для запроса строкового значения
        return new ShowKeyboardTask(new KeyboardInfo(KeyboardType.QWERTY, keyboardLayout, ','));
    }

    /**
     * Text typed on the given layout (the numeric one gives the numpad) with an extra character.
     */
    public static ShowKeyboardTask stringTask(KeyboardLayout keyboardLayout, char extra) {
        return new ShowKeyboardTask(new KeyboardInfo(keyboardLayout == KeyboardLayout.NUMPAD ? KeyboardType.NUMPAD : KeyboardType.QWERTY,
                keyboardLayout, extra));
    }

    public static ShowKeyboardTask dateTask() {
        // действие для запроса даты   (можно ввести .)
        return new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, '.'));
    }

    public static ShowKeyboardTask timeTask() {
        // действие для запроса времени  (можно ввести :)
        return new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, ':'));
    }

    public static ShowKeyboardTask integerRange() {
        // действие для запроса диапазона целых чисел (через тире)
        return new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, '\u2014'));
    }

    /**
     * Delegating means the info is always set through setInfo, including the default KeyboardInfo.
     */
    public ShowKeyboardTask() {
        this(new KeyboardInfo());
    }

    public ShowKeyboardTask(KeyboardInfo info) {
        setInfo(info);
    }

    public void setEnabledMainButton(VikiClientProperty<Boolean> enabledMainButton) {
        this.enabledMainButton = enabledMainButton;
    }

    public VikiClientProperty<Boolean> getEnabledMainButton() {
        return enabledMainButton;
    }

    @Override
    public GwtEvent createGwtEvent() {
        return new ShowKeyboardEvent(this);
    }
}
