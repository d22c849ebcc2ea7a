/*
 * A radio button that cancels the default browser action of its clicks and ignores click handlers
 * added from outside.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import gwt.material.design.client.ui.MaterialRadioButton;

import ru.vallera.viki.gwt.client.BaseHandlerRegistrator;
import ru.vallera.viki.gwt.client.ui.BooleanValueChanger;

/**
 * Кастомная radiobutton для настроек
 */
public class VikiRadioButton extends MaterialRadioButton implements BooleanValueChanger {

    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        // The handler is dropped and a bare registration is returned, so callers cannot hook
        // clicks.
        return new BaseHandlerRegistrator();
    }

    public VikiRadioButton() {
        // Goes through super to bypass the override above, so preventDefault does get registered.
        super.addClickHandler(DomEvent::preventDefault);
    }
}
