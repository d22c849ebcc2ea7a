/*
 * Tracks a card's focusable input fields and moves the on-screen keyboard between them.
 * registerFocusedItems walks card items recursively, numbering each input by its position in
 * focusedList, making its action focus it and its keyboard's hide blur it. focus shows the field's
 * keyboard and works out the next focusable field, so the keyboard's main button either jumps
 * there (tab skin) or ends input (enter skin) and runs onFinishInput. The focused item sits in a
 * static field shared by all instances, and itemFocusedListener hears every focus change.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.keyboard.Keyboard;
import ru.vallera.viki.gwt.main.KeyboardManager;

/**
 * Контейнер фокусных элементов карточки.
 */
public class FocusedContainer {

    /** Элементы, которые могут получить фокус, кроме кнопок. */
    private final List<CardInputBase<?, ?>> focusedList = new ArrayList<>();
    /**
     * Fetched once when the container is created.
     */
    private final KeyboardManager keyboardManager = UIManager.getUISync().getKeyboardManager();
    /**
     * Static, so focusing a field in one container replaces the focused item of every other
     * container.
     */
    private static CardInputBase<?, ?> currentFocusedItem;
    private Consumer<Boolean> itemFocusedListener;
    private Runnable onFinishInput;
    /**
     * Target of the main keyboard button, computed in focus and read in onSave.
     */
    private CardInputBase<?, ?> next;

    /**
     * Регистрация фокусных элементов.
     *
     * @param cardItems очередной список группы
     */
    public void registerFocusedItems(List<CardItem<?>> cardItems) {
        // Перед обновлением списков сбрасываем состояние элементов
        fireFocused(false);
        // Traversal order, groups included depth first, defines the tab order used by
        // getNextFocusedItem.
        cardItems.forEach(cardItem -> {
            if (cardItem instanceof CardInputBase) {
                // Если это поле ввода, регистрируем его
                CardInputBase<?, ?> cardInputItem = ((CardInputBase<?, ?>) cardItem);
                // Set before add so the index equals the item's position in focusedList.
                cardInputItem.setFocusedIndex(focusedList.size());
                cardInputItem.setOnAction(() -> focus(cardInputItem));
                cardInputItem.getKeyboard().setOnHide(this::blurCurrentItem);
                focusedList.add(cardInputItem);
            } else if (cardItem instanceof CardGroup) {
                // Если это контейнер, рекурсивно регистрируем его поля
                registerFocusedItems(((CardGroup) cardItem).getItems());
            }
        });
    }

    public void setOnFinishInput(Runnable onFinishInput) {
        this.onFinishInput = onFinishInput;
    }

    void onItemFocused(Consumer<Boolean> itemFocusedListener) {
        this.itemFocusedListener = itemFocusedListener;
    }

    void onLostFocus() {
        keyboardManager.hide();
        blurCurrentItem();
    }

    void focusFirst() {
        // Starting from -1 makes the search begin at index 0; if nothing can take focus, null is
        // passed and focus returns at once.
        focus(getNextFocusedItem(-1));
    }

    void clearFocusedList() {
        // registerFocusedItems only appends, so clearing first makes indices start again from 0.
        focusedList.clear();
    }

    public void blurCurrentItem() {
        fireFocused(false);
        keyboardManager.hide();
    }

    public void focus(CardInputBase<?, ?> cardInputItem) {
        // Ignores null, the already focused item, and read-only or hidden fields.
        if (cardInputItem == null || cardInputItem == currentFocusedItem || !canFocused(cardInputItem)) {
            return;
        }

        // Unfocuses the previous item but keeps it in currentFocusedItem until it is replaced at
        // the end.
        fireFocused(true);
        Keyboard keyboard = cardInputItem.getKeyboard();
        keyboard.setOnMainButtonAction(input -> onSave(cardInputItem));
        // With index 2 focused, index 3 hidden and index 4 visible, next is index 4; a field
        // without focusNext gets null.
        next = cardInputItem.isFocusNext() ? getNextFocusedItem(cardInputItem.getFocusedIndex()) : null;
        keyboard.setMainButtonSkin(next == null ? UISkins.ENTER_BUTTON : UISkins.TAB_BUTTON);
        keyboardManager.show(keyboard);
        cardInputItem.setFocused(true);
        currentFocusedItem = cardInputItem;
    }

    /**
     * Проверка на возможность получения фокуса поля.
     *
     * @param cardInputItem проверяемое поле ввода
     *
     * @return {@code true} если поле может получить фокус
     */
    private boolean canFocused(CardInputBase<?, ?> cardInputItem) {
        return !cardInputItem.isReadOnly() && cardInputItem.isVisible();
    }

    /**
     * Следующее поле ввода для получения фокуса.
     *
     * @param focusedIndex - индекс поля ввода текущего обновляемого
     *
     * @return следующее поле ввода которое может получить фокус
     */
    private CardInputBase<?, ?> getNextFocusedItem(int focusedIndex) {
        for (int i = focusedIndex + 1; i < focusedList.size(); i++) {
            CardInputBase<?, ?> item = focusedList.get(i);
            if (canFocused(item)) {
                return item;
            }
        }
        return null;
    }

    private void onSave(CardInputBase<?, ?> cardInputItem) {
        cardInputItem.setFocused(false);
        if (next != null) {
            // если следующий элемент надо редактировать
            focus(next);
        } else {
            // Нечего редактировать - сбрасываем фокус
            keyboardManager.hide();
            fireFocused(false);
            // Ввод завершён - уведомляем слушателя
            if (cardInputItem.isFocusNext()) {
                // Runs only for a field that chains focus, meaning the last field of the chain,
                // not a field edited alone.
                Optional.ofNullable(onFinishInput).ifPresent(Runnable::run);
            }
        }
    }

    /**
     * With true the previous item is merely unfocused; with false the shared reference is also
     * cleared.
     */
    private void fireFocused(boolean value) {
        if (currentFocusedItem != null) {
            currentFocusedItem.setFocused(false);
        }
        if (!value) {
            currentFocusedItem = null;
        }
        if (itemFocusedListener != null) {
            itemFocusedListener.accept(value);
        }
    }

    public boolean applyRawKey(Key key) {
        // Short-circuits, so raw keys reach the keyboard only while a field holds focus.
        return currentFocusedItem != null && keyboardManager.onRawKey(key);
    }

    public CardInputBase<?, ?> getFocusedItem() {
        return currentFocusedItem;
    }
}
