/*
 * Static registry that binds reactive properties to widgets and routes widget events back as
 * dialog events. Properties are grouped by entity id into one PropertyClientBox per entity.
 * registerProperty creates the box on demand and wires a listener, fireEvent pushes a new value to
 * that listener, dispose removes one property, and bore drops whole entities named in a
 * MortuaryIsFillTask. The registerHandler overloads attach click or scroll handlers that forward
 * entity and action ids to DialogEventBus.
 */
package ru.vallera.viki.gwt.core.client.properties;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.DirectionalTextHelper;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;

import gwt.material.design.client.base.AbstractButton;
import gwt.material.design.client.base.HasFlexbox;
import gwt.material.design.client.constants.ProgressType;
import gwt.material.design.client.ui.MaterialProgress;
import gwt.material.design.client.ui.html.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dialogs.base.DialogEventBus;
import ru.vallera.viki.gwt.core.client.tasks.MortuaryIsFillTask;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

/**
 * Создане, для того чтобы установить соответствие между
 * реактивными свойствами контейнеров модели или прсмоделей
 * и соответсвующими время представления
 */
public class PropertyRegistrator {
    private static final Logger log = Logger.getLogger("PropertyRegistrator");
    /**
     * Shared by all callers for the life of the page. Entries leave only through bore; dispose
     * removes a single property but keeps the entity's box.
     */
    private static final Map<Integer, PropertyClientBox> boxMap = new HashMap<>();

    /**
     * A null property is ignored. Because addListener invokes the listener at once, the widget
     * shows the property's current state as soon as it is bound, before any event fires.
     */
    public static <T> void registerProperty(VikiClientProperty<T> property, VikiPropertyListener<T> listener) {
        if (property == null) return;
        boxMap.computeIfAbsent(property.getEntityId(), k -> new PropertyClientBox<>())
                .addListener(property, listener);
        log.warning("Property " + property.toString() + " registered map size: " + boxMap.size());
    }

    /**
     * An unknown entity is ignored silently; inside the box, an unknown property id is logged.
     */
    public static <T> void fireEvent(VikiClientProperty<T> property) {
        if (property == null) return;
        PropertyClientBox propertyClientBox = boxMap.get(property.getEntityId());
        if (propertyClientBox != null) {
            propertyClientBox.fireEvent(property);
        }
    }


    public static <T> void dispose(VikiClientProperty<T> property) {
        if (property == null) return;
        PropertyClientBox propertyClientBox = boxMap.get(property.getEntityId());
        if (propertyClientBox != null) {
            propertyClientBox.removeProperty(property);
        }
    }

    /**
     * Clicks on a widget that reports itself disabled are stopped from propagating and fire
     * nothing; otherwise the action is sent for entityId. Returns null when handler or action is
     * null.
     */
    public static HandlerRegistration registerHandler(final HasClickHandlers handler, final BaseAction action, final int entityId) {
        if (handler == null || action == null) {
            return null;
        }
        return handler.addClickHandler(event -> {
            if (handler instanceof HasEnabled && !((HasEnabled) handler).isEnabled()) {
                event.stopPropagation();
            } else {
                fireEvent(entityId, action);
            }
        });
    }

    public static void fireEvent(int entityId, int actionId) {
        DialogEventBus.getInstance().onDialogEvent(entityId, actionId);
    }

    /**
     * closeModal runs after the dialog event is dispatched, and only for closeable actions.
     */
    public static void fireEvent(int entityId, BaseAction action) {
        fireEvent(entityId, action.getActionId());
        if (action.isCloseable()) {
            DialogEventBus.getInstance().closeModal();
        }
    }

    /**
     * Scroll events are forwarded only while the handler reports itself enabled; disabled scrolls
     * are dropped without stopping propagation.
     */
    public static HandlerRegistration registerHandler(final HasVikiScrollHandlers handler, final BaseAction action, final int entityId) {
        if (handler == null || action == null) {
            return null;
        }

        return handler.addVikiScrollHandler(vikiScrollEvent -> {
            if (handler.isEnabled()) {
                fireEvent(entityId, action);
            }
        });
    }

