package ru.vallera.viki.gwt.entities.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowSettingsPageTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * Общий родитель {@linkplain SettingsMainPageEntity}, {@linkplain SettingsPageEntity}. Содержит общие методы и поля.
 */
public abstract class SettingsBaseEntity<E extends ShowSettingsPageTask> extends Entity<E,BaseShadow,SettingsPageInfo> {
    // -------------------- ПОЛЯ --------------------
    /**
     * Набор информация о настройке в скрине
     */
    protected List<BaseSettingsItem> items = new ArrayList<>();
    /**
     * Список кнопок скрина
     */
    protected List<DialogServerAction> buttons = new ArrayList<>();
    /**
     * Действие для плавающей кнопки FAB
     */
    protected DialogServerAction fabAction;


    // -------------------- КОНСТРУКТОРЫ --------------------
    public SettingsBaseEntity(SettingsPageInfo info, BaseSettingsItem... items) {
        // The info is handed to the parent first, then the items are appended in the order given.
        super(info);
        this.addItem(items);
    }

    /**
     * The given list is kept as is, not copied, so addItem writes into the caller's list and that
     * list must accept additions.
     */
    @SuppressWarnings("unchecked")
    public SettingsBaseEntity(final SettingsPageInfo info, final List<? extends BaseSettingsItem> items) {
        super(info);
        this.items = (List<BaseSettingsItem>) items;
    }

    /**
     * Создаёт экран с заданным описанием.
     */
    public SettingsBaseEntity(String description) {
        // Calls the varargs constructor with no items, so the screen starts with an empty item
        // list.
        this(new SettingsPageInfo(description));
    }

    /**
     * Создаёт экран с заданными пунктами меню.
     */
    public SettingsBaseEntity(BaseSettingsItem... items) {
        this(new SettingsPageInfo(), items);
    }

    /**
     * Создаёт экран с заданными пунктами меню.
     */
    public SettingsBaseEntity(Collection<? extends BaseSettingsItem> groups) {
        // Copies the groups into a new ArrayList, so later additions do not touch the caller's
        // list.
        super(new SettingsPageInfo());
        items = new ArrayList<>(groups);
    }

    @Override
    protected BaseShadow generateShadow(int id) {
        return new BaseShadow(id);
    }

    // -------------------- МЕТОДЫ --------------------

    /**
     * Задать кнопки скрина.
     */
    public void setButtons(DialogServerAction... actions) {
        // Appends to the buttons already present instead of replacing them, so two calls keep both
        // sets in order.
        Collections.addAll(buttons, actions);
    }

    /**
     * Возвращает true если состояние изменено или false, если нет.
     */
    public boolean isChanged() {
        // Returns false for an empty screen, and true as soon as any one item reports a change.
        return items.stream().anyMatch(BaseSettingsItem::isChanged);
    }

    /**
     * Добавить пункт меню.
     */
    public void addItem(BaseSettingsItem... item) {
        Collections.addAll(items, item);
    }

    /**
     * Добавить коллекцию пунктов меню.
     */
    public void addItem(Collection<BaseSettingsItem> it) {
        items.addAll(it);
    }

    /**
     * Задать действие для кнопки FAB.
     */
    public SettingsBaseEntity<E> setFabAction(DialogServerAction fabAction) {
        this.fabAction = fabAction;
        return this;
    }

    /**
     * Возвращает список пунктов настройки.
     */
    public List<BaseSettingsItem> getItems() {
        return items;
    }


}
