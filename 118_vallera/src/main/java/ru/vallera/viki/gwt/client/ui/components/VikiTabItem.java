package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.ui.MaterialTabItem;

/**
 * Tab of VikiTab that can be put in the "editing" state.
 */
public class VikiTabItem extends MaterialTabItem {

    public void setEditing(boolean editing) {
        if (editing) {
            addStyleName("editing");
        } else {
            removeStyleName("editing");
        }
    }
}
