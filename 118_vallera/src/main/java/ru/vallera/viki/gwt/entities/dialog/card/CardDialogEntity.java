/*
 * Dialog entity built from card items plus left, right and close actions. generateTask registers
 * those actions with the shadow, along with the lost-focus action, the keyboard-shown property and
 * a client instance of every item. FocusedContainer tracks the focusable items. Its focus callback
 * sets keyboardShown, the client's lost-focus action is routed to it, and raw keys reach it before
 * the dialog's own Escape handling.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.tasks.CardDialogTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public class CardDialogEntity extends Entity<CardDialogTask, BaseShadow, CardDialogInfo> {
    private final List<CardItem<?>> items = new ArrayList<>();
    /**
     * Each of these can be left null. addItems reads rightAction, so it must be set first.
     */
    private DialogServerAction leftAction, rightAction, closeAction;
    private final FocusedContainer focusedContainer = new FocusedContainer();
    private final DialogServerAction lostFocusAction = new DialogServerAction(focusedContainer::onLostFocus);
    private final VikiBooleanProperty keyboardShown = VikiBooleanProperty.of(false);

    public CardDialogEntity(CardDialogInfo info) {
        super(info);
        // Whatever value the container passes on focus changes becomes keyboardShown, which the
        // client observes.
        focusedContainer.onItemFocused(keyboardShown::set);
    }

    public CardDialogEntity setLeftAction(DialogServerAction leftAction) {
        this.leftAction = leftAction;
        return this;
    }

    public CardDialogEntity setRightAction(DialogServerAction rightAction) {
        this.rightAction = rightAction;
        return this;
    }

    public CardDialogEntity setCloseAction(DialogServerAction closeAction) {
        this.closeAction = closeAction;
        return this;
    }

    /**
     * Clears the focus list and replaces the items but does not register them as focusable. Only
     * addItems does that.
     */
    public CardDialogEntity setItems(List<? extends CardItem<?>> items) {
        this.items.clear();
        focusedContainer.clearFocusedList();
        this.items.addAll(items);
        return this;
    }

    public CardDialogEntity setItems(CardItem<?>... items) {
        return setItems(Arrays.asList(items));
    }

    public CardDialogEntity addItems(CardItem<?>... items) {
        Collections.addAll(this.items, items);
        // The whole item list is registered each time, not only the new items. rightAction's
        // handler is read at this moment, so a later setRightAction does not change the
        // finish-input action.
        focusedContainer.registerFocusedItems(this.items);
        focusedContainer.setOnFinishInput(rightAction.getOnAction());
        return this;
    }

    @Override
    protected CardDialogTask generateTask(BaseShadow shadow) {
        CardDialogTask task = new CardDialogTask();
        task.setLeftAction(shadow.registerAction(leftAction));
        task.setRightAction(shadow.registerAction(rightAction));
        task.setCloseAction(shadow.registerAction(closeAction));
        task.setLostFocusAction(shadow.registerAction(lostFocusAction));
        task.setKeyboardShown(shadow.registerClientProperty(keyboardShown));
        // Each call creates fresh client instances for every item through the given shadow.
        task.setItems(this.items.stream()
            .map(i -> i.createClientInstance(shadow))
            .collect(Collectors.toList()));
        registerDefaultAction(leftAction, rightAction);
        return task;
    }

    public void focusFirst() {
        focusedContainer.focusFirst();
    }

    public void focus(CardInput cardItem) {
        focusedContainer.focus(cardItem);
    }

    public void blur() {
        focusedContainer.blurCurrentItem();
    }

    @Override
    protected BaseShadow generateShadow(int entityId) {
        return new BaseShadow(getId());
    }

    public List<CardItem<?>> getItems() {
        return items;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CardDialogEntity{");
        sb.append("items=").append(items);
        sb.append(", leftAction=").append(leftAction);
        sb.append(", rightAction=").append(rightAction);
        sb.append(", closeAction=").append(closeAction);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean applyRawKey(Key key) {
        // The focused container gets the key first. True means the key was consumed.
        if (!focusedContainer.applyRawKey(key)) {
            if (key.isEscape()) {
                if (closeAction != null) {
                    closeAction.execute();
                    return true;
                } else {
                    // Picks the first of left and right that is present, visible, enabled and not
                    // skinned BUTTON_BLUE. For example, if left is hidden and right is visible
                    // with another skin, Escape runs right.
                    DialogServerAction action = Stream.of(leftAction, rightAction).filter(a -> a != null && a.isVisible() && a.isEnabled()
                        && ((DialogActionInfo) a.getInfo()).getSkin() != UISkins.BUTTON_BLUE)
                        .findFirst().orElse(null);
                    if (action != null) {
                        action.execute();
                        return true;
                    }
                }
            }
            // Keys not consumed by the container, other than a handled Escape, are reported as
            // unhandled.
            return false;
        }
        return true;
    }
}
