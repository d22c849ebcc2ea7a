package ru.vallera.viki.gwt.client.invocation;

/**
 * Implemented by receivers of PIN-keypad presses, one call per key.
 */
public interface VikiPinInputListener {
    /**
     * Слушатель, обрабатывающий нажатие на клавишу ПИН-клавиатуры
     *
     * @param key -  нажатая клавиша
     */
    void onPinInput(String key);
}
