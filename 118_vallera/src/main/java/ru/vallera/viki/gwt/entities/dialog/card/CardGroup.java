/*
 * A container card item that lays out child items as a flow or a column and can carry a header.
 * createClientInstance builds the client group by recursing into every child with the same shadow.
 * The group's style string is the type suffix followed by the additional style. Showing or hiding
 * the group sets its own visible property and pushes the same value down to each child.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.card.CardGroupReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;

public class CardGroup implements CardItem<CardGroupReflex> {
    private final String header;
    private final Type type;
    private final VikiBooleanProperty visible = VikiBooleanProperty.of(true);
    /**
     * The field is not final because setItems swaps in a new copy. A list returned earlier by
     * getItems stops reflecting changes after that swap.
     */
    private List<CardItem<?>> items = new ArrayList<>();
    private String additionalStyle;

    public CardGroup() {
        this(null, Type.COLUMN);
    }

    public CardGroup(String header) {
        this(header, Type.COLUMN);
    }

    public CardGroup(Type type) {
        this(null, type);
    }

    public CardGroup(String header, Type type) {
        this.header = header;
        this.type = type;
    }

    public CardGroup setItems(List<? extends CardItem<?>> items) {
        // The argument is copied, so later changes to the caller's list do not affect the group. A
        // null list throws here.
        this.items = new ArrayList<>(items);
        return this;
    }

    public CardGroup setItems(CardItem<?>... items) {
        return setItems(Arrays.asList(items));
    }

    public CardGroup addItems(CardItem<?>... items) {
        // Appending works for either setItems overload, because the varargs overload also goes
        // through the copying overload, so the field is always a mutable ArrayList.
        Collections.addAll(this.items, items);
        return this;
    }

    public CardGroup addItems(Collection<? extends CardItem<?>> items) {
        this.items.addAll(items);
        return this;
    }

    public List<CardItem<?>> getItems() {
        return items;
    }

    @Override
    public CardGroupReflex createClientInstance(Shadow shadow) {
        return new CardGroupReflex()
                .setHeader(header)
                .setAdditionalStyle(type.getType() + " " +additionalStyle)
                .setItems(items.stream().map(i -> i.createClientInstance(shadow)).collect(Collectors.toList()))
                .setVisible(shadow.registerClientProperty(visible));
    }

    @Override
    public CardGroup setVisible(boolean visible) {
        this.visible.set(visible);
        // Children receive the same value, so showing the group also shows any child that was
        // hidden on its own.
        items.forEach(i -> i.setVisible(visible));
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible.get();
    }

    @Override
    public VikiProperty<Boolean> getVisibleProperty() {
        return visible;
    }

    public CardGroup setAdditionalStyle(String additionalStyle) {
        this.additionalStyle = additionalStyle;
        return this;
    }

    /**
     * The layout kind. Each constant carries the style suffix that begins the group's style
     * string.
     */
    public enum Type{
        FLOW("-flow"),
        COLUMN("-column");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
