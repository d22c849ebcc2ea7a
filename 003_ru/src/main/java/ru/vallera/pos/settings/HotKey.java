/*
 * Immutable pair of a key event type and a key code. Equality and hash use both fields, so a
 * HotKey can serve as a map key or set element, and it has a Russian caption for display.
 */
package ru.vallera.pos.settings;

import java.util.Objects;

import ru.vallera.pos.key.KeyEventType;

public class HotKey {

    private final KeyEventType keyEventType;

    private final int keyCode;

    public HotKey(KeyEventType keyEventType, int keyCode) {
        this.keyEventType = keyEventType;
        this.keyCode = keyCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HotKey hotKey = (HotKey) o;
        return keyCode == hotKey.keyCode &&
                keyEventType == hotKey.keyEventType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyEventType, keyCode);
    }

    public KeyEventType getKeyEventType() {
        return keyEventType;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getDescription() {
        // Character events show the code as the typed character. For other events, codes 112 to
        // 123 map to F1 to F12 (115 gives 'F4'), 13 maps to ENTER, and anything else is shown as
        // its number.
        if (keyEventType == KeyEventType.KEY_CHAR) {
            return String.format("Клавиша '%s'", (char) keyCode);
        }
        String s = "";
        if (keyCode >= 112 && keyCode <= 123) {
            return String.format("Клавиша 'F%d'", keyCode - 111);
        } else if (keyCode == 13) {
            return String.format("Клавиша '%s'", "ENTER");
        }
        return String.format("Клавиша с кодом %d", keyCode);
    }
}
