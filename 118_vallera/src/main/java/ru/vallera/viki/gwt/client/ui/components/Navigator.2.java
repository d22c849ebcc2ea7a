package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.base.AbstractIconButton;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

/**
 * Subclasses must assign all four buttons and pageLabel before calling setEvents, which uses every
 * one of them.
 */
public abstract class Navigator extends MaterialPanel {

    protected AbstractIconButton prevPage;
    protected AbstractIconButton firstPage;
    protected AbstractIconButton lastPage;
    protected AbstractIconButton nextPage;
    protected MaterialLabel pageLabel;

    public abstract void updateNavigator(int currentPageIndex, int pageCount);

    /**
     * A null navigatorEvent is allowed, and clicks then do nothing. Each call adds another set of
     * handlers, so calling it twice fires every callback twice.
     */
    public void setEvents(VikiNavigatorEvent navigatorEvent) {
        prevPage.addClickHandler(event -> {
            if (navigatorEvent != null) {
                navigatorEvent.onPrevPage();
            }
        });
        firstPage.addClickHandler(event -> {
            if (navigatorEvent != null) {
                navigatorEvent.onFirstPage();
            }
        });
        lastPage.addClickHandler(event -> {
            if (navigatorEvent != null) {
                navigatorEvent.onLastPage();
            }
        });
        nextPage.addClickHandler(event -> {
            if (navigatorEvent != null) {
                navigatorEvent.onNextPage();
            }
        });
    }
}
