/*
 * Card item that is a single button. Its client reflex receives only the registered action.
 * Visibility is stored on the DialogServerAction itself, so it is shared with anything else that
 * holds the same action.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import ru.vallera.viki.gwt.core.client.card.CardButtonReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public class CardButton implements CardItem<CardButtonReflex> {
    protected final DialogServerAction action;

    public CardButton(DialogServerAction action) {
        this.action = action;
    }

    @Override
    public CardButtonReflex createClientInstance(Shadow shadow) {
        CardButtonReflex reflex = new CardButtonReflex();
        reflex.setAction(shadow.registerAction(action));
        return reflex;
    }

    @Override
    public CardButton setVisible(boolean visible) {
        this.action.setVisible(visible);
        return this;
    }

    @Override
    public boolean isVisible() {
        return action.isVisible();
    }

    @Override
    public VikiProperty<Boolean> getVisibleProperty() {
        return action.visibleProperty();
    }
}
