/*
 * Shows a card's HTML in a MaterialRichEditor placed inside a scroll widget backed by a new div,
 * and ties visibility to the card's visible property.
 */
package ru.vallera.viki.gwt.client.ui.card;

import com.google.gwt.dom.client.Document;

import gwt.material.design.addins.client.richeditor.MaterialRichEditor;

import ru.vallera.viki.gwt.client.ui.components.VikiScrollWidget;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.card.CardRichTextReflex;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

public class VikiCardRichText extends VikiScrollWidget {
    public VikiCardRichText(CardRichTextReflex cardReflex) {
        super(Document.get().createDivElement());
        MaterialRichEditor label = new MaterialRichEditor();
        label.setHTML(GwtUtils.trimToEmpty(cardReflex.getHTML()));
        label.setAirMode(true);
        add(label);

        label.addStyleName("viki-card-text");

        // This outer scroll widget is passed rather than the editor, so the visible property is
        // bound to the whole container.
        PropertyRegistrator.registerVisibleProperty(this, cardReflex.getVisible());
    }
}
