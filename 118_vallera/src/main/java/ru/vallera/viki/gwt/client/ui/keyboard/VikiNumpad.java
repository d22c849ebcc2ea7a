/*
 * Builds a numeric keypad of digit keys, one delimiter key and a backspace key, reporting presses
 * to a VikiNumpadListener along with an entity id. Each button sits inside a wrapper panel, and
 * the mouse-down handler is on the wrapper, not the button. The delimiter's symbol, enablement and
 * visibility can be changed later through setters, and its handler checks them at press time.
 */
package ru.vallera.viki.gwt.client.ui.keyboard;

import com.google.gwt.dom.client.Style;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.constants.IconPosition;
import gwt.material.design.client.constants.TextAlign;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.core.client.dialogs.base.VikiNumpadListener;

/**
 * Класс, отвечающий за числовую клавиатуру
 */
public class VikiNumpad extends Div {

    /**
     * Entity id used when a listener is given without one.
     */
    private static final int EID_STUB = -1000;

    private VikiNumpadListener listener;
    private int entityId;

    /**
     * The button made at the ',' position; what is sent on press is delimiterSymbol, not this
     * button's text.
     */
    private MaterialButton delimiterButton;
    private char delimiterSymbol = ',';

    /**
     * No listener here, so presses are ignored until setListener is called, and entityId stays 0
     * until setEntityId.
     */
    public VikiNumpad() {
        super("viki-numpad");
        construct();
    }

    public VikiNumpad(VikiNumpadListener listener) {
        this(listener, EID_STUB);
    }

    public VikiNumpad(VikiNumpadListener listener, int entityId) {
        super("viki-numpad");
        this.listener = listener;
        this.entityId = entityId;
        construct();
    }


    /**
     * Функция построения клавиатуры
     */
    private void construct() {
        // Eleven keys in grid order; the ',' marks where the delimiter key goes.
        String keys = "789456123,0";
        for (char c : keys.toCharArray()) {
            VikiPanel buttonWrapper = new VikiPanel("key-wrapper");
            MaterialButton child = new MaterialButton(ButtonType.FLAT);
            child.setText(String.valueOf(c));
            child.addStyleName("key");
            child.addStyleName("center");
            if (c == ',') {
                delimiterButton = child;
                // The wrapper gets "char_dot" rather than a style name built from the comma.
                buttonWrapper.addStyleName("char_dot");
            } else {
                buttonWrapper.addStyleName("char_" + c);
            }

            // Each handler captures its own c from this iteration.
            buttonWrapper.addMouseDownHandler(event -> {
                boolean isDelimiter = c == ',';

                char keySymbol = isDelimiter ? delimiterSymbol : c;
                // Digits always notify; the delimiter only does so when its button is enabled and
                // its inline visibility is not "hidden", as setDelimiterVisible sets it.
                if (!isDelimiter ||
                        (delimiterButton.isEnabled() && !"hidden".equals(delimiterButton.getElement().getStyle().getVisibility())))
                    notify(isDelimiter, String.valueOf(keySymbol));

            });
            buttonWrapper.add(child);
            add(buttonWrapper);
        }
        VikiPanel buttonWrapper = new VikiPanel("key-wrapper");
        buttonWrapper.addStyleName("backspace");
        MaterialButton backspaceButton = new MaterialButton();
        backspaceButton.setText("\uDB80\uDC6E");
        backspaceButton.setTextAlign(TextAlign.CENTER);
        backspaceButton.setIconPosition(IconPosition.NONE);
        backspaceButton.setType(ButtonType.FLAT);
        backspaceButton.setCircle(true);
        backspaceButton.addStyleName("key");
        // Propagation is stopped only when a listener exists to take the backspace.
        buttonWrapper.addMouseDownHandler(event -> {
            if (listener != null) {
                listener.onBackspaceEvent(entityId);
                event.stopPropagation();
            }
        });
        buttonWrapper.add(backspaceButton);
        add(buttonWrapper);
    }


    /**
     * The delimiter goes to onDelimiterEvent as a string, digits go to onKeyEvent as one char, and
     * nothing happens without a listener.
     */
    private void notify(boolean isDelimiter, String keySymbol) {
        if (listener != null) {
            if (isDelimiter) {
                listener.onDelimiterEvent(entityId, keySymbol);
            } else {
                listener.onKeyEvent(entityId, keySymbol.charAt(0));
            }
        }
    }


    public void setDelimiterEnabled(boolean delimiterEnabled) {
        delimiterButton.setEnabled(delimiterEnabled);
    }

    public void setDelimiterVisible(boolean delimiterVisible) {
        delimiterButton.setVisibility(delimiterVisible ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
    }

    /**
     * A non-null symbol replaces both the sent symbol and the label; null only hides the key and
     * keeps the old symbol, so after setDelimiter('.') then setDelimiter(null),
     * setDelimiterVisible(true) shows a key that sends '.'.
     */
    public void setDelimiter(Character symbol) {
        if (symbol != null) {
            delimiterSymbol = symbol;
            delimiterButton.setText(String.valueOf(symbol));
        }
        setDelimiterVisible(symbol != null);
    }

    public void setListener(VikiNumpadListener listener) {
        this.listener = listener;
    }

    /**
     * Handlers read this field at press time, so later events carry the new id.
     */
    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