    /**
     * Takes a raw action id, so the closeable check of the BaseAction overload does not apply and
     * no modal is closed.
     */
    public static HandlerRegistration registerHandler(final HasVikiScrollHandlers handler, final int entityId, final int actionId) {
        return handler.addVikiScrollHandler(vikiScrollEvent -> {
            if (handler.isEnabled()) {
                fireEvent(entityId, actionId);
            }
        });
    }


    /**
     * Fires regardless of enabled state, then cancels the browser's default action and stops
     * propagation so enclosing widgets don't receive the click.
     */
    public static HandlerRegistration registerHandler(final HasClickHandlers handler, final int entityId, final int actionId) {
        return handler.addClickHandler(event -> {
            fireEvent(entityId, actionId);
            event.preventDefault();
            event.stopPropagation();
        });
    }

    /**
     * Separate overloads for AbstractButton, HasText and Label pick the matching setText; all end
     * in registerProperty.
     */
    public static void registerTextProperty(AbstractButton widget, final VikiClientProperty<String> property) {
        registerProperty(property, widget::setText);
    }

    public static void registerTextProperty(HasText widget, final VikiClientProperty<String> property) {
        registerProperty(property, widget::setText);
    }

    /**
     * Writes the value as HTML into the widget's element on every change, building a new
     * DirectionalTextHelper each time.
     */
    public static void registerInnerHTMLProperty(UIObject widget, final VikiClientProperty<String> property) {
        registerProperty(property, value -> {
            DirectionalTextHelper dth = new DirectionalTextHelper(widget.getElement(), true);
            dth.setHtml(value);
        });
    }

    public static void registerTextProperty(Label label, VikiClientProperty<String> property) {
        registerProperty(property, label::setText);
    }

    /**
     * Отображение проесс баров для загрузок и инсталляций
     *
     * @param progressBar
     * @param property
     */
    public static void registerProgressProperty(final MaterialProgress progressBar, final VikiClientProperty<Double> property) {
        registerProperty(property, value -> {
            // Example: -1 gives an indeterminate bar and 40.0 a determinate bar at 40 percent,
            // both shown; null hides the bar.
            if (value != null) {
                //Если получили отрицательное значение, то устанавливаем неизвестный прогрессбар
                progressBar.setType(value < 0 ? ProgressType.INDETERMINATE : ProgressType.DETERMINATE);
                progressBar.setPercent(value);
                progressBar.setVisible(true);
            } else {
                progressBar.setVisible(false);
            }
        });
    }

    public static void registerVisibleProperty(HasFlexbox widget, VikiClientProperty<Boolean> property) {
        registerProperty(property, widget::setVisible);
    }

    /**
     * The Consumer form lets any code, not only widgets, react to a Boolean property.
     */
    public static void registerVisibleProperty(Consumer<Boolean> consumer, VikiClientProperty<Boolean> property) {
        registerProperty(property, consumer::accept);
    }

    public static void registerEnabledProperty(final HasEnabled widget, final VikiClientProperty<Boolean> property) {
        if (property != null) {
            registerProperty(property, widget::setEnabled);
        }
    }

    public static <T> void registerValueProperty(HasValue<T> widget, VikiClientProperty<T> property) {
        registerProperty(property, widget::setValue);
    }

    /**
     * Toggles styleName with the value: true adds it, false removes it.
     */
    public static void registerStyleSwitchProperty(final Widget widget, final VikiClientProperty<Boolean> property, final String styleName) {
        registerProperty(property, value -> {
            if (value) {
                widget.addStyleName(styleName);
            } else {
                widget.removeStyleName(styleName);
            }
        });
    }

    /**
     * Each id listed by the task loses its whole box, which is emptied first and then removed from
     * the map; ids with no box are skipped.
     */
    public static void bore(MortuaryIsFillTask anEvent) {
        for (Integer eid : anEvent.getCorpses()) {
            PropertyClientBox item = boxMap.get(eid);
            if (item != null) {
                item.clear();
                boxMap.remove(eid);
            }
        }

        log.warning("Bore complete. Property map size: " + boxMap.size());
    }
}
