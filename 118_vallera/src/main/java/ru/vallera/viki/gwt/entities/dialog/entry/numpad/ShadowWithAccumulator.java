/*
 * Dialog shadow that forwards every KeyboardListener call to one accumulator listener given at
 * construction, and sorts raw keys into those calls. applyRawKey classifies a key by its character
 * and routes digits, delimiters, backspace and escape to the matching method, each of which passes
 * straight through to the accumulator.
 */
package ru.vallera.viki.gwt.entities.dialog.entry.numpad;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.entities.KeyboardListener;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogShadow;

public class ShadowWithAccumulator extends SimpleDialogShadow implements KeyboardListener
{
    private final KeyboardListener accumulator;

    public ShadowWithAccumulator(KeyboardListener accumulator, int entityID)
    {
        super(entityID);
        this.accumulator = accumulator;
    }

    public KeyboardListener getAccumulator()
    {
        return accumulator;
    }

    @Override
    public void copy()
    {
        accumulator.copy();
    }

    @Override
    public void paste()
    {
        accumulator.paste();
    }

    @Override
    public void applyKey(char keyCode)
    {
        accumulator.applyKey(keyCode);
    }

    @Override
    public void applyString(String key)
    {
        accumulator.applyString(key);
    }

    @Override
    public void applyDelimiter(String delimiter)
    {
        accumulator.applyDelimiter(delimiter);
    }

    @Override
    public void applyBackspace()
    {
        accumulator.applyBackspace();
    }

    @Override
    public void applyAction()
    {
        accumulator.applyAction();
    }

    @Override
    public void addAction()
    {
        accumulator.addAction();
    }

    /**
     * Checks run in order: a digit 0-9 goes to applyKey, '.', ',' or '/' goes to applyDelimiter as
     * a string, then backspace, then escape, which calls the inherited applyClear; any other key
     * is dropped. For example, ',' reaches the accumulator as applyDelimiter(",").
     */
    public void applyRawKey(Key key)
    {
        if (isNumeric(key))
        {
            applyKey(key.getCharacter());
        }
        else if (isDelimiter(key))
        {
            applyDelimiter(key.asString());
        }
        else if (key.isBackspace())
        {
            applyBackspace();
        }
        else if (key.isEscape())
        {
            applyClear();
        }
    }

    private boolean isDelimiter(Key key)
    {
        char c = key.getCharacter();
        return c == '.' || c == ',' || c == '/';
    }

    private boolean isNumeric(Key key)
    {
        char c = key.getCharacter();
        return c >= '0' && c <= '9';
    }

    @Override
    public String toString()
    {
        // A null accumulator prints as Accumulator{null} instead of failing.
        return "Accumulator{" + (accumulator != null ? accumulator.toDefaultString() : "null") + '}';
    }
}
