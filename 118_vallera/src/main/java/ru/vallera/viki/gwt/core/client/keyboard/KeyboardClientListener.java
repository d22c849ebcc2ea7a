package ru.vallera.viki.gwt.core.client.keyboard;

/**
 * Receives input from the on-screen keyboard: keys, delimiters, backspace, actions and hiding.
 */
public interface KeyboardClientListener {
    void applyKey(char key);

    void applyDelimiter(String delimiter);

    void applyBackspace();

    void applyAction();

    void addAction();

    void applyHide();

    /**
     * The keyboard switched its layout itself; listeners that don't follow the layout ignore it.
     */
    default void changeLayout(KeyboardLayout layout) {
    }
}
