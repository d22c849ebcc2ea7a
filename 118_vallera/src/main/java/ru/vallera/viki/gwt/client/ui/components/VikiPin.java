/*
 * Shows a PIN as six icon glyphs: filled ones for typed characters and outline ones for the rest.
 * setText stores the raw input and redraws, and any redraw at six or more characters passes the
 * whole input to the listener.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.ui.MaterialIcon;

import ru.vallera.viki.gwt.client.invocation.VikiPinInputListener;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;

public class VikiPin extends MaterialIcon {
    private static final int PIN_SIZE = 6;

    private final VikiPinInputListener onPinInput;
    private String inputPin = "";
    private String emptyChar = ExtendedIconType.CIRCLE_OUTLINE.getChar();
    private String fillChar = ExtendedIconType.CIRCLE.getChar();

    public VikiPin(VikiPinInputListener onPinInput) {
        this.onPinInput = onPinInput;
        addStyleName("viki-pin");
        // The input is empty here, so the row is drawn all outline and the listener is not called.
        refreshPin();
    }

    @Override
    public void setText(String text) {
        inputPin = text;
        refreshPin();
    }

    private void refreshPin() {
        fillPin(inputPin.length());
        // With "1234", four filled and two outline glyphs show and nothing is reported. With
        // "1234567", six filled glyphs show and all seven characters go to the listener.
        if (inputPin.length() >= PIN_SIZE) onPinInput.onPinInput(inputPin);
    }

    private void fillPin(int fillLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PIN_SIZE; i++) {
            if (i < fillLength) {
                sb.append(fillChar);
            } else sb.append(emptyChar);
        }
        // Goes to the icon's own setText, because the override only stores input.
        super.setText(sb.toString());
    }

    public void clear() {
        inputPin = "";
        refreshPin();
    }

    /**
     * Nothing is redrawn here, so the new glyph appears on the next setText or clear.
     */
    public void setFillChar(String fillChar) {
        this.fillChar = fillChar;
    }

    public void setEmptyChar(String emptyChar) {
        this.emptyChar = emptyChar;
    }
}
