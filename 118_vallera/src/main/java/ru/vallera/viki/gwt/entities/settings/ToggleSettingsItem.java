/*
 * Settings entry for a boolean switch whose value lives in a VikiBooleanProperty linked to the
 * client through the shadow. The constructor stores the start value before attaching the server
 * listener. createClientAction registers the property and saves its current value as the baseline
 * that isChanged compares against. setSilent and notifyClient write through setInner and then call
 * only the client listener, if one exists; getType can be overridden to send another switch kind
 * while reusing the same fill steps.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.Optional;
import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;
import ru.vallera.viki.gwt.core.client.dto.BooleanSettingsType;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;

/**
 * Элемент для управления логическим параметром.
 */
public class ToggleSettingsItem extends BaseSettingsItem {
    // -------------------- ПОЛЯ --------------------

    /**
     * Значение переключателя
     */
    VikiBooleanProperty onChange = VikiBooleanProperty.of(false);

    // -------------------- КОНСТРУКТОРЫ --------------------

    public ToggleSettingsItem(String title, String description, Consumer<Boolean> onChange, boolean selected) {
        super(title, description);
        // The value is set before the server listener is attached, so the start value cannot reach
        // the given consumer.
        this.onChange.set(selected);
        this.onChange.setServerListener(onChange);
    }

    public ToggleSettingsItem(String title, Consumer<Boolean> onChange, final boolean value) {
        // Uses an empty description.
        this(title, "", onChange, value);
    }

    // -------------------- МЕТОДЫ --------------------

    @Override
    public ToggleSettingsItem setVisible(boolean visible) {
        // Narrows the return type for chaining, casting the parent's result.
        return (ToggleSettingsItem) super.setVisible(visible);
    }

    @Override
    public BooleanSettingsAction createClientAction(Shadow shadow) {
        BooleanSettingsAction action = new BooleanSettingsAction();
        fillToggleClientAction(action, shadow);
        return action;
    }

    <A extends BooleanSettingsAction> void fillToggleClientAction(A action, Shadow shadow) {
        fillBaseClientAction(action, shadow);
        // Registration comes first, then saveInitValue, so the value at this moment becomes the
        // baseline; each call to createClientAction resets it.
        action.setSelected(shadow.registerClientProperty(onChange));
        onChange.saveInitValue();
        // The type comes from getType, which subclasses may override.
        action.setType(getType());
    }

    /**
     * Возвращает true, если значение переключателя изменилось с момента сохранения начального значения.
     */
    @Override
    public boolean isChanged() {
        return onChange.isChanged();
    }

    /**
     * Subclasses return another BooleanSettingsType while reusing fillToggleClientAction
     * unchanged.
     */
    protected BooleanSettingsType getType() {
        return BooleanSettingsType.TOGGLE;
    }

    /**
     * Возвращает свойство выбора.
     */
    public VikiBooleanProperty onChangeProperty() {
        return onChange;
    }

    /**
     * Установить значение.
     */
    public ToggleSettingsItem set(boolean value) {
        onChange.set(value);
        return this;
    }

    /**
     * Возвращает значение.
     */
    public boolean get() {
        return onChange.get();
    }

    /**
     * Уведомить клиента об изменении "внешнего" состояния слушателя.
     */
    /**
     * Sets the value without running the server listener (the browser is told).
     */
    public void setSilent(boolean value) {
        // Delegates to notifyClient, so both methods write the value the same way.
        notifyClient(value);
    }

    public void notifyClient(boolean value) {
        // Writes through setInner instead of set, then passes the value to the client listener;
        // Optional.ofNullable skips the call when no client listener is registered.
        onChange.setInner(value);
        Optional.ofNullable(onChange.getClientListener()).ifPresent(l -> l.accept(value));
    }

    @Override
    public ToggleSettingsItem setDescription(String description) {
        super.setDescription(description);
        return this;
    }

    @Override
    public ToggleSettingsItem setEnabled(boolean enable) {
        super.setEnabled(enable);
        return this;
    }
}
