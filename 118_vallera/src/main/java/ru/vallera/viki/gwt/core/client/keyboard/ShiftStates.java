/*
 * Shift modes of the on-screen keyboard, each carrying the CSS class it applies. next cycles NONE,
 * SHIFT, CAPS and then back to NONE.
 */
package ru.vallera.viki.gwt.core.client.keyboard;

public enum ShiftStates {
    NONE(null),
    SHIFT("shift-activated"),
    CAPS("caps-activated");

    private String styleName;

    private ShiftStates(String styleName) {
        this.styleName = styleName;
    }

    public static ShiftStates next(ShiftStates shiftState) {
        // A null state restarts the cycle at NONE.
        if (shiftState == null) {
            return NONE;
        }

        int nextOrdinal = shiftState.ordinal() + 1;

        return nextOrdinal >= values().length ? NONE : values()[nextOrdinal];
    }

    public String getStyleName() {
        return styleName;
    }
}
