/*
 * Abstract base for pager panels: subclasses fill the protected button and label fields and
 * implement updateNavigator, while setEvents maps each button click to its callback.
 */
package ru.vallera.viki.gwt.client.ui.components;

import java.util.Objects;

import gwt.material.design.client.base.AbstractIconButton;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

public abstract class Navigator extends MaterialPanel {
    protected AbstractIconButton prevPage;
    protected AbstractIconButton firstPage;
    protected AbstractIconButton lastPage;
    protected AbstractIconButton nextPage;
    protected MaterialLabel pageLabel;


    public abstract void updateNavigator(int currentPageIndex, int pageCount);

    /**
     * Call only after the buttons are assigned. A null navigatorEvent is accepted: each handler
     * checks it on click and does nothing. Calling this twice registers a second handler per
     * button.
     */
    public void setEvents(VikiNavigatorEvent navigatorEvent) {
        prevPage.addClickHandler(event -> {
            if (Objects.nonNull(navigatorEvent)) {
                navigatorEvent.onPrevPage();
            }
        });
        firstPage.addClickHandler(event -> {
            if (Objects.nonNull(navigatorEvent)) {
                navigatorEvent.onFirstPage();
            }
        });
        lastPage.addClickHandler(event -> {
            if (Objects.nonNull(navigatorEvent)) {
                navigatorEvent.onLastPage();
            }
        });
        nextPage.addClickHandler(event -> {
            if (Objects.nonNull(navigatorEvent)) {
                navigatorEvent.onNextPage();
            }
        });
    }
}
