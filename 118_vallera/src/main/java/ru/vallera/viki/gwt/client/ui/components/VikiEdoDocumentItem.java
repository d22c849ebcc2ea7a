/*
 * Renders one electronic document action as a card of styled labels: a title block holding the
 * title and the "№ … от …" line, then sender, total, a status icon, and the received and processed
 * dates, added in that order. The constructor builds the children first and then sets the root's
 * CSS class.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Document;

import gwt.material.design.client.base.HasFlexbox;
import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;

import java.util.Optional;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.places.edo.EdoDocumentAction;

public class VikiEdoDocumentItem extends VikiScrollWidget {

    private final EdoDocumentAction action;

    public VikiEdoDocumentItem(EdoDocumentAction document) {
        super(Document.get().createDivElement());
        action = document;
        construct();
        stylize();
    }

    private void construct() {
        Div document = new Div("edo-title-wrapper");
        MaterialLabel title = new MaterialLabel(action.getTitle());
        title.setStyleName("edo-title");
        document.add(title);
        MaterialLabel number = new MaterialLabel("№\u00a0" + action.getDocNumber() + " от\u00a0" + action.getDocDate());
        number.setStyleName("edo-number");
        document.add(number);
        add(document);
        MaterialLabel sender = new MaterialLabel(action.getSender());
        sender.setStyleName("edo-sender");
        add(sender);
        MaterialLabel total = new MaterialLabel(action.getTotal());
        total.setStyleName("edo-total");
        add(total);
        HasFlexbox flexbox;
        // A null icon, an exception from asWidget, or a failed cast to MaterialWidget all fall
        // back to an empty label, so the status slot is always added between the total and the
        // received date.
        try {
            flexbox = (MaterialWidget) Optional.ofNullable(action.getIcon()).map(IconSkin::asWidget)
                    .orElse(new MaterialLabel());
        } catch (Throwable e) {
            flexbox = new MaterialLabel();
        }
        ((MaterialWidget) flexbox).setStyleName("edo-status-icon");
        add((MaterialWidget) flexbox);
        MaterialLabel received = new MaterialLabel(action.getReceiveDate());
        received.setStyleName("edo-received");
        add(received);
        MaterialLabel processed = new MaterialLabel(action.getProcessDate());
        processed.setStyleName("edo-processed");
        add(processed);
    }

    private void stylize() {
        // setStyleName replaces every existing class on the root element with this single one.
        setStyleName("edo-document-wrapper");
    }
}
