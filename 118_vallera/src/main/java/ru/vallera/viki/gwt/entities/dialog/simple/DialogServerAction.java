/*
 * Wraps a dialog button's runnable and DialogActionInfo as a server action, and for each shadow
 * builds the client DialogAction, registering its hint and optional live caption as client
 * properties. The constructors differ in the entityKiller flag they pass up to
 * AbstractServerAction: those taking a caption property pass false, the others pass true.
 */
package ru.vallera.viki.gwt.entities.dialog.simple;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.entities.AbstractServerAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

public class DialogServerAction extends AbstractServerAction<DialogActionInfo, DialogAction> {

    /**
     * Stays null unless a constructor taking a VikiStringProperty sets it; in that case
     * createClientAction registers it as the caption.
     */
    private VikiStringProperty captionProperty;
    private final VikiStringProperty hintProperty = VikiStringProperty.empty();

    public DialogServerAction(DialogActionInfo info, Runnable onAction, boolean entityKiller) {
        super(info, onAction, entityKiller);
    }

    public DialogServerAction(Runnable onAction) {
        this(new DialogActionInfo(), onAction);
    }

    public DialogServerAction(Runnable onAction, String caption) {
        this(new DialogActionInfo(caption), onAction);
    }

    public DialogServerAction(DialogActionInfo info, Runnable onAction, VikiStringProperty captionProperty) {
        this(info, onAction, false);
        this.captionProperty = captionProperty;
    }

    public DialogServerAction(Runnable onAction, VikiStringProperty captionProperty) {
        // The info's caption is a snapshot of the property's value at construction.
        this(new DialogActionInfo(captionProperty.get()), onAction, false);
        this.captionProperty = captionProperty;
    }

    public DialogServerAction(DialogActionInfo info, Runnable onAction) {
        super(info, onAction, true);
    }

    public DialogServerAction(DialogActionInfo info) {
        // Only info is given here, with no runnable, and the same true flag as the two-argument
        // form.
        super(info, null, true);
    }

    @Override
    public DialogAction createClientAction(Shadow shadow) {
        DialogAction result = new DialogAction();
        if (captionProperty != null) {
            result.setCaption(shadow.registerClientProperty(captionProperty));
        }
        // The hint is registered every time; it stays empty until setHint is called.
        result.setHint(shadow.registerClientProperty(hintProperty));
        return result;
    }

    public DialogServerAction setVisible(boolean b) {
        visibleProperty().set(b);
        return this;
    }

    public DialogServerAction setEnabled(boolean enabled) {
        enabledProperty().set(enabled);
        return this;
    }

    public DialogServerAction setHint(String hint) {
        hintProperty.set(hint);
        return this;
    }

}
