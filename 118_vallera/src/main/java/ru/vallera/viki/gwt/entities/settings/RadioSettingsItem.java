/*
 * Settings row acting as one radio button in a group. Each row registers itself with the Shadow
 * that builds its client action, and that shadow's radio list forms the group. Clicking a row
 * selects it, passes its id to the optional handler, and deselects every other row in the list.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;
import ru.vallera.viki.gwt.core.client.dto.BooleanSettingsType;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.entities.Shadow;

public class RadioSettingsItem<T> extends ToggleSettingsItem {

    private final T id;
    private Shadow shadow;
    private Consumer<T> internalOnChange;

    public RadioSettingsItem(String title, T id) {
        this(title, id, false);
    }

    @Override
    public RadioSettingsItem<T> setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        return this;
    }

    @Override
    public RadioSettingsItem<T> setDescription(String description) {
        super.setDescription(description);
        return this;
    }

    @Override
    public RadioSettingsItem<T> setSkin(IconSkin skin) {
        super.setSkin(skin);
        return this;
    }

    public RadioSettingsItem(String title, T id, boolean value) {
        this(title, "", id, null, value);
    }

    public RadioSettingsItem(String title, String description, T id, boolean value) {
        this(title, description, id, null, value);
    }

    public RadioSettingsItem(String title, String description, T id, Consumer<T> onChange, boolean value) {
        super(title, description, null, value);
        this.internalOnChange = onChange;
        // Clicks are routed to conditionInvert instead of a plain toggle, and the parent receives
        // a null change handler.
        this.onChange.setOnAction(this::conditionInvert);
        this.id = id;
    }

    private void conditionInvert() {
        // Clicking an already selected row does nothing, so a selection cannot be cleared by
        // clicking it. The shadow is set only by createClientAction, which must run before the
        // first click.
        if (!onChange.get()) {
            onChange.set(true);
            if (internalOnChange != null) {
                internalOnChange.accept(id);
            }
            shadow.getRadioItems().stream().filter(i -> !i.equals(this))
                    .forEach(i -> i.onChange.set(false));
        }
    }

    @Override
    public BooleanSettingsAction createClientAction(Shadow shadow) {
        BooleanSettingsAction action = new BooleanSettingsAction();
        fillRadioSettingsItem(action, shadow);
        return action;
    }

    private <A extends BooleanSettingsAction> void fillRadioSettingsItem(A action, Shadow shadow) {
        fillToggleClientAction(action, shadow);
        action.setSelected(shadow.registerClientProperty(onChange));
        // The current selection is recorded as the initial value right after registering.
        onChange.saveInitValue();
        action.setType(getType());
        this.shadow = shadow;
        // Each call adds this row to the given shadow's radio list.
        shadow.addRadioItem(this);
    }

    public T getId() {
        return id;
    }

    @Override
    protected BooleanSettingsType getType() {
        return BooleanSettingsType.RADIOBUTTON;
    }
}
