/*
 * Groups card widgets under an optional header inside a div that can raise scroll events and takes
 * the group's additional style. The group's visibility follows the visible property of the reflex.
 */
package ru.vallera.viki.gwt.client.ui.card;

import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.IsWidget;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

import java.util.List;

import ru.vallera.viki.gwt.client.ui.components.VikiScrollWidget;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.card.CardGroupReflex;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

/**
 * Группа карт.
 */
public class VikiCardGroup extends VikiScrollWidget {

    public VikiCardGroup(CardGroupReflex cardReflex, List<IsWidget> widgets) {
        super(Document.get().createDivElement(), "viki-card-group", cardReflex.getAdditionalStyle());

        // The header is created only when the header text is non-empty, and the container only
        // when there are widgets, so an empty group adds neither.
        MaterialLabel header = null;
        if (GwtUtils.isNotEmpty(cardReflex.getHeader())) {
            header = new MaterialLabel(cardReflex.getHeader());
            add(header);
        }

        MaterialPanel container = null;
        if (GwtUtils.isNotEmpty(widgets)) {
            container = new MaterialPanel();
            for (IsWidget widget : widgets) {
                container.add(widget);
            }
            add(container);
        }

        // Part classes are added only to the children that were created.
        if (header != null) {
            header.addStyleName("__header");
        }
        if (container != null) {
            container.addStyleName("__container");
        }
        PropertyRegistrator.registerVisibleProperty(this, cardReflex.getVisible());
    }

}
