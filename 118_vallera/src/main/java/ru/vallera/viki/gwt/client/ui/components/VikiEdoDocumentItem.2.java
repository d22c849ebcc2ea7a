package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Document;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;

import java.util.Optional;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.places.edo.EdoDocumentAction;

/**
 * Card for one EDO document: a title block (title plus number and date), then sender, total, a
 * status icon, and the received and processed dates, in that order.
 */
public class VikiEdoDocumentItem extends VikiScrollWidget {

    private final EdoDocumentAction action;

    public VikiEdoDocumentItem(EdoDocumentAction document) {
        super(Document.get().createDivElement());
        this.action = document;
        construct();
        stylize();
    }

    private void construct() {
        Div document = new Div("edo-title-wrapper");

        MaterialLabel title = new MaterialLabel(action.getTitle());
        title.setStyleName("edo-title");
        document.add(title);

        // Non-breaking spaces keep "№" with the number and "от" with the date, so neither wraps
        // onto its own line. A null number or date is shown as the text "null".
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

        MaterialWidget status;
        // A null icon, an asWidget that throws, or a widget that is not a MaterialWidget all fall
        // back to an empty label. The status slot is always added.
        try {
            status = (MaterialWidget) Optional.ofNullable(action.getIcon())
                    .map(IconSkin::asWidget).orElse(new MaterialLabel());
        } catch (Throwable e) {
            status = new MaterialLabel();
        }

        status.setStyleName("edo-status-icon");
        add(status);

        MaterialLabel received = new MaterialLabel(action.getReceiveDate());
        received.setStyleName("edo-received");
        add(received);

        MaterialLabel processed = new MaterialLabel(action.getProcessDate());
        processed.setStyleName("edo-processed");
        add(processed);
    }

    private void stylize() {
        setStyleName("edo-document-wrapper");
    }
}
