/*
 * Shows one document action as a selectable list entry with a title, an optional description and
 * an icon, built in construct, styled in stylize and then tied to the action's properties. The
 * selected property rebuilds the entry's classes and scrolls it into view, while the visible
 * property can only zoom the entry out.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Document;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.animate.MaterialAnimation;
import gwt.material.design.client.ui.animate.Transition;
import gwt.material.design.client.ui.html.Div;
import gwt.material.design.client.ui.html.Label;

import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

class VikiEgaisDocumentItem extends VikiScrollWidget {

    private final EgaisDocumentAction action;
    private MaterialLabel icon;
    private Label title;
    private Label description;

    VikiEgaisDocumentItem(EgaisDocumentAction action) {
        // The widget is backed by a fresh div element.
        super(Document.get().createDivElement());
        this.action = action;
        construct();
        stylize();
        registerProperties();
    }

    private void stylize() {
        title.setStyleName("viki-waybills-item-title");
        description.setStyleName("viki-waybills-item-description");
        icon.setStyleName("viki-icon material-icons viki-black_text");
    }

    private void construct() {
        Div wrapper = new Div(new String[]{"wrapper"});
        // Non-breaking hyphens keep hyphenated values on one line
        title = new Label(action.getTitle().replace("-", "\u2011"));
        // A null description is passed to the label as null; the title must be non-null.
        description = new Label(action.getDescription() != null ? action.getDescription().replace("-", "\u2011") : null);
        wrapper.add(title);
        wrapper.add(description);
        add(wrapper);
        icon = new MaterialLabel();
        add(icon);
    }

    private void registerProperties() {
        // A scroll event adds "selected" on top of the current classes.
        addVikiScrollHandler(event -> addStyleName("selected"));
        PropertyRegistrator.registerTextProperty(icon, action.getIcon());
        PropertyRegistrator.registerProperty(action.getSelected(), value -> {
            // The one-argument setStyleName replaces all classes, so a false value also drops a
            // "selected" added by a scroll event; "failed" is read from the action on each change.
            setStyleName("viki-waybills-item" + (value ? " selected" : "") + (action.isFailed() ? " failed" : ""));
            if (value) {
                scrollIntoView();
            }
        });
        PropertyRegistrator.registerProperty(action.getVisible(), value -> {
            // A true value leaves the widget unchanged; a false one zooms it out over 300 ms with
            // no delay and hides it when the animation ends.
            if (value) {
                return;
            }
            new MaterialAnimation(this)
                    .transition(Transition.ZOOMOUT)
                    .delay(0).duration(300)
                    .animate(() -> setVisible(value));
        });
    }
}
