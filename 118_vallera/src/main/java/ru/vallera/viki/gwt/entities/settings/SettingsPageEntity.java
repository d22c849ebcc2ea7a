/*
 * Ordinary settings screen with its task type fixed to ShowSettingsPageTask. Constructors pass
 * straight to the base class, and the chaining setters return this type. generateTask reads the
 * current items, buttons and FAB action: each item builds a client action with the shadow, and
 * each button and the FAB action are registered with the same shadow, keeping list order.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowSettingsPageTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * Экран настроек.
 */
public class SettingsPageEntity extends SettingsBaseEntity<ShowSettingsPageTask> {

    // -------------------- КОНСТРУКТОРЫ --------------------
    public SettingsPageEntity(SettingsPageInfo info, BaseSettingsItem... items) {
        super(info, items);
    }

    public SettingsPageEntity(final SettingsPageInfo info, final List<? extends BaseSettingsItem> items) {
        // The base class keeps this list itself, not a copy, so items added later go into the
        // caller's list.
        super(info, items);
    }

    /**
     * Создаёт экран с заданным описанием.
     */
    public SettingsPageEntity(String description) {
        super(description);
    }

    /**
     * Создаёт экран с заданными пунктами меню.
     */
    public SettingsPageEntity(BaseSettingsItem... items) {
        super(items);
    }

    /**
     * Создаёт экран с заданными пунктами меню.
     */
    public SettingsPageEntity(Collection<? extends BaseSettingsItem> groups) {
        // The base class copies this collection into a new ArrayList, so later changes to the
        // argument do not reach the page.
        super(groups);
    }


    @Override
    public SettingsPageEntity setFabAction(DialogServerAction fabAction) {
        // Narrows the return type so chained calls keep SettingsPageEntity methods.
        super.setFabAction(fabAction);
        return this;
    }

    /**
     * Enables or disables every item of the page.
     */
    public SettingsPageEntity setEnabled(boolean enabled) {
        // Calls setEnabled on each top-level entry of items; what reaches nested children depends
        // on each item's own setEnabled.
        items.forEach(item -> item.setEnabled(enabled));
        return this;
    }

    @Override
    protected ShowSettingsPageTask generateTask(BaseShadow shadow){
        ShowSettingsPageTask task = new ShowSettingsPageTask();
        // Actions are built anew on each call, so the task reflects the state at the moment
        // generateTask runs.
        task.setActions(items.stream()
                .map(action -> action.createClientAction(shadow))
                .collect(Collectors.toList()));
        task.setButtons(buttons.stream()
                .map(shadow::registerAction)
                .collect(Collectors.toList()));
        task.setFabAction(shadow.registerAction(fabAction));
        return task;
    }
}
