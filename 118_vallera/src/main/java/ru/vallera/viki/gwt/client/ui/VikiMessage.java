/*
 * Builds a message dialog from a ShowMessageTask, showing either HTML content in an air-mode rich
 * editor or plain text in a label, inside a scroll panel. The header label is added only on the
 * plain-text path. Clicks stop propagating at the dialog, and fireEventClose does nothing.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.user.client.ui.Widget;

import gwt.material.design.addins.client.richeditor.MaterialRichEditor;
import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialLabel;

import ru.vallera.viki.gwt.client.ui.components.VikiScrollPanel;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.core.client.dto.MessageInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowMessageTask;

public class VikiMessage extends VikiDialogAbstract<ShowMessageTask, MessageInfo> implements IsOutClickClose {

    public VikiMessage(ShowMessageTask task) {
        super(task);
        // Clicks inside the dialog do not bubble to ancestor elements.
        addDomHandler(DomEvent::stopPropagation, ClickEvent.getType());
    }

    @Override
    protected void stylize() {
        setStyleName("viki-message");
    }

    @Override
    protected void construct() {

        final MessageInfo info = (MessageInfo) task.getInfo();
        final String headerText = info.getHeader();
        final Widget body;
        final VikiScrollPanel scrollPane = new VikiScrollPanel();
        final MaterialLabel header = new MaterialLabel();
        // A null header is shown as an empty string rather than passed through as null.
        header.setText(headerText != null ? headerText : "");
        header.setStyleName("header");

        // The HTML path never adds the header, so HTML messages appear without one even when a
        // header text is set.
        if (info.isHTML()) {
            MaterialRichEditor richEditor = new MaterialRichEditor();
            richEditor.setHTML(info.getHtml());
            richEditor.setAirMode(true);
            body = richEditor;
        } else {
            body = new MaterialLabel(info.getMessage());
            add(header);
        }
        ((MaterialWidget)body).setStyleName("message", !task.getInfo().isHTML());
        scrollPane.add(body);
        add(scrollPane.asWidget());
    }

    @Override
    protected void registerProperties(ShowMessageTask task) {
    }
    
    @Override
    public void fireEventClose() {
        // do nothing
    }
}
