/*
 * Shared logic for text input cards driven by a keyboard. The value lives in the Keyboard, and
 * keyboard input is routed to onKeyboardInput, which refreshes the display string with the suffix
 * and notifies change listeners. Focus is held in a boolean property. When resetOnLostFocus is
 * set, losing focus resets the keyboard. The focused index and the focus-next flag are
 * package-level state for other classes in this package.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.card.CardInputReflexBase;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.keyboard.Keyboard;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;

public abstract class CardInputBase<T extends CardInputReflexBase, I extends CardInputBase<T, I>> extends CardBaseTemplate<T, String, I> {
    VikiBooleanProperty focused = VikiBooleanProperty.of(false);
    private String suffix = "";
    private final Keyboard keyboard;
    private int focusedIndex;
    private boolean focusNext = true;
    private boolean resetOnLostFocus = true;
    public CardInputBase(String placeHolder, Keyboard keyboard) {
        super(placeHolder);
        this.keyboard = keyboard;
        // Keyboard changes are routed through onKeyboardInput, so the display text and the
        // listeners follow the keyboard's value.
        this.keyboard.setListener(this::onKeyboardInput);
    }

    public CardInputBase(String placeHolder) {
        this(placeHolder, KeyboardFactory.unlimitedIntegerKeyboard());
    }

    public CardInputBase init(String value){
        return setInputValue(value);
    }

    @Override
    public I setReadOnly(boolean value) {
        return super.setReadOnly(value);
    }

    public CardInputBase setInputValue(String value){
        // The input is set first. When resetOnLostFocus is on, the keyboard is reset after that.
        // The invalid mark is always cleared.
        keyboard.setInput(value);
        if(resetOnLostFocus) {
            keyboard.reset();
        }
        setInvalid(false);
        return this;
    }

    @Override
    public I required() {
        return super.required();
    }

    public CardInputBase setSuffix(String suffix){
        // A null suffix is stored as an empty string. The current value is then shown again so the
        // new suffix appears at once: for example, the value "12" with the suffix " kg" displays
        // "12 kg". Listeners are notified again.
        if(suffix==null){
            suffix="";
        }
        this.suffix=suffix;
        onKeyboardInput(getResult());
        return this;
    }

    @Override
    public String getResult() {
        return keyboard.getInputString();
    }

    @Override
    protected String getStringForValidate() {
        return keyboard.getInputString();
    }

    @Override
    protected I getThis() {
        return (I)this;
    }

    @Override
    public I setVisible(boolean visible) {
        return super.setVisible(visible);
    }

    @Override
    public I setOnChangeValue(Consumer<String> onChangeListener) {
        return super.setOnChangeValue(onChangeListener);
    }

    public void setFocused(boolean focused) {
        // Gaining focus, or losing it while reset is disabled, clears the invalid mark. Losing
        // focus while reset is enabled only resets the keyboard.
        if(!focused && resetOnLostFocus) {
            keyboard.reset();
        } else {
            setInvalid(false);
        }
        this.focused.set(focused);
    }

    void setFocusedIndex(int focusedIndex) {
        this.focusedIndex = focusedIndex;
    }

    int getFocusedIndex() {
        return focusedIndex;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    private void onKeyboardInput(String s) {
        // An empty or null value shows as empty text, with no suffix added.
        setDisplayString(StringUtils.isNotEmpty(s) ? s + suffix : "");
        notifyAboutChanges(s);
    }

    public boolean isFocusNext() {
        return focusNext;
    }

    public CardInputBase setFocusNext(boolean focusNext) {
        this.focusNext = focusNext;
        return this;
    }

    public boolean isResetOnLostFocus() {
        return resetOnLostFocus;
    }

    public CardInputBase<T, I> setResetOnLostFocus(boolean resetOnLostFocus) {
        this.resetOnLostFocus = resetOnLostFocus;
        return this;
    }
}
