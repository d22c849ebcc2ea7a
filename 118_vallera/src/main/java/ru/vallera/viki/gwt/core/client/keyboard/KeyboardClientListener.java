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
}
