/*
 * Settings row that runs a Runnable when tapped. Its client action carries the base properties
 * plus a handler registered as a simple action on the item itself, which exposes the Runnable
 * through getOnAction. The setter overrides only narrow return types, so chained calls keep this
 * class.
 */
package ru.vallera.viki.gwt.entities.settings;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.RunnableSettingsAction;
import ru.vallera.viki.gwt.entities.HasAction;
import ru.vallera.viki.gwt.entities.Shadow;

public class RunnableSettingsItem extends BaseSettingsItem implements HasAction {
    private Runnable onAction;

    public RunnableSettingsItem(String title, String description, Runnable onAction) {
        super(title, description);
        this.onAction = onAction;
    }

    public RunnableSettingsItem(String title, Runnable onAction) {
        this(title, "", onAction);
    }

    public RunnableSettingsItem(String title, String description) {
        this(title, description, null);
    }

    public RunnableSettingsItem() {
        // With all arguments null, the base constructor turns the null description into an empty
        // string.
        this(null, null, null);
    }

    @Override
    public BaseSettingsAction createClientAction(Shadow shadow) {
        RunnableSettingsAction action = new RunnableSettingsAction();
        fillRunnableClientAction(action, shadow);
        return action;
    }

    <A extends RunnableSettingsAction> void fillRunnableClientAction(A action, Shadow shadow) {
        // Shared with EditableSettingsItem.createClientAction; base properties are registered
        // before the handler.
        fillBaseClientAction(action, shadow);
        action.setHandler(shadow.registerSimpleAction(this));
    }

    @Override
    public RunnableSettingsItem setSkin(IconSkin skin) {
        super.setSkin(skin);
        return this;
    }

    @Override
    public Runnable getOnAction() {
        return onAction;
    }

    public RunnableSettingsItem setOnAction(Runnable onAction) {
        // Can replace the handler after construction; EditableSettingsItem uses this to attach its
        // dialog opener.
        this.onAction = onAction;
        return this;
    }

    @Override
    public RunnableSettingsItem setVisible(boolean success) {
        super.setVisible(success);
        return this;
    }

    @Override
    public RunnableSettingsItem setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        return this;
    }

    @Override
    public RunnableSettingsItem setDescription(String description) {
        super.setDescription(description);
        return this;
    }
}
