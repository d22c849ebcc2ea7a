/*
 * Shows a list of settings items and tracks which one the user picked, enabling a confirm button
 * only while a pick exists. The constructor seeds the pick from the first switched-on toggle item
 * and builds the close and confirm actions. generateTask later attaches listeners to radio items
 * that update the pick, so tracking of clicks starts only once the task is generated. Confirming
 * hands the pick to the consumer given through setConfirmConsumer.
 */
package ru.vallera.viki.gwt.entities.dialog.selectbox;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowSelectBoxTask;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogShadow;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;

public class SelectBoxEntity<T extends BaseSettingsItem> extends Entity<ShowSelectBoxTask, SimpleDialogShadow, SelectBoxInfo> {

    /**
     * Mirrors whether selected is non-null; the enabled state of the built-in confirm action is
     * bound to it.
     */
    private final VikiBooleanProperty selectedExists = VikiBooleanProperty.of(false);
    private DialogServerAction closeAction;
    private DialogServerAction confirmAction;
    private Consumer<T> confirmConsumer;
    private T selected;
    private final List<T> items;

    public SelectBoxEntity(List<T> items, SelectBoxInfo info) {
        // The (String) cast picks the confirmText overload over the Runnable one, which a bare
        // null would make ambiguous.
        this(items, info, (String) null);
    }

    public SelectBoxEntity(List<T> items, SelectBoxInfo info, String confirmText) {
        this(items, info, confirmText, null);
    }

    public SelectBoxEntity(List<T> items, String caption, String confirmText) {
        this(items, new SelectBoxInfo(caption), confirmText);
    }

    public SelectBoxEntity(List<T> items, SelectBoxInfo info, Runnable onClose) {
        this(items, info, (String) null, onClose);
    }

    public SelectBoxEntity(List<T> items, SelectBoxInfo info, String confirmText, Runnable onClose) {
        super(info);
        this.items = items;
        // Only ToggleSettingsItem instances whose onChangeProperty holds true qualify; if none
        // does, selected stays null and confirm starts disabled.
        selected = this.items.stream()
                .filter(item -> item instanceof ToggleSettingsItem && ((ToggleSettingsItem) item).onChangeProperty().get())
                .findFirst()
                .orElse(null);
        selectedExists.set(selected != null);

        if (onClose != null) {
            closeAction = new DialogServerAction(new DialogActionInfo(), onClose);
        }

        // A null or empty confirmText leaves confirmAction null, so no confirm action is built or
        // bound.
        if (StringUtils.isEmpty(confirmText)) {
            return;
        }
        confirmAction = new DialogServerAction(new DialogActionInfo(confirmText),
                () -> {
                    // When there is a pick, confirmConsumer must already be set; without a pick,
                    // confirming falls back to onClose if one was given.
                    if (selected != null) {
                        confirmConsumer.accept(selected);
                    } else if (onClose != null) {
                        onClose.run();
                    }
                });
        confirmAction.enabledProperty().bind(selectedExists);
    }

    @Override
    protected ShowSelectBoxTask generateTask(SimpleDialogShadow shadow) {
        ShowSelectBoxTask event = new ShowSelectBoxTask();
        event.setCloseAction(shadow.registerAction(closeAction));
        event.setConfirmAction(shadow.registerAction(confirmAction));
        event.setActions(items.stream().map(item -> {
            if (item instanceof RadioSettingsItem) {
                ((RadioSettingsItem) item).onChangeProperty().setServerListener(select -> {
                    if (select) {
                        selected = item;
                    }
                    selectedExists.set(selected != null);
                });
            }
            return item.createClientAction(shadow);
        }).collect(Collectors.toList()));
        return event;
    }

    @Override
    protected SimpleDialogShadow generateShadow(int entityId) {
        return new SimpleDialogShadow(entityId);
    }

    public SelectBoxEntity<T> setCloseAction(DialogServerAction closeAction) {
        this.closeAction = closeAction;
        return this;
    }

    public SelectBoxEntity<T> setConfirmConsumer(Consumer<T> confirmConsumer) {
        this.confirmConsumer = confirmConsumer;
        return this;
    }

    /**
     * This class does not bind a replacement action to selectedExists.
     */
    public SelectBoxEntity<T> setConfirmAction(DialogServerAction confirmAction) {
        this.confirmAction = confirmAction;
        return this;
    }

    @Override
    public String toString() {
        return super.toString()
                + " [child: SelectBox{"
                + "closeAction=" + closeAction
                + ", confirmAction=" + confirmAction
                + ", selected=" + selected
                + ", selectedExists=" + selectedExists
                + ", items=" + items
                + '}'
                + ']';
    }

}
