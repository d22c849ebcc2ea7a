/*
 * Builds a numeric on-screen keyboard from one div holding a hide button, a numpad and a main
 * action button. Numpad key, backspace and delimiter events, and presses on both buttons, go to
 * the current listener. Settings come from a show-keyboard task. update reuses the same widget for
 * a later task: it swaps the listener and reapplies hide visibility, the delimiter, the main
 * button's enabled state and its icon.
 */
package ru.vallera.viki.gwt.client.ui.keyboard;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseDownHandler;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialButton;

import ru.vallera.viki.gwt.client.utils.KeyboardConstructor;
import ru.vallera.viki.gwt.core.client.dialogs.base.VikiNumpadListener;
import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardClientListener;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

public class VikiKeyboardNumpad extends MaterialWidget {
    private VikiClientProperty<Boolean> enabledMainButton;
    private KeyboardClientListener listener;
    private KeyboardInfo info;

    /**
     * The listener field is read only when the handler fires, so a listener set later by update is
     * used without re-adding the handler.
     */
    private MouseDownHandler mainActionHandler = e -> listener.applyAction();

    private MouseDownHandler hideHandler = e -> listener.applyHide();

    private MaterialButton hideButton;

    private MaterialButton mainActionButton;

    private VikiNumpad numpad;

    public VikiKeyboardNumpad(ShowKeyboardTask eventTask, KeyboardClientListener listener) {
        super(Document.get().createDivElement(), "viki-keyboard numpad");
        this.listener = listener;
        enabledMainButton = eventTask.getEnabledMainButton();
        info = eventTask.getInfo();
        // construct reads info and enabledMainButton, so both must be assigned before this call.
        construct();
    }

    private void construct() {
        // The entity ids the numpad passes are dropped, and only the key, backspace or delimiter
        // reaches the listener.
        numpad = new VikiNumpad(new VikiNumpadListener() {
            @Override
            public void onKeyEvent(int entityId, char key) {
                listener.applyKey(key);
            }

            @Override
            public void onBackspaceEvent(int entityId) {
                listener.applyBackspace();
            }

            @Override
            public void onDelimiterEvent(int entityId, String delimeter) {
                listener.applyDelimiter(delimeter);
            }
        });
        numpad.setDelimiterEnabled(info.hasDelimiter());
        numpad.setDelimiter(info.getDelimiter());
        hideButton = KeyboardConstructor.createHideButton(hideHandler);
        // Hiding rather than removing keeps the button in the layout, so update can show it again.
        hideButton.setVisibility(info.isHidable() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        add(hideButton);
        add(numpad);
        // main actions
        mainActionButton = KeyboardConstructor.createMainActionButton(mainActionHandler, info.getMainIconSkin());
        // Ties the main button's enabled state to the task's property.
        PropertyRegistrator.registerEnabledProperty(mainActionButton, enabledMainButton);
        add(mainActionButton);
    }

    public void update(KeyboardClientListener listener, ShowKeyboardTask eventTask) {
        this.listener = listener;
        enabledMainButton = eventTask.getEnabledMainButton();
        info = eventTask.getInfo();
        hideButton.setVisibility(info.isHidable() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        PropertyRegistrator.dispose(enabledMainButton);
        // When the new task gives no enabled property, the main button is just enabled.
        if (enabledMainButton != null) {
            PropertyRegistrator.registerEnabledProperty(mainActionButton, enabledMainButton);
        } else mainActionButton.setEnabled(true);
        numpad.setDelimiterEnabled(info.hasDelimiter());
        numpad.setDelimiter(info.getDelimiter());
        // The icon skin is reapplied because each task may carry a different one.
        KeyboardConstructor.updateMainActionButton(mainActionButton, info.getMainIconSkin());
    }
}
