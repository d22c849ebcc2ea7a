/*
 * A card item that acts as a tappable entry. It reuses the input reflex and shows its placeholder
 * or its init text. It registers the inherited action so that a tap in the client runs the handler
 * passed to setOnAction. Both its result and its validation string are the current display text.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import ru.vallera.viki.gwt.core.client.card.CardInputReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;

public class CardRunnable extends CardBaseTemplate<CardInputReflex, String, CardRunnable> {
    public CardRunnable(String placeholder) {
        super(placeholder);
        setDisplayString(placeholder == null ? "" : placeholder);
    }

    @Override
    public CardRunnable setOnAction(Runnable onAction) {
        super.setOnAction(onAction);
        return this;
    }

    @Override
    protected CardInputReflex createReflex(Shadow shadow) {
        final CardInputReflex reflex = new CardInputReflex();
        // A new false focus property is registered for each client instance. The server never
        // keeps or sets this property.
        reflex.setFocusedProperty(shadow.registerClientProperty(VikiBooleanProperty.of(false)));
        reflex.setAction(shadow.registerAction(action));
        return reflex;
    }

    @Override
    protected String getResult() {
        return getDisplayString();
    }

    @Override
    protected CardRunnable getThis() {
        return this;
    }

    @Override
    protected String getStringForValidate() {
        return getDisplayString();
    }

    public CardRunnable init(String value){
        setDisplayString(value);
        return this;
    }
}
