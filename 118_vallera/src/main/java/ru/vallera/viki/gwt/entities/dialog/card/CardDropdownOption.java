/*
 * One named choice of a dropdown, pairing a display name with the result value it stands for. Its
 * action starts with no handler, and the owning dropdown installs one through onSelect. That
 * handler is reached from the client through the action registered in createClientInstance, or
 * from the server through select.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.Optional;

import ru.vallera.viki.gwt.core.client.card.CardDropdownOptionReflex;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public class CardDropdownOption<T> {
    private final String name;
    private final T result;
    private final DialogServerAction action = new DialogServerAction(new DialogActionInfo(), null, false);

    public CardDropdownOption(String name, T result) {
        this.name = name;
        this.result = result;
    }

    void onSelect(Runnable onAction) {
        action.setOnAction(onAction);
    }

    CardDropdownOptionReflex createClientInstance(Shadow shadow) {
        final CardDropdownOptionReflex action = new CardDropdownOptionReflex();
        action.setName(name);
        // The option's own server action is registered with the shadow here, not the local reflex
        // variable that shares its name.
        action.setAction(shadow.registerAction(this.action));
        return action;
    }

    public T getResult() {
        return result;
    }

    String getName() {
        return name;
    }

    void select() {
        // This does nothing if no handler has been installed yet.
        Optional.ofNullable(action.getOnAction()).ifPresent(Runnable::run);
    }

    @Override
    public String toString() {
        return "CardDropdownOption{" +
                "name='" + name + '\'' +
                ", result=" + result +
                ", action=" + action +
                '}';
    }
}
