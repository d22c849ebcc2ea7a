/*
 * Builds a list-box dialog from a ShowListBoxTask: a header with the task's info text, a
 * scrollable column of tappable items (one per DialogAction) and an optional close link. Each item
 * is bound to its action through PropertyRegistrator: the action is dispatched under this dialog's
 * entityId, and the item's hint text, enabled state and visibility follow the action's properties.
 * baseConstruct and baseStylize simply delegate to construct and stylize. registerProperties adds
 * nothing, because every binding is made while the items are built.
 */
package ru.vallera.viki.gwt.client.ui;

import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;

import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.client.ui.components.VikiScrollPanel;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;
import ru.vallera.viki.gwt.core.client.tasks.ShowListBoxTask;

public class VikiListBox extends VikiDialogAbstract<ShowListBoxTask, TextInfo> {

    public VikiListBox(ShowListBoxTask task) {
        super(task);
    }

    @Override
    protected void baseConstruct() {
        construct();
    }

    @Override
    protected void construct() {
        final MaterialLabel header = new MaterialLabel(task.getInfo().getText());
        header.setStyleName("__header");
        add(header);

        final VikiScrollPanel scroll = new VikiScrollPanel();
        scroll.addStyleName("__items");

        // Items appear in the order task.getActions() returns them; an empty list leaves the
        // scroll panel empty.
        for (DialogAction menuAction : task.getActions()) {
            final VikiPanel item = new VikiPanel();
            item.addStyleName("__item");

            final MaterialLabel caption = new MaterialLabel(menuAction.getInfo().getText());
            caption.addStyleName("__caption");

            final MaterialLabel hint = new MaterialLabel();
            hint.addStyleName("__hint");

            item.setWaves(WavesType.DEFAULT);
            item.add(caption);
            item.add(hint);

            // The casts require the item to be a HasVikiScrollHandlers and the action a
            // BaseAction; the registration ties this item to the action and to this dialog's
            // entityId.
            PropertyRegistrator.registerHandler((HasVikiScrollHandlers) item, (BaseAction) menuAction, entityId);
            scroll.add(item);
            
            // Each hint update rewrites the hint label and toggles the -with-hint style on the
            // item, which is added only when GwtUtils.isNotEmpty accepts the text.
            PropertyRegistrator.registerProperty(menuAction.getHint(), value -> {
                final String text = (String) value;
                hint.setText(text);
                item.setStyleName("-with-hint", GwtUtils.isNotEmpty(text));
            });
            PropertyRegistrator.registerEnabledProperty(item, menuAction.getEnabled());
            PropertyRegistrator.registerVisibleProperty(item, menuAction.getVisible());
        }

        add(scroll);

        DialogAction closeAction = task.getCloseAction();
        // With no close action, no link is built. The link is created hidden, and nothing in this
        // class makes it visible.
        if (closeAction != null) {
            close = new MaterialLink();
            close.setWaves(WavesType.DEFAULT);
            close.addStyleName("__close");
            close.setText(closeAction.getInfo().getText());
            close.setVisible(false);
            add(close);
        }
    }

    @Override
    protected void baseStylize() {
        stylize();
    }

    @Override
    protected void stylize() {
        // setStyleName replaces any style names the widget already had rather than appending to
        // them.
        setStyleName("viki-listbox z-depth-2");
    }

    @Override
    protected void registerProperties(ShowListBoxTask task) {
        // no additional properties
    }
}
