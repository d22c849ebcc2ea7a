/*
 * Turns a group of settings items into one client action that holds the client actions of its
 * children, so a tree of items becomes a matching tree of actions. createClientAction fills the
 * shared base part first, then converts each child in turn with the same shadow. Children sit in
 * one collection; getItems creates an empty list when a constructor left it null, and addItems
 * goes through getItems, so appending works either way.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.SettingsGroupInfo;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.SettingsGroupAction;
import ru.vallera.viki.gwt.entities.Shadow;

/**
 * Группа настроечных элементов.
 */
public class SettingsGroupItem extends BaseSettingsItem {
    // -------------------- ПОЛЯ --------------------
    private Collection<BaseSettingsItem> items;

    // -------------------- КОНСТРУКТОРЫ --------------------
    @SuppressWarnings("unchecked")
    public SettingsGroupItem(SettingsGroupInfo info, final Collection<? extends BaseSettingsItem> items) {
        super(info.getCaption());
        // The cast stores the caller's collection itself, not a copy, so later changes by the
        // caller show in the group and addItems writes into it; an unmodifiable collection here
        // makes addItems throw UnsupportedOperationException.
        this.items = (Collection<BaseSettingsItem>) items;
    }

    public SettingsGroupItem(String caption, final Collection<? extends BaseSettingsItem> items) {
        this(new SettingsGroupInfo().setCaption(caption), items);
    }

    public SettingsGroupItem(String caption, final BaseSettingsItem... items) {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to let addItems
        // append later.
        this(new SettingsGroupInfo().setCaption(caption), new ArrayList<>(Arrays.asList(items)));
    }

    @SuppressWarnings("unchecked")
    public SettingsGroupItem(Collection<? extends BaseSettingsItem> groups) {
        // No caption is passed on; a null collection leaves the field null until getItems replaces
        // it with an empty list.
        this.items = (Collection<BaseSettingsItem>) groups;
    }

    public SettingsGroupItem(final BaseSettingsItem... items) {
        this(new ArrayList<>(Arrays.asList(items)));
    }

    // -------------------- МЕТОДЫ --------------------
    @Override
    public BaseSettingsAction createClientAction(Shadow shadow) {
        SettingsGroupAction action = new SettingsGroupAction();
        // Base fields are filled before the children are converted.
        fillBaseClientAction(action, shadow);
        fillGroupClientAction(action, shadow);
        return action;
    }

    private void fillGroupClientAction(SettingsGroupAction action, Shadow shadow) {
        // Each child builds its own action with the same shadow, so a nested group recurses; the
        // result keeps the collection's iteration order.
        action.setActions(items.stream()
                .map(a -> a.createClientAction(shadow))
                .collect(Collectors.toList()));
    }

    @Override
    public SettingsGroupItem setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    /**
     * Appends items to the group.
     */
    public SettingsGroupItem addItems(BaseSettingsItem... items) {
        // Goes through getItems rather than the field so a null collection is replaced before
        // appending.
        getItems().addAll(Arrays.asList(items));
        return this;
    }

    /**
     * Возвращает коллекцию элементов.
     */
    public Collection<BaseSettingsItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }
}
