/*
 * Shared base for text-input cards that tracks a focused state. The focused property feeds into
 * the common refresh, which sets the -focused modifier and scrolls the body into view.
 */
package ru.vallera.viki.gwt.client.ui.card;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;

import ru.vallera.viki.gwt.core.client.card.CardInputReflexBase;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

/**
 * Widget для рисования карт с вводом строки.
 */
public abstract class VikiCardInputBase<T extends CardInputReflexBase> extends VikiCardBaseTemplate<T> {

    /**
     * Assigned from the base constructor through registerProperties, so it must keep having no
     * initializer.
     */
    private boolean focused;

    public VikiCardInputBase(T cardAction, int entityId) {
        super(cardAction, entityId);
    }

    @Override
    protected void registerProperties() {
        // The focused flag goes through baseRefresh, so focus changes also redraw the base
        // modifiers and text.
        PropertyRegistrator.registerProperty(cardReflex.getFocusedProperty(), property -> {
            Boolean value = property;
            focused = value;
            baseRefresh();
        });
    }

    @Override
    protected void refresh() {
        setStyleName("-focused", focused);
        if (focused) {
            // Each refresh while focused scrolls again, including refreshes caused by other
            // properties.
            scrollTo();
        }
    }

    @Override
    protected void registerHandlers() {
        // останавливаем всплытие клика, чтобы он не дошёл до родительских виджетов
        addDomHandler((ClickHandler) DomEvent::stopPropagation, ClickEvent.getType());
    }

    @Override
    protected abstract String getCardStyleName();
}
