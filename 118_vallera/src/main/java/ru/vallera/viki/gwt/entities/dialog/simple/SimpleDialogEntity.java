/*
 * Models a dialog with left, right and close buttons plus caption, description and information
 * texts and a checkbox flag. All of these are held as properties that the shadow registers for the
 * client when generateTask builds a ShowSimpleDialogTask. Setters chain for configuration before
 * display, and getters expose the live properties so callers can change the texts. An Escape key
 * that the base entity leaves unhandled runs the close action or, if there is none, a fallback
 * button.
 */
package ru.vallera.viki.gwt.entities.dialog.simple;

import java.util.Optional;
import java.util.stream.Stream;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

public class SimpleDialogEntity extends Entity<ShowSimpleDialogTask, SimpleDialogShadow, SimpleDialogInfo> {

    private DialogServerAction leftAction;
    private DialogServerAction rightAction;
    private DialogServerAction closeAction;
    /**
     * Text properties start as empty strings and the checkbox as false until callers set them
     * through the getters.
     */
    private final VikiProperty<String> caption = VikiStringProperty.of("");
    private final VikiProperty<String> description = VikiStringProperty.of("");
    private final VikiProperty<String> information = VikiStringProperty.of("");
    private final VikiBooleanProperty checkBox = VikiBooleanProperty.of(false);

    public SimpleDialogEntity(SimpleDialogInfo info) {
        super(info);
    }

    @Override
    protected ShowSimpleDialogTask generateTask(SimpleDialogShadow shadow) {
        ShowSimpleDialogTask event = new ShowSimpleDialogTask();
        event.setLeftAction(shadow.registerAction(leftAction));
        event.setRightAction(shadow.registerAction(rightAction));
        event.setCloseAction(shadow.registerAction(closeAction));
        event.setDescription(shadow.registerClientProperty(description));
        event.setInformation(shadow.registerClientProperty(information));
        event.setCaption(shadow.registerClientProperty(caption));
        event.setCheckBox(shadow.registerClientProperty(checkBox));

        // Both side actions, either of which may be null, are passed to registerDefaultAction
        // after all the registrations above.
        registerDefaultAction(leftAction, rightAction);

        return event;
    }

    @Override
    public boolean applyRawKey(Key key) {
        if (!super.applyRawKey(key)) {
            if (key.isEscape()) {
                if (closeAction != null) {
                    closeAction.execute();
                    return true;
                } else {
                    // Without a close action, Escape picks the first of left then right that is
                    // set, visible, enabled and not skinned BUTTON_BLUE; with a blue left and an
                    // enabled plain right, the right one runs.
                    DialogServerAction action = Stream.of(leftAction, rightAction)
                            .filter(a -> a != null && a.isVisible() && a.isEnabled())
                            .filter(a -> a.getInfo().getSkin() != UISkins.BUTTON_BLUE)
                            .findFirst().orElse(null);
                    // When neither button qualifies, for example when both are blue, the key falls
                    // through and false is returned.
                    if (action != null) {
                        action.execute();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected SimpleDialogShadow generateShadow(int entityId) {
        return new SimpleDialogShadow(entityId);
    }

    public SimpleDialogEntity setStyle(DialogStyle style) {
        // The style is written into the shared info object rather than kept in a field here.
        getInfo().setStyle(style);
        return this;
    }

    public SimpleDialogEntity setLeftAction(DialogServerAction leftAction) {
        this.leftAction = leftAction;
        return this;
    }

    public SimpleDialogEntity setRightAction(DialogServerAction rightAction) {
        this.rightAction = rightAction;
        return this;
    }

    public SimpleDialogEntity setCloseAction(DialogServerAction closeAction) {
        this.closeAction = closeAction;
        return this;
    }

    /**
     * Side actions are optional, so these getters return empty when none was set.
     */
    public Optional<DialogServerAction> getLeftAction() {
        return Optional.ofNullable(leftAction);
    }

    public Optional<DialogServerAction> getRightAction() {
        return Optional.ofNullable(rightAction);
    }

    public VikiProperty<String> getDescription() {
        return description;
    }

    public VikiProperty<String> getInformation() {
        return information;
    }

    public VikiProperty<String> getCaption() {
        return caption;
    }

    public VikiProperty<Boolean> getCheckBox() {
        return checkBox;
    }

    @Override
    public String toString() {
        // Caption and checkbox are left out of this text.
        return super.toString()
                + " [child = " + "SimpleDialogEntity{"
                + "left=" + leftAction
                + ", right=" + rightAction
                + ", close=" + closeAction
                + ", description=" + description
                + ", information=" + information
                + '}';
    }
}
