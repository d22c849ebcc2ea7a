/*
 * Renders a page switcher laid out as previous arrow, link to page one, dots, current page number,
 * dots, link to the last page and next arrow, and hands clicks to the callback given to the
 * constructor through the inherited setEvents. The owner calls updateNavigator after each page
 * change, and it picks one of three layouts from the zero-based index and the page count.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Style;

import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;

/**
 * Навигатор для постраничного просмотра данных.
 * <br>
 *     Расположение элементов:
 *         <ul>
 *             <li>[prevPage] {firstPage} (...) {pageLabel(current position)} (...) {lastPage} [nextPage]</li>
 *         </ul>
 *         <p>На первой странице [prevPage] недоступна, {firstPage} и левая (...) скрыты.</p>
 *         <p>На последней странице [nextPage] недоступна, {lastPage} и правая (...) скрыты.</p>
 */
public class VikiNavigator extends Navigator {
	private static final String DOTS = "...";
	
	private MaterialLabel leftDots;
	private MaterialLabel rightDots;
	
	/**
	 * The widgets must exist before stylize and setEvents touch them, so construct runs first.
	 */
	public VikiNavigator(VikiNavigatorEvent navigatorEvent) {
		construct();
		stylize();
		setEvents(navigatorEvent);
	}
	
	/**
	 * The index is zero-based while the label and last-page link show one-based numbers: index 4
	 * of 10 pages shows "5" and "10". When the index is 0 and pageCount is 1, the first branch
	 * still wins and leaves next enabled; VikiPaginator hides the navigator in that case.
	 */
	@Override
	public void updateNavigator(int currentPageIndex, int pageCount) {
		lastPage.setText(String.valueOf(pageCount));
		if (currentPageIndex == 0) {
			prevPage.setEnabled(false);
			firstPage.setVisible(false);
			leftDots.setVisible(false);
			pageLabel.setText(String.valueOf(currentPageIndex + 1));
			// Elements being shown get both CSS visibility and visible reset, so they reappear
			// whichever of the two hid them.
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
	
	private void construct() {
		prevPage = new MaterialLink(IconType.ARROW_BACK);
		firstPage = new MaterialLink("1");
		leftDots = new MaterialLabel(DOTS);
		pageLabel = new MaterialLabel();
		rightDots = new MaterialLabel(DOTS);
		lastPage = new MaterialLink();
		nextPage = new MaterialLink(IconType.ARROW_FORWARD);
		
		// Only the page part sits in the wrapper, so the arrows stay outside it at both ends.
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
