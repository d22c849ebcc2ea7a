/*
 * Dialog that captures the next function key or Enter and hands it to a consumer as a HotKey built
 * from the key's event type and character.
 */
package ru.vallera.viki.gwt.entities.dialog.hotkeys;

import java.util.Optional;
import java.util.function.Consumer;

import ru.vallera.pos.key.Key;
import ru.vallera.pos.key.KeyEventType;
import ru.vallera.pos.settings.HotKey;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;

public class AssignHotKeyDialogEntity extends SimpleDialogEntity
{
    private Consumer<HotKey> assignConsumer;

    public AssignHotKeyDialogEntity(SimpleDialogInfo info)
    {
        super(info);
    }

    public void setAssignConsumer(Consumer<HotKey> assignConsumer)
    {
        this.assignConsumer = assignConsumer;
    }

    @Override
    public boolean applyRawKey(Key key)
    {
        // Character events are ignored, so only other event types can be assigned.
        if (key.getKeyEventType() == KeyEventType.KEY_CHAR)
        {
            return false;
        }
        // key codes 0x70..0x7B are F1..F12
        if ((key.getCharacter() >= 'p' && key.getCharacter() <= '{') || key.isEnter())
        {
            // The range check includes both ends; with no consumer set, the key is still reported
            // as handled.
            Optional.ofNullable(assignConsumer).ifPresent(c -> c.accept(new HotKey(key.getKeyEventType(), key.getCharacter())));
            return true;
        }
        else
        {
            return false;
        }
    }
}
