/*
 * Collects a header, a list of item actions and an optional close action through chained calls,
 * then build turns them into a ListBoxEntity. Each action method appends a DialogServerAction to
 * one shared list. build hands that list to the entity as is, without copying it.
 */
package ru.vallera.viki.gwt.entities.dialog.listbox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.lang.V;

public class ListBoxBuilder {

    private String header;
    /**
     * Starts empty; after actions(List) swaps in the caller's list, later action calls append to
     * that list.
     */
    private List<DialogServerAction> actions = new ArrayList<>();
    private DialogServerAction close;

    public static ListBoxBuilder of() {
        return new ListBoxBuilder();
    }

    public static ListBoxBuilder of(String header) {
        return new ListBoxBuilder().header(header);
    }

    public ListBoxBuilder header(String header) {
        this.header = header;
        return this;
    }

    public ListBoxBuilder close(String caption, Runnable action) {
        close = new DialogServerAction(action, caption);
        return this;
    }

    public ListBoxBuilder close(Runnable action) {
        // The caption is whatever V.L returns for the "Common.Buttons.Cancel" key.
        close = new DialogServerAction(action, V.L("Common.Buttons.Cancel"));
        return this;
    }

    /**
     * Adds a caption-only entry whose runnable does nothing, with setEnabledInner(false) applied
     * to it.
     */
    public ListBoxBuilder action(String caption) {
        DialogServerAction dialogAction = new DialogServerAction(() -> {
        }, caption);
        dialogAction.setEnabledInner(false);
        actions.add(dialogAction);
        return this;
    }

    public ListBoxBuilder action(String caption, Runnable action) {
        actions.add(new DialogServerAction(action, caption));
        return this;
    }

    public ListBoxBuilder action(String caption, Runnable action, boolean enabled, boolean visible) {
        DialogServerAction dialogAction = new DialogServerAction(action, caption);
        dialogAction.setEnabledInner(enabled);
        dialogAction.setVisible(visible);
        actions.add(dialogAction);
        return this;
    }

    public ListBoxBuilder actions(List<DialogServerAction> actions) {
        this.actions = actions;
        return this;
    }

    /**
     * Each element becomes one action, captioned by keyMapper and running valueConsumer with that
     * same element; for a list of two strings with keyMapper s -> s, two actions are appended in
     * iteration order.
     */
    public <T> ListBoxBuilder actions(Iterable<T> actions, Function<T, String> keyMapper, Consumer<T> valueConsumer) {
        for (T a : actions) {
            action(keyMapper.apply(a), () -> valueConsumer.accept(a));
        }
        return this;
    }

    public ListBoxEntity build() {
        return new ListBoxEntity(new TextInfo(header))
                .setItemActions(actions)
                .setCloseAction(close);
    }
}
