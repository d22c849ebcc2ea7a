/*
 * A settings row that, for a non-null action, dispatches the action's runnable handler under the
 * given entityId and adds the viki-runnable style.
 */
package ru.vallera.viki.gwt.client.ui;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.RunnableSettingsAction;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

public class VikiRunnableSettingsItem extends VikiBaseSettingsItem {

    public VikiRunnableSettingsItem(BaseSettingsAction action, int entityId) {
        super(action);

        // A null action gets no handler and no style. A non-null one must be a
        // RunnableSettingsAction whose handler is a BaseAction, or the casts throw.
        if (action != null) {
            PropertyRegistrator.registerHandler((HasVikiScrollHandlers) this, (BaseAction) ((RunnableSettingsAction) action).getHandler(), entityId);
            addStyleName("viki-runnable");
        }
    }
}
