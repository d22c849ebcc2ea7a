/*
 * Contract for a widget that holds child widgets and supports material waves. It fires the
 * project's scroll events as well as mouse down, mouse up and click, and can have its scroll
 * behaviour switched on.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasMouseDownHandlers;
import com.google.gwt.event.dom.client.HasMouseUpHandlers;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;

import gwt.material.design.client.base.HasWaves;

import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

public interface IsVikiScrollWidget extends IsWidget, HasVikiScrollHandlers, HasMouseDownHandlers,
        HasMouseUpHandlers, HasClickHandlers, HasWidgets, HasWaves {
    void activateScrollBehavior();
}
