/*
 * Fixed set of header tools. Each constant builds exactly one HeaderToolServerAction, with its
 * ordinal as the order, its icon, and no handler. setOnAction replaces that handler later. Because
 * every constant owns a single action, all users of a constant share the same action and handler.
 */
package ru.vallera.viki.gwt.entities.header;

import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.header.HeaderToolInfo;

public enum HeaderTools implements Tools {

    CREATE_PRODUCT(ExtendedIconType.BASKET_PLUS),
    PRINTER(ExtendedIconType.PRINTER_POS),
    DEFER(ExtendedIconType.ORDER),
    SEARCH(ExtendedIconType.MAGNIFY),
    DELETE(ExtendedIconType.DELETE),
    REFRESH(ExtendedIconType.REFRESH),
    KEBAB(ExtendedIconType.DOTS_VERTICAL);

    private final HeaderToolServerAction action;

    HeaderTools(ExtendedIconType icon) {
        // The order comes from the ordinal, for example CREATE_PRODUCT gives 0 and KEBAB gives 6,
        // so reordering the constants changes the order values. A null handler is passed until
        // setOnAction is called.
        this.action = new HeaderToolServerAction(new HeaderToolInfo()
                                                         .setOrder(ordinal())
                                                         .setIcon(icon), null);
    }

    @Override
    public HeaderToolServerAction getAction() {
        return action;
    }

    @Override
    public void setOnAction(Runnable action) {
        this.action.setOnAction(action);
    }
}
