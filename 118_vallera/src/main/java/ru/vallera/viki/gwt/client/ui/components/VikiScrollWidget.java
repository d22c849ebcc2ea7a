/*
 * The base for widgets that live in a scroll panel. By default a click cancels its default action
 * and fires a VikiScrollEvent, and activateScrollBehavior removes that click path.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;

import gwt.material.design.client.base.MaterialWidget;

import ru.vallera.viki.gwt.client.ui.IsVikiScrollWidget;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollHandler;

/**
 * Основной класс для всех скролл-виджетов.
 */
public abstract class VikiScrollWidget extends MaterialWidget implements IsVikiScrollWidget {
    /**
     * Kept so that activateScrollBehavior can remove the default click handler.
     */
    private final HandlerRegistration clickHandler;

    public VikiScrollWidget(Element element) {
        super(element);
        // Until scroll behavior is activated, a plain click notifies addVikiScrollHandler
        // listeners directly.
        clickHandler = addClickHandler(event -> {
            event.preventDefault();
            fireEvent(new VikiScrollEvent());
        });
    }

    public VikiScrollWidget(Element element, String... initialClass) {
        super(element, initialClass);
        clickHandler = addClickHandler(event -> {
            event.preventDefault();
            fireEvent(new VikiScrollEvent());
        });
    }

    public HandlerRegistration addVikiScrollHandler(VikiScrollHandler handler) {
        // The handler is registered as a DOM handler under VikiScrollEvent.TYPE, so both the click
        // path and events fired on the widget reach it.
        return addDomHandler(handler, VikiScrollEvent.TYPE);
    }

    @Override
    public void activateScrollBehavior() {
        // VikiScrollPanel calls this on such children and then fires VikiScrollEvent itself on
        // mouse up. Removing the click handler stops one tap from also firing a second event.
        clickHandler.removeHandler();
    }

    /**
     * Скролльнуть виджет, дабы сделать его видимым в родительском контейнере
     */
    void scrollIntoView() {
        getElement().scrollIntoView();
    }
}
