/*
 * Holds the callbacks shared by text-entry keyboards: handlers for the main button, the add button
 * and hiding, plus a predicate that gates the main action. Subclasses supply the current text
 * through getInputString. applyAction reads that text and passes it to the main handler only when
 * the handler is set and the predicate accepts the text. The add and hide handlers run whenever
 * they are set, with no check.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.gwt.entities.KeyboardListener;

public abstract class BaseAccumulator implements KeyboardListener {

    static final Logger log = LoggerFactory.getLogger(BaseAccumulator.class);
    private Runnable onHide;
    /**
     * Accepts any text by default; if set to null through setCanApplyAction, applyAction never
     * fires the main handler.
     */
    private Predicate<String> canApplyAction = s -> true;
    private Consumer<String> onMainButtonAction;
    private Runnable onAddButtonAction;

    public abstract String getInputString();

    public abstract void setInputListener(BiConsumer<String, String> inputWithFormattedListener);

    /**
     * Returns this so the call can be chained.
     */
    public BaseAccumulator setOnMainButtonAction(Consumer<String> onMainButtonAction) {
        this.onMainButtonAction = onMainButtonAction;
        return this;
    }

    public void setOnAddButtonAction(Runnable onAddButtonAction) {
        this.onAddButtonAction = onAddButtonAction;
    }

    @Override
    public void applyAction() {
        // Without a main handler the input is not even read.
        if (onMainButtonAction != null) {
            String input = getInputString();
            if (canApplyAction != null && canApplyAction.test(input))
                onMainButtonAction.accept(input);
        }
    }

    @Override
    public void addAction() {
        if (onAddButtonAction != null)
            onAddButtonAction.run();
    }

    /**
     * Сеттер для установки предиката, который определяет, нужно ли делать действие при нажатии на кнопку "Применить"
     * @param onAction - предикат
     */
    public void setCanApplyAction(Predicate<String> onAction) {
        canApplyAction = onAction;
    }

    public BaseAccumulator setInputValidator(InputValidator inputValidator) {
        return this;
    }

    public abstract void reset();

    public BaseAccumulator resetInputString() {
        return this;
    }

    /**
     * @return логика валидации ввода на кнопках
     */
    public abstract InputValidator getInputValidator();

    @Override
    public void applyHide() {
        // Does nothing when no hide handler was set.
        Optional.ofNullable(onHide)
                .ifPresent(Runnable::run);
    }

    public void setOnHide(Runnable onHide) {
        this.onHide = onHide;
    }

    public abstract void setInitValue(String s);
}
