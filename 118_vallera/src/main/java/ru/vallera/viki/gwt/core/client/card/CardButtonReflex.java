/*
 * Carries a single DialogAction for a button card, and the action stays null until setAction is
 * called.
 */
package ru.vallera.viki.gwt.core.client.card;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;

public class CardButtonReflex implements CardReflex {

    private DialogAction action;

    public DialogAction getAction() {
        return action;
    }

    public void setAction(DialogAction action) {
        this.action = action;
    }
}
