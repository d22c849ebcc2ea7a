package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Style;

import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;

/**
 * Keeps the page controls in sync with the current page. The controls are assigned to inherited
 * fields.
 */
public class VikiNavigator extends Navigator {
    private static final String DOTS = "...";
    private MaterialLabel leftDots;
    private MaterialLabel rightDots;

    /**
     * construct must run first because stylize and setEvents use the controls it creates.
     */
    public VikiNavigator(VikiNavigatorEvent navigatorEvent) {
        construct();
        stylize();
        setEvents(navigatorEvent);
    }

    @Override
    public void updateNavigator(int currentPageIndex, int pageCount) {
        // The last-page link shows the page count as its number, e.g. 7 for seven pages.
        lastPage.setText(String.valueOf(pageCount));
        // Index 0 is tested first, so with a single page this branch wins even though that page is
        // also the last one.
        if (currentPageIndex == 0) {
            prevPage.setEnabled(false);

            firstPage.setVisible(false);
            leftDots.setVisible(false);

            // The label is 1-based: index 4 shows "5".
            pageLabel.setText(String.valueOf(currentPageIndex + 1));

            // Both the CSS visibility and the visible flag are set, so the control comes back
            // whichever of the two hid it.
            rightDots.setVisibility(Style.Visibility.VISIBLE);
            rightDots.setVisible(true);

            lastPage.setVisibility(Style.Visibility.VISIBLE);
            lastPage.setVisible(true);

            nextPage.setEnabled(true);
        } else if (currentPageIndex == pageCount - 1) {
            prevPage.setEnabled(true);

            firstPage.setVisibility(Style.Visibility.VISIBLE);
            firstPage.setVisible(true);
            leftDots.setVisibility(Style.Visibility.VISIBLE);
            leftDots.setVisible(true);

            pageLabel.setText(String.valueOf(currentPageIndex + 1));

            rightDots.setVisible(false);
            lastPage.setVisible(false);

            nextPage.setEnabled(false);
        } else {
            prevPage.setEnabled(true);

            firstPage.setVisibility(Style.Visibility.VISIBLE);
            firstPage.setVisible(true);
            leftDots.setVisibility(Style.Visibility.VISIBLE);
            leftDots.setVisible(true);

            pageLabel.setText(String.valueOf(currentPageIndex + 1));

            rightDots.setVisibility(Style.Visibility.VISIBLE);
            rightDots.setVisible(true);
            lastPage.setVisibility(Style.Visibility.VISIBLE);
            lastPage.setVisible(true);

            nextPage.setEnabled(true);
        }

    }

    /**
     * Создает контролы постраничного управления
     */
    private void construct() {
        prevPage = new MaterialLink(IconType.ARROW_BACK);
        firstPage = new MaterialLink("1");
        leftDots = new MaterialLabel(DOTS);
        pageLabel = new MaterialLabel();
        rightDots = new MaterialLabel(DOTS);
        lastPage = new MaterialLink();
        nextPage = new MaterialLink(IconType.ARROW_FORWARD);

        // The order of adding fixes the order on screen: first page, dots, current page, dots,
        // last page.
        Div pagesWrapper = new Div("pages-wrapper");
        pagesWrapper.add(firstPage);
        pagesWrapper.add(leftDots);
        pagesWrapper.add(pageLabel);
        pagesWrapper.add(rightDots);
        pagesWrapper.add(lastPage);

        add(prevPage);
        add(pagesWrapper);
        add(nextPage);
    }

    /**
     * Выставляет стили для контролов.
     */
    private void stylize() {
        setStyleName("navigator");
        prevPage.setStyleName("prev-page");
        firstPage.setStyleName("first-page");
        leftDots.setStyleName("dots");
        pageLabel.setStyleName("current-page");
        rightDots.setStyleName("dots");
        lastPage.setStyleName("last-page");
        nextPage.setStyleName("next-page");
    }

}
