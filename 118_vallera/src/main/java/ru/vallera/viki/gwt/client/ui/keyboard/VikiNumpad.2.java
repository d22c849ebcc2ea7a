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
 * Digit grid 7 8 9, 4 5 6, 1 2 3, then the delimiter and 0, plus a backspace key. Presses go to
 * the listener together with the entity id.
 */
public class VikiNumpad extends Div {
    /**
     * Entity id used when the caller gives none.
     */
    private static final int EID_STUB = -1000;

    private VikiNumpadListener listener;
    private int entityId;
    private MaterialButton delimiterButton;
    /**
     * The ',' slot sends this symbol rather than its own label, so setDelimiter can change both.
     */
    private char delimiterSymbol = ',';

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

    private void construct() {
        String keys = "789456123,0";
        for (char c : keys.toCharArray()) {
            VikiPanel buttonWrapper = new VikiPanel("key-wrapper");
            MaterialButton child = new MaterialButton(ButtonType.FLAT);
            child.setText(String.valueOf(c));
            child.addStyleName("key");
            child.addStyleName("center");
            // The ',' slot becomes the delimiter key, and its wrapper is styled char_dot whatever
            // symbol it later shows.
            if (c == ',') {
                delimiterButton = child;
                buttonWrapper.addStyleName("char_dot");
            } else {
                buttonWrapper.addStyleName("char_" + c);
            }
            buttonWrapper.addMouseDownHandler(event -> {
                boolean isDelimiter = (c == ',');
                char keySymbol = (isDelimiter ? delimiterSymbol : c);
                // Delimiter presses are dropped while the button is disabled or hidden; digits
                // always pass.
                if (!isDelimiter || (delimiterButton.isEnabled()) && !"hidden".equals(delimiterButton.getElement().getStyle().getVisibility()))
                    notify(isDelimiter, String.valueOf(keySymbol));
            });
            buttonWrapper.add(child);
            this.add(buttonWrapper);
        }
        VikiPanel buttonWrapper = new VikiPanel("key-wrapper");
        buttonWrapper.addStyleName("backspace");

        MaterialButton child = new MaterialButton();
        child.setText("\udb80\udc6e");
        child.setTextAlign(TextAlign.CENTER);
        child.setIconPosition(IconPosition.NONE);
        child.setType(ButtonType.FLAT);
        child.setCircle(true);
        child.addStyleName("key");

        buttonWrapper.addMouseDownHandler(event -> {
            if (listener != null) {
                listener.onBackspaceEvent(entityId);
                event.stopPropagation();
            }
        });
        buttonWrapper.add(child);
        this.add(buttonWrapper);
    }

    /**
     * With no listener set, key presses are ignored.
     */
    private void notify(boolean isDelimiter, String keySymbol) {
        if (listener != null) {
            if (isDelimiter)
                listener.onDelimiterEvent(entityId, keySymbol);
            else
                listener.onKeyEvent(entityId, keySymbol.charAt(0));
        }
    }

    public void setDelimiterEnabled(boolean delimiterEnabled) {
        delimiterButton.setEnabled(delimiterEnabled);
    }

    public void setDelimiterVisible(boolean delimiterVisible) {
        delimiterButton.setVisibility(delimiterVisible ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
    }

    public void setDelimiter(Character symbol) {
        if (symbol != null) {
            delimiterSymbol = symbol;
            delimiterButton.setText(String.valueOf(symbol));
        }
        // A null symbol hides the key but keeps the last symbol for when it is shown again.
        setDelimiterVisible(symbol != null);
    }

    public void setListener(VikiNumpadListener listener) {
        this.listener = listener;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
