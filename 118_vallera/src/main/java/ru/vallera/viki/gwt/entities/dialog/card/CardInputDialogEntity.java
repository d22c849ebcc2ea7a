/*
 * A dialog entity that holds card items, three optional dialog actions and the keyboard focus
 * state for its inputs. Items are registered with a FocusedContainer. That container passes focus
 * changes into keyboardShown and is given the right action's handler as its finish-input callback.
 * generateTask builds the client task by registering each action, the lost-focus action, the
 * keyboard flag and every item's client instance on the shadow. Raw keys go to the focus container
 * first. An Escape key it does not consume runs the close action asynchronously.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.CardInputDialogTask;
import ru.vallera.viki.gwt.entities.AbstractServerAction;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public class CardInputDialogEntity extends Entity<CardInputDialogTask, BaseShadow, CardInputDialogInfo> {
    private final List<CardItem<?>> items = new ArrayList<>();
    private DialogServerAction leftAction;
    private DialogServerAction rightAction;
    private DialogServerAction closeAction;
    private final FocusedContainer focusedContainer = new FocusedContainer();
    /**
     * A lost-focus event from the client calls the container's onLostFocus.
     */
    private final DialogServerAction lostFocusAction = new DialogServerAction(focusedContainer::onLostFocus);
    private final VikiBooleanProperty keyboardShown = VikiBooleanProperty.of(false);

    public CardInputDialogEntity(CardInputDialogInfo info) {
        super(info);
        // The container's boolean focus reports are written straight into keyboardShown, which
        // generateTask exposes to the client.
        focusedContainer.onItemFocused(keyboardShown::set);
    }

    public CardInputDialogEntity setLeftAction(DialogServerAction leftAction) {
        this.leftAction = leftAction;
        return this;
    }

    public CardInputDialogEntity setRightAction(DialogServerAction rightAction) {
        this.rightAction = rightAction;
        return this;
    }

    public CardInputDialogEntity setCloseAction(DialogServerAction closeAction) {
        this.closeAction = closeAction;
        return this;
    }

    public CardInputDialogEntity setItems(List<? extends CardItem<?>> items) {
        // Both the item list and the container's registrations are cleared before items are added
        // again, so the old inputs do not remain in the focus set.
        this.items.clear();
        focusedContainer.clearFocusedList();
        addItems(items);
        return this;
    }

    public CardInputDialogEntity setItems(CardItem<?>... items) {
        return setItems(Arrays.asList(items));
    }

    public CardInputDialogEntity addItems(List<? extends CardItem<?>> items) {
        this.items.addAll(items);
        // The whole current list is passed, not only the new items.
        focusedContainer.registerFocusedItems(this.items);
        // The finish callback is read from the right action at this moment. Calling setRightAction
        // after addItems does not change it, so set the right action before adding items.
        focusedContainer.setOnFinishInput(Optional.ofNullable(rightAction)
            .map(AbstractServerAction::getOnAction)
            .orElse(null));
        return this;
    }

    public CardInputDialogEntity addItems(CardItem<?>... items) {
        return addItems(Arrays.asList(items));
    }

    @Override
    protected CardInputDialogTask generateTask(BaseShadow shadow) {
        CardInputDialogTask task = new CardInputDialogTask();
        task.setLeftAction(shadow.registerAction(leftAction));
        task.setRightAction(shadow.registerAction(rightAction));
        task.setCloseAction(shadow.registerAction(closeAction));
        task.setLostFocusAction(shadow.registerAction(lostFocusAction));
        task.setKeyboardShown(shadow.registerClientProperty(keyboardShown));
        task.setItems(items.stream().map(i -> i.createClientInstance(shadow)).collect(Collectors.toList()));
        registerDefaultAction(leftAction, rightAction);
        return task;
    }

    public void focusFirst() {
        focusedContainer.focusFirst();
    }

    public void focusItem(CardInputBase<?, ?> cardInputItem) {
        focusedContainer.focus(cardInputItem);
    }

    public void blurCurrentItem() {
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
    public boolean applyRawKey(Key key) {
        // The focus container gets the first chance at every key. If it consumes the key, nothing
        // else happens.
        if(focusedContainer.applyRawKey(key)) {
            return true;
        }
        // Any other key that is not handled is reported back as unhandled.
        if (!key.isEscape()) {
            return false;
        }
        // Escape is consumed even when there is no usable close action. The close handler runs
        // through CoreExecutor under the tag "EscKey" instead of on the calling thread.
        if (closeAction != null && closeAction.isEnabled() && closeAction.getOnAction() != null) {
            CoreExecutor.runAsync(closeAction.getOnAction(), "EscKey");
        }
        return true;
    }

    @Override
    public String toString() {
        return "CardInput{" +
                "items=" + items +
                ", leftAction=" + leftAction +
                ", rightAction=" + rightAction +
                ", closeAction=" + closeAction +
                '}';
    }
}
