/*
 * Builds a card for one settings group: an optional caption, the group's items, and a description
 * label. The items go into a scroll panel or a flex-wrapping div, depending on scrollableSettings.
 * Extra style, enabled, visible and description follow their properties through
 * PropertyRegistrator. A static map keyed by entity id keeps the panel's last scroll position, so
 * a rebuilt group for the same entity reopens where it was left.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.core.client.Scheduler;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.constants.Display;
import gwt.material.design.client.constants.FlexWrap;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Div;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.client.utils.SettingsConstructor;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.SettingsGroupAction;

public class VikiSettingsGroup extends MaterialPanel {
    /**
     * Static, so it outlives each group instance. All groups sharing an entity id share one entry,
     * and the last position written wins.
     */
    private static final Map<Integer, Integer> positionsForScroll = new ConcurrentHashMap<>();

    private final MaterialLabel lblCaption = new MaterialLabel();
    private final MaterialLabel lblDescription = new MaterialLabel();
    private String oldAdditionalStyle;

    public VikiSettingsGroup(SettingsGroupAction task, int entityId, boolean scrollableSettings) {
        String title = task.getTitle().getValue();
        // A null or empty title leaves out both the caption label and the headable style.
        if (title != null && !title.isEmpty()) {
            lblCaption.setText(title);
            add(lblCaption);
            addStyleName("headable");
        }
        // The panel is created in both modes, but it is only placed on the page in scrollable
        // mode.
        VikiScrollPanel scroll = new VikiScrollPanel(); //для добавления элементов
        // The panel keeps a single scroll consumer, so this is its only listener. It records
        // positions from drags, the wheel and programmatic scrolls.
        scroll.addOnScrollHandler(position -> positionsForScroll.put(entityId, position));
        Div div = new Div("settings-group-wrapper"); //для добавления элементов
        div.setDisplay(Display.FLEX);
        div.setFlexWrap(FlexWrap.WRAP);
        // A null or empty action list adds the empty style and leaves the container with no
        // children.
        if (task.getActions() != null && !task.getActions().isEmpty()) {
            for (BaseSettingsAction action : task.getActions()) {
                MaterialWidget widget = SettingsConstructor.createSettingItem(scrollableSettings, entityId, action);
                if (scrollableSettings) {
                    scroll.add(widget);
                } else {
                    div.add(widget);
                }
            }
        } else {
            addStyleName("empty");
        }

        // Each value replaces the previous extra style. Going from "a" to "b" removes "a" and then
        // adds "b", and null only removes the old one.
        PropertyRegistrator.registerProperty(task.getAdditionalStyle(), additionalStyle -> {
            if (oldAdditionalStyle != null) {
                removeStyleName(oldAdditionalStyle);
            }
            if (additionalStyle != null) {
                addStyleName(additionalStyle);
            }
            oldAdditionalStyle = additionalStyle;
        });

        PropertyRegistrator.registerEnabledProperty(this, task.getEnabled());
        PropertyRegistrator.registerVisibleProperty(this, task.getVisible());
        PropertyRegistrator.registerProperty(task.getDescription(), description -> {
            lblDescription.setText(description);
            // The label is hidden whenever GwtUtils.isNotEmpty rejects the description.
            lblDescription.setVisible(GwtUtils.isNotEmpty(description));
        });

        // Adding in this order puts the container below the caption and above the description.
        add(scrollableSettings ? scroll.asWidget() : div);
        add(lblDescription);

        stylize();

        if (positionsForScroll.containsKey(entityId)) {
            // The scroll position is restored only if one was saved for this entity. It is
            // deferred so that scrollTop is set after the browser lays out the new children. Set
            // at once, the content may not yet be tall enough to reach the saved position.
            Scheduler.get().scheduleDeferred(() -> {
                scroll.getElement().setScrollTop(positionsForScroll.get(entityId));
            });
        }
    }

    private void stylize() {
        addStyleName("z-depth-1 settings-group");
        lblCaption.setStyleName("settings-group-caption");
        lblDescription.setStyleName("description");
    }
}
