/*
 * Base for entry dialogs whose shadow forwards typed input to an external KeyboardListener. The
 * listener given at construction is stored and handed to each ShadowWithAccumulator that
 * generateShadow creates, so the dialog and its shadow feed the same listener. Raw keys, copy and
 * paste go to the base dialog first, and the shadow gets them only when the base does not handle
 * them.
 */
package ru.vallera.viki.gwt.entities.dialog.entry;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.tasks.AbstractEntryTask;
import ru.vallera.viki.gwt.entities.BaseDialogEntity;
import ru.vallera.viki.gwt.entities.KeyboardListener;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.ShadowWithAccumulator;

public abstract class AbstractEntryDialogEntity<T extends AbstractEntryTask<I>, I extends TextInfo> extends BaseDialogEntity<T, ShadowWithAccumulator, I>
{
    private final KeyboardListener keyboardListener;

    public AbstractEntryDialogEntity(I info, KeyboardListener keyboardListener)
    {
        super(info);
        this.keyboardListener = keyboardListener;
    }

    public KeyboardListener getKeyboardListener()
    {
        return keyboardListener;
    }

    @Override
    protected ShadowWithAccumulator generateShadow(int entityID)
    {
        return new ShadowWithAccumulator(keyboardListener, entityID);
    }

    @Override
    public boolean applyRawKey(Key key)
    {
        boolean ret = super.applyRawKey(key);
        // Escape is kept away from the shadow, so it stays unhandled when the base ignores it; any
        // other key the base declines is routed by the shadow and counted as handled.
        if (!ret && !key.isEscape())
        {
            getShadow().applyRawKey(key);
            return true;
        }
        return false;
    }

    @Override
    public boolean copy()
    {
        boolean ret = super.copy();
        if (!ret)
        {
            getShadow().copy();
        }
        return false;
    }

    @Override
    public boolean paste()
    {
        boolean ret = super.paste();
        if (!ret)
        {
            getShadow().paste();
        }
        return false;
    }
}
