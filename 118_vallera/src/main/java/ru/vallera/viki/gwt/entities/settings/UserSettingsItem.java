/*
 * Settings entry that runs an action and also sends a list of user icons to the client.
 * createClientAction fills the runnable part through the parent's helper, then attaches the stored
 * icon list.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.List;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.UserSettingsAction;
import ru.vallera.viki.gwt.entities.Shadow;

/**
 *Настроечный итем для пользователей.
 */
public class UserSettingsItem extends RunnableSettingsItem {
    // -------------------- ПОЛЯ --------------------
    /**Иконки пользователя.*/
    private List<IconSkin> icons;

    // -------------------- КОНСТРУКТОРЫ --------------------
    public UserSettingsItem(final String title, String description, Runnable onAction, List<IconSkin> icons) {
        super(title, description, onAction);
        // Keeps the given list reference, not a copy, so later changes by the caller reach the
        // next client action.
        this.icons = icons;
    }

    // -------------------- МЕТОДЫ --------------------
    @Override
    public BaseSettingsAction createClientAction(Shadow shadow) {
        UserSettingsAction action = new UserSettingsAction();
        fillRunnableClientAction(action, shadow);
        action.setIcons(icons);
        return action;
    }
}
