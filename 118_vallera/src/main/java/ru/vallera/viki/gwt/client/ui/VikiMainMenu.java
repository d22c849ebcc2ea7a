/*
 * Builds the main menu dialog from a MainMenuTask: a user-name label, a header-image label and a
 * scrollable list of menu entries. Actions that carry info become VikiMenuItem rows, with their
 * visibility bound to the action and a handler attached. Actions without info become
 * horizontal-rule separators. The user name is bound as a live text property, and closing through
 * fireEventClose is a no-op.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.DomEvent;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;
import gwt.material.design.client.ui.html.Hr;

import ru.vallera.viki.gwt.client.ui.components.VikiScrollPanel;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.menu.MenuAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.header.MainMenuTask;

/**
 * Implementation of the main menu.
 */
public class VikiMainMenu extends VikiDialogAbstract<MainMenuTask, Info> implements IsOutClickClose {

    private MaterialLabel image;
    private MaterialLabel userName;

    public VikiMainMenu(MainMenuTask task) {
        super(task);
        // Clicks inside the menu stop propagating here, so handlers on ancestor elements never
        // receive them.
        addDomHandler(DomEvent::stopPropagation, ClickEvent.getType());
    }

    @Override
    protected void construct() {

        final VikiScrollPanel scrollPanel = new VikiScrollPanel();
        
        final Div itemsContainer = new Div("items-container");
        for (MenuAction menuAction : task.getActions()) {
            // A null info is the separator marker: such an action gets an Hr and no handler or
            // visibility binding.
            if (menuAction.getInfo() != null) { //for non-separator
                final VikiMenuItem item = new VikiMenuItem(menuAction);
                PropertyRegistrator.registerVisibleProperty(item, menuAction.getVisible());
                addHandler(item, menuAction);
                itemsContainer.add(item);
            } else {
                itemsContainer.add(new Hr()); //separator
            }
        }

        scrollPanel.add(itemsContainer);

        image = new MaterialLabel();
        userName = new MaterialLabel();
        // Add order fixes the DOM order: user name first, then the image, then the scrolling list.
        add(userName);
        add(image);
        add(scrollPanel);
    }

    /**
     * stylize dereferences image and userName, so it must run after construct has created them.
     */
    @Override
    protected void stylize() {
        setStyleName("viki-main-menu");
        image.setStyleName("header-image");
        userName.setStyleName("viki-user-name");
    }
    
    @Override
    protected void registerProperties(MainMenuTask task) {
        PropertyRegistrator.registerTextProperty(userName, task.getUserName());
    }

    @Override
    public void fireEventClose() {
        // do nothing
    }
}
