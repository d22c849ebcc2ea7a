/*
 * Builds on-screen Keyboard instances from a ShowKeyboardTask. Its KeyboardInfo picks the keyboard
 * type, the layout and, where given, a delimiter character. Most methods attach a specialised
 * accumulator whose callback is keyboard::setInput, so entered text flows from the accumulator
 * back into the keyboard. A few keep the accumulator the Keyboard gets by default. The public
 * double keyboards all go through the private three-argument doubleKeyboard with a minimum of 0.
 */
package ru.vallera.viki.gwt.keyboard;

import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardType;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.DateAccumulator;
import ru.vallera.viki.gwt.entities.dialog.DateRangeAccumulator;
import ru.vallera.viki.gwt.entities.dialog.DelimitedStringAccumulator;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.LongRangeAccumulator;
import ru.vallera.viki.gwt.entities.dialog.PhoneAccumulator;
import ru.vallera.viki.gwt.entities.dialog.TimeRangeAccumulator;
import ru.cynelin.utils.validators.Validators;

public class KeyboardFactory {

    /**
     * Клавиатура целочисленного ввода без ограничений
     */
    public static Keyboard unlimitedIntegerKeyboard() {
        // No accumulator is set, so the Keyboard's default one handles input.
        return new Keyboard(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, null)));
    }

    /**
     * Клавиатура ввода номера телефона
     */
    public static Keyboard phoneKeyboard() {
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, null)));
        // The accumulator needs the keyboard to exist first, because its output callback is the
        // keyboard's own setInput.
        keyboard.setAccumulator(new PhoneAccumulator(keyboard::setInput, null));
        return keyboard;
    }

    /**
     * Клавиатура ввода диапазона времени
     */
    public static Keyboard timeRangeKeyboard() {
        // ':' is passed as the delimiter character shown on the numpad for the time range.
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, ':')));
        keyboard.setAccumulator(new TimeRangeAccumulator(keyboard::setInput, null));
        return keyboard;
    }

    /**
     * Клавиатура ввода диапазона чисел
     */
    public static Keyboard longRangeKeyboard() {
        // An em dash is the range delimiter, and both bounds are limited to 0 through
        // Long.MAX_VALUE.
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, '—')));
        keyboard.setAccumulator(new LongRangeAccumulator(keyboard::setInput, 0L, Long.MAX_VALUE));
        return keyboard;
    }

    /**
     * Клавиатура целочисленного ввода
     *
     * @param digits количество цифр
     */
    public static Keyboard integerKeyboard(final int digits) {
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, null)));
        keyboard.getAccumulator().getInputValidator()
                .and(Validators.numericStringLengthValidator(digits));
        return keyboard;
    }

    /**
     * Клавиатура целочисленного ввода
     *
     * @param addButtonVisible показывать кнопку сложения
     */
    public static Keyboard integerKeyboard(boolean addButtonVisible) {
        // Uses QWERTY type with the NUMPAD layout, the locker off, and the add button shown per
        // the flag.
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(
                new KeyboardInfo(KeyboardType.QWERTY, KeyboardLayout.NUMPAD, null)
                        .setLocker(false)
                        .setVisibleAddButton(addButtonVisible)));
        DelimitedStringAccumulator accumulator = new DelimitedStringAccumulator(keyboard::setInput);
        keyboard.setAccumulator(accumulator);
        return keyboard;
    }

    /**
     * Клавиатура строкового ввода (только QWERTY)
     *
     * @param keyboardLayout раскладка клавиатуры
     */
    public static Keyboard stringKeyboard(final KeyboardLayout keyboardLayout, final Integer maxLength) {
        // The cast below assumes the default accumulator for this task is a KeyboardAccumulator; a
        // null maxLength is passed on unchanged.
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(
                new KeyboardInfo(KeyboardType.QWERTY, keyboardLayout, null)));

        ((KeyboardAccumulator) keyboard.getAccumulator()).setMaxLength(maxLength);
        return keyboard;
    }

    /**
     * Клавиатура строкового ввода (только QWERTY)
     *
     * @param keyboardLayout раскладка клавиатуры
     */
    public static Keyboard stringKeyboard(final KeyboardLayout keyboardLayout) {
        // Integer.MAX_VALUE as the length leaves the input with no practical limit.
        return stringKeyboard(keyboardLayout, Integer.MAX_VALUE);
    }

    /* DOUBLE KEYBOARDS */

    public static Keyboard doubleKeyboard() {
        // Double.MAX_VALUE and an Integer.MAX_VALUE scale leave only the lower bound of 0 in
        // force.
        return doubleKeyboard(0d, Double.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static Keyboard doubleKeyboard(final double max) {
        return doubleKeyboard(0d, max, Integer.MAX_VALUE);
    }

    public static Keyboard doubleKeyboard(final double max, final int scale) {
        return doubleKeyboard(0d, max, scale);
    }

    private static Keyboard doubleKeyboard(final double min, final double max, final int scale) {
        // The delimiter key is shown only when scale is above zero, so a scale of 0 gives
        // whole-number entry with no delimiter.
        KeyboardInfo info = new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD).setHasDelimiter(scale > 0);
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(info));
        DelimitedStringAccumulator accumulator = new DelimitedStringAccumulator(keyboard::setInput);
        // This validator replaces the accumulator's own. It joins the task-based check with the
        // min and max range and scale, for example 0 to 100 with two decimals.
        accumulator.setInputValidator(InputValidator.of(keyboard.getTask()).and(Validators.doubleRangeValidator(min, max, scale)));
        keyboard.setAccumulator(accumulator);
        return keyboard;
    }

    /**
     * Клавиатура ввода дат
     */
    public static Keyboard dateKeyboard() {
        // '.' separates day, month and year parts on the numpad.
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, '.')));
        keyboard.setAccumulator(new DateAccumulator(keyboard::setInput, null));
        return keyboard;
    }

    /**
     * Клавиатура ввода диапазона дат
     */
    public static Keyboard dateRangeKeyboard() {
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, '.')));
        // Uses the same '.' numpad as dateKeyboard, but the accumulator takes two dates.
        keyboard.setAccumulator(new DateRangeAccumulator(keyboard::setInput, null));
        return keyboard;
    }

    public static Keyboard doubleDotKeyboard() {
        // QWERTY type with the NUMPAD layout, '.' as the delimiter and the locker off; no range
        // validator is added.
        final Keyboard keyboard = new Keyboard(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.QWERTY, KeyboardLayout.NUMPAD, '.').setLocker(false)));
        DelimitedStringAccumulator accumulator = new DelimitedStringAccumulator(keyboard::setInput);
        keyboard.setAccumulator(accumulator);
        return keyboard;
    }
}
