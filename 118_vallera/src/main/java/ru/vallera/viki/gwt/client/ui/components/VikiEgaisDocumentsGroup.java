/*
 * Builds a named group of document entries: one VikiEgaisDocumentItem per action, each wired to
 * the action's handler with the entity id, all inside a wrapper under the group name, with
 * "failed" added for a failed group.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Div;
import gwt.material.design.client.ui.html.Label;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentGroup;
import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

public class VikiEgaisDocumentsGroup extends MaterialPanel {

    public VikiEgaisDocumentsGroup(EgaisDocumentGroup group, int entityId) {
        Label name = new Label(group.getName());
        Div wrapper = new Div("viki-waybill-group-wrapper");
        for (EgaisDocumentAction action : group.getActions()) {
            VikiEgaisDocumentItem child = new VikiEgaisDocumentItem(action);
            // The handler must be a BaseAction or the cast throws ClassCastException; the item is
            // cast to HasVikiScrollHandlers for registration.
            PropertyRegistrator.registerHandler((HasVikiScrollHandlers) child, (BaseAction) action.getHandler(), entityId);
            wrapper.add(child);
        }
        add(name);
        add(wrapper);
        // setStyleName replaces the classes, so "failed" has to be added after it.
        setStyleName("viki-waybills-group");
        if (group.isFailed()) {
            addStyleName("failed");
        }
        name.setStyleName("viki-waybill-group-name");
    }

}
