/*
 * Describes one dropdown option: its name, its action, an optional description and whether it can
 * be picked. It is GWT-serializable, and its setters return the option itself so calls can be
 * chained.
 */
package ru.vallera.viki.gwt.core.client.card;

import com.google.gwt.user.client.rpc.IsSerializable;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;

public class CardDropdownOptionReflex implements IsSerializable {

    private String name;
    private DialogAction action;
    /**
     * Second line under the name (null: none); an option is enabled unless told otherwise.
     */
    private String description;
    private boolean enabled = true;

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns this so that setName and setAction can be chained on a new option.
     */
    public CardDropdownOptionReflex setName(String name) {
        this.name = name;
        return this;
    }

    public DialogAction getAction() {
        return action;
    }

    public CardDropdownOptionReflex setAction(DialogAction action) {
        this.action = action;
        return this;
    }

    public String getName() {
        return name;
    }
}
