/*
 * Settings row whose boolean control is supplied by the subclass. The control shows the action's
 * selected value and is bound to that property for updates, and the row is registered as a handler
 * source for the property's entity and action ids.
 */
package ru.vallera.viki.gwt.client.ui;

import gwt.material.design.client.constants.WavesType;

import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

public abstract class VikiBooleanSettingsItem extends VikiBaseSettingsItem {
    /**
     * Runs after the superclass constructor but before any subclass field is set, so
     * getRegistrator must not depend on the subclass's own fields.
     */
    private final BooleanValueChanger valueChanger = getRegistrator();

    public VikiBooleanSettingsItem(BooleanSettingsAction action) {
        super( action );

        bindAction( action );
        setWaves( WavesType.DEFAULT );
    }

    private void bindAction(BooleanSettingsAction action) {
        if ( action != null ) {
            registerProperties( action );

            VikiClientProperty<Boolean> selectedProperty = action.getSelected();

            valueChanger.setValue( selectedProperty.getValue() );

            PropertyRegistrator.registerHandler( (HasVikiScrollHandlers) this, selectedProperty.getEntityId(),
                    selectedProperty.getActionId() );
            PropertyRegistrator.registerValueProperty( valueChanger, selectedProperty );
        }
    }

    protected abstract BooleanValueChanger getRegistrator();
}
