/*
 * Concrete pager that lays out first, previous, page label, next and last, styles them, then wires
 * clicks through the base class; updateNavigator refreshes the label text and button states from a
 * zero-based page index.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLabel;

import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;

public class EdoNavigator extends Navigator {

    public EdoNavigator(VikiNavigatorEvent navigatorEvent) {
        // construct must run first, because stylize and setEvents dereference the fields it
        // assigns and would throw NullPointerException otherwise.
        construct();
        stylize();
        setEvents(navigatorEvent);
    }

    public void updateNavigator(int currentPageIndex, int pageCount) {
        // With index 0 of 3 pages the label reads "1 из 3", first/prev are disabled and next/last
        // enabled; at index 2, next/last are disabled. With pageCount 0 every button is disabled.
        pageLabel.setText("Страница " + (currentPageIndex + 1) + " из " + pageCount);
        firstPage.setEnabled(currentPageIndex > 0);
        prevPage.setEnabled(currentPageIndex > 0);
        nextPage.setEnabled(currentPageIndex < pageCount - 1);
        lastPage.setEnabled(currentPageIndex < pageCount - 1);
    }

    private void construct() {
        pageLabel = new MaterialLabel();
        // Each field is assigned inside add(...) so it can later be styled and wired; the add
        // order fixes the on-screen order.
        add(firstPage = createButton(ExtendedIconType.PAGE_FIRST.getChar()));
        add(prevPage = createButton(ExtendedIconType.CHEVRON_LEFT.getChar()));
        add(pageLabel);
        add(nextPage = createButton(ExtendedIconType.CHEVRON_RIGHT.getChar()));
        add(lastPage = createButton(ExtendedIconType.PAGE_LAST.getChar()));
    }

    private MaterialButton createButton(String label) {
        MaterialButton button = new MaterialButton(ButtonType.FLOATING);
        button.setText(label);
        return button;
    }

    private void stylize() {
        addStyleName("edo-navigator");
        pageLabel.addStyleName("current-page");
        firstPage.addStyleName("first-page");
        prevPage.addStyleName("prev-page");
        nextPage.addStyleName("next-page");
        lastPage.addStyleName("last-page");
    }
}
