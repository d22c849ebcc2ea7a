package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLabel;

import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;

public class EdoNavigator extends Navigator {

    /**
     * construct() has to run first, because stylize() and setEvents() both use the button and
     * label fields it assigns.
     */
    public EdoNavigator(VikiNavigatorEvent navigatorEvent) {
        construct();
        stylize();
        setEvents(navigatorEvent);
    }

    @Override
    public void updateNavigator(int currentPageIndex, int pageCount) {
        // The label is 1-based: index 0 with 5 pages reads page 1 of 5.
        pageLabel.setText("Страница " + (currentPageIndex + 1) + " из " + pageCount);
        firstPage.setEnabled(currentPageIndex > 0);
        prevPage.setEnabled(currentPageIndex > 0);
        // On the last index, and when pageCount is 0 or 1, both forward buttons are disabled.
        nextPage.setEnabled(currentPageIndex < pageCount - 1);
        lastPage.setEnabled(currentPageIndex < pageCount - 1);
    }

    private void construct() {
        pageLabel = new MaterialLabel();
        // The order of the add calls sets the on-screen order: first, previous, label, next, last.
        add(firstPage = createButton(ExtendedIconType.PAGE_FIRST.getChar()));
        add(prevPage = createButton(ExtendedIconType.CHEVRON_LEFT.getChar()));
        add(pageLabel);
        add(nextPage = createButton(ExtendedIconType.CHEVRON_RIGHT.getChar()));
        add(lastPage = createButton(ExtendedIconType.PAGE_LAST.getChar()));
    }

    private MaterialButton createButton(String text) {
        MaterialButton button = new MaterialButton(ButtonType.FLOATING);
        button.setText(text);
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
