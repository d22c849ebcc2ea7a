/*
 * A concrete text input card built on the shared input base. Most overrides only narrow the return
 * type, so chained calls keep the CardInput type. The client counterpart carries only the focus
 * property, registered on the shadow.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.card.CardInputReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.keyboard.Keyboard;

public class CardInput extends CardInputBase<CardInputReflex, CardInput> {

    public CardInput(String placeHolder, Keyboard keyboard) {
        super(placeHolder, keyboard);
    }

    public CardInput(String placeHolder) {
        super(placeHolder);
    }

    @Override
    public CardInput setOnChangeValue(Consumer<String> onChangeListener) {
        return super.setOnChangeValue(onChangeListener);
    }

    @Override
    public CardInput setSuffix(String suffix) {
        // The casts are needed because the base versions of these setters return the raw base type
        // rather than the self type.
        return (CardInput) super.setSuffix(suffix);
    }

    @Override
    public CardInput init(String value) {
        return (CardInput) super.init(value);
    }

    @Override
    protected CardInputReflex createReflex(Shadow shadow) {
        CardInputReflex action = new CardInputReflex();
        // focused is the base class field that setFocused updates, so the client sees the same
        // focus state the server sets.
        action.setFocusedProperty(shadow.registerClientProperty(focused));
        return action;
    }

    @Override
    public CardInput setResetOnLostFocus(boolean resetOnLostFocus) {
        return (CardInput) super.setResetOnLostFocus(resetOnLostFocus);
    }

}
