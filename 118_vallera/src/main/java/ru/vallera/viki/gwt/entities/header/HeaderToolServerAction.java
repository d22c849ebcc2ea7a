/*
 * A header tool action that pairs a HeaderToolInfo with a caption property and an editing flag.
 * createClientAction registers both properties with a shadow to build the client-side
 * HeaderToolAction. The caption is seeded from the info's caption, and editing starts as false.
 * toString prints the caption followed by the info.
 */
package ru.vallera.viki.gwt.entities.header;

import ru.vallera.viki.gwt.core.client.dto.header.HeaderToolInfo;
import ru.vallera.viki.gwt.core.client.header.HeaderToolAction;
import ru.vallera.viki.gwt.entities.AbstractServerAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

public class HeaderToolServerAction extends AbstractServerAction<HeaderToolInfo, HeaderToolAction> {

    private final VikiStringProperty caption;
    private VikiProperty<Boolean> editing = VikiBooleanProperty.of(false);

    /**
     * Delegates to the two-argument constructor, which disables the action. The enabled flag is
     * applied only afterwards, so the argument decides the final state.
     */
    public HeaderToolServerAction(HeaderToolInfo info, boolean enabled, Runnable onAction) {
        this(info, onAction);
        setEnabledInner(enabled);
    }

    /**
     * Calls the base constructor with false and then disables the action explicitly, so actions
     * built here start disabled until something enables them.
     */
    public HeaderToolServerAction(HeaderToolInfo info, Runnable onAction) {
        super(info, onAction, false);
        this.caption = VikiStringProperty.of(info.getCaption());
        setEnabledInner(false);
    }

    public VikiProperty<String> getCaption() {
        return caption;
    }

    public VikiProperty<Boolean> getEditing() {
        return editing;
    }

    @Override
    public HeaderToolAction createClientAction(Shadow shadow) {
        return new HeaderToolAction()
                .setCaption(shadow.registerClientProperty(getCaption()))
                .setEditing(shadow.registerClientProperty(getEditing()));
    }

    @Override
    public String toString() {
        return "HeaderAction{" +
                "caption=" + caption +
                "info=" + getInfo() +
                '}';
    }
}
