/*
 * A settings row that adds a progress bar to the body inherited from VikiBaseSettingsItem and
 * binds the bar to the action's progress property.
 */
package ru.vallera.viki.gwt.client.ui;

import gwt.material.design.client.ui.MaterialProgress;

import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.settings.ProgressSettingsAction;

public class VikiProgressSettingsItem extends VikiBaseSettingsItem {

    public VikiProgressSettingsItem(ProgressSettingsAction action) {
        super(action);
        final MaterialProgress progressBar = new MaterialProgress();
        progressBar.addStyleName("progress-bar");

        PropertyRegistrator.registerProgressProperty(progressBar, action.getProgressProperty());

        body.add(progressBar);
    }
}
