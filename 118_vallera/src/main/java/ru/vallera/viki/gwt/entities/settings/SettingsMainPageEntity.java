/*
 * Main settings screen: turns the inherited items, buttons and FAB action into a
 * ShowMainSettingsPageTask, the same steps as the ordinary settings page but with another task
 * type. Since it extends the raw SettingsBaseEntity, the generic Shadow override casts and
 * delegates to the BaseShadow version.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.tasks.ShowMainSettingsPageTask;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * Главный экран настроек.
 */
public class SettingsMainPageEntity extends SettingsBaseEntity{
    // -------------------- КОНСТРУКТОРЫ --------------------
    public SettingsMainPageEntity(final List groups) {
        super(groups);
    }

    /**
     * Items become client actions built with the shadow; buttons and the FAB action are registered
     * with it, list order kept.
     */
    protected ShowMainSettingsPageTask generateTask(BaseShadow shadow){
        ShowMainSettingsPageTask task = new ShowMainSettingsPageTask();
        // родитель унаследован без параметра типа, поэтому поля приводятся к типизированным спискам
        task.setActions(((List<BaseSettingsItem>) items).stream()
                .map(action -> action.createClientAction(shadow))
                .collect(Collectors.toList()));
        task.setButtons(((List<DialogServerAction>) buttons).stream()
                .map(shadow::registerAction)
                .collect(Collectors.toList()));
        task.setFabAction(shadow.registerAction(fabAction));
        return task;
    }

    @Override
    protected Task generateTask(Shadow shadow) {
        // The parent's generateShadow creates a BaseShadow, which makes this cast hold; any other
        // Shadow type throws ClassCastException.
        return generateTask((BaseShadow) shadow);
    }
}
