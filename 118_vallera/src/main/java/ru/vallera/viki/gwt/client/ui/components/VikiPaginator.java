/*
 * Shows the positions of a document task as scrollable pages of 20, or as one page when the
 * document info turns paging off, and keeps the page in step with a VikiNavigator that calls back
 * through the VikiNavigatorEvent methods. The positions are held twice: an ordered list that fixes
 * display order and numbering, and a map by identity for lookups. Add and delete change both,
 * renumber, recount pages and redraw, and refreshPages resets currentPageIndex to -1 so the next
 * showPage always rebuilds.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Element;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentInfo;
import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentPositionAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentTask;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

public class VikiPaginator extends Div implements VikiNavigatorEvent {
	
	private final EgaisDocumentTask task;
	private final int itemsPerPage;
	private int pageCount;
	private int currentPageIndex = -1;
	private VikiScrollPanel scrollPanel;
	private MaterialLabel emptyHint;
	private VikiNavigator navigator;
	private final List<EgaisDocumentPositionAction> actions = new ArrayList<>();
	/**
	 * Uses the same identity comparator as the list sort; Collectors.toMap in the constructor
	 * throws IllegalStateException if two positions share an identity.
	 */
	private final Map<String, EgaisDocumentPositionAction> actionsMap = new TreeMap<>(GwtUtils::compareIdentity);
	
	VikiPaginator(EgaisDocumentTask task) {
		this.task = task;
		actions.addAll(task.getEgaisDocumentPositionActions()
				.stream()
				.sorted(GwtUtils::compareIdentity)
				.collect(Collectors.toList())
		);
		actionsMap.putAll(task.getEgaisDocumentPositionActions().stream().collect(Collectors.toMap(EgaisDocumentPositionAction::getIdentity, Function.identity())));
		// Integer.MAX_VALUE makes every position fit on page 0.
		itemsPerPage = ((EgaisDocumentInfo) task.getInfo()).isUsePaginator() ? 20 : Integer.MAX_VALUE;
		construct();
		stylize();
		showPage(0);
	}
	
	private VikiEgaisDocumentPositionItem createPosition(EgaisDocumentPositionAction action) {
		VikiEgaisDocumentPositionItem widget = new VikiEgaisDocumentPositionItem(action);
		widget.setVisibleAdditionalBarcode(((EgaisDocumentInfo) task.getInfo()).isAdditionalBarcodeVisible());
		PropertyRegistrator.registerHandler((HasVikiScrollHandlers) widget, (BaseAction) action.getHandler(), task.getEntityId());
		return widget;
	}
	
	private void showPage(int pageIndex) {
		showPage(pageIndex, null);
	}
	
	/**
	 * Rebuilds the panel only when the page changes; otherwise it looks up the widget of the given
	 * position among those shown. Numbers on a page continue from earlier pages: page index 1 with
	 * 20 per page shows 21 to 40. If the position is null or not on the page, the first widget is
	 * scrolled into view.
	 */
	private void showPage(int pageIndex, EgaisDocumentPositionAction position) {
		VikiScrollWidget toWidget = null;
		
		if (currentPageIndex != pageIndex) {
			currentPageIndex = Math.max(pageIndex, 0);
			int start = itemsPerPage * pageIndex;
			int end = Math.min(start + itemsPerPage, actions.size());
			
			scrollPanel.clear();
			int number = start;
			for (EgaisDocumentPositionAction action : actions.subList(start, end)) {
				number++;
				action.setNumber(String.valueOf(number));
				VikiScrollWidget widget = createPosition(action);
				if (action == position) {
					toWidget = widget;
				}
				scrollPanel.add(widget);
			}
			
			navigator.updateNavigator(currentPageIndex, pageCount);
		} else {
			for (int i = 0; i < scrollPanel.getWidgetCount(); i++) {
				if (scrollPanel.getWidget(i) instanceof VikiEgaisDocumentPositionItem) {
					VikiEgaisDocumentPositionItem widget = (VikiEgaisDocumentPositionItem) scrollPanel.getWidget(i);
					if (position == widget.getAction()) {
						toWidget = widget;
						break;
					}
				}
			}
		}
		
		if (toWidget == null) {
			toWidget = scrollPanel.getWidgetCount() > 0 ? (VikiScrollWidget) scrollPanel.getWidget(0) : null;
		}
		
		if (toWidget != null) {
			toWidget.scrollIntoView();
		}
	}
	
	public void scrollToItem(String itemIdentity) {
		if (actionsMap.containsKey(itemIdentity)) {
			EgaisDocumentPositionAction position = actionsMap.get(itemIdentity);
			int index = actions.indexOf(position);
			// Integer division finds the page: list index 45 with 20 per page gives page 2.
			showPage(index / itemsPerPage, position);
		}
	}
	
	private void renumbering() {
		AtomicLong number = new AtomicLong();
		actions.forEach(a -> a.setNumber(String.valueOf(number.incrementAndGet())));
	}
	
	public void addItem(EgaisDocumentPositionAction position, String identityAfter) {
		// The insert point is taken from the sorted key order of the map, not from the list; an
		// identity not in the map gives -1 + 1, so the position goes first, and a null
		// identityAfter appends it.
		Integer index = identityAfter != null ? new ArrayList<>(actionsMap.keySet()).indexOf(identityAfter) + 1 : null;
		if (index != null) {
			actions.add(index, position);
		} else {
			actions.add(position);
		}
		actionsMap.put(position.getIdentity(), position);
		renumbering();
		refreshPages();
		// Always opens the last page; if the new position lies elsewhere, the first widget of that
		// page is scrolled to instead.
		showPage(pageCount - 1, position);
	}
	
	public void deleteItem(String itemIdentity) {
		if (actionsMap.containsKey(itemIdentity)) {
			EgaisDocumentPositionAction action = actionsMap.remove(itemIdentity);
			actions.remove(action);
			renumbering();
			int selectedPage = currentPageIndex;
			refreshPages();
			// Keeps the user on the same page unless it no longer exists; removing the last item
			// gives -1, which equals the reset index, so nothing is rebuilt and the panel stays
			// hidden.
			selectedPage = Math.min(selectedPage, pageCount - 1);
			showPage(selectedPage);
		}
	}
	
	private void refreshPages() {
		// Ceiling division: 45 items at 20 per page give 2 + 1 = 3 pages, and 0 items give 0.
		pageCount = actions.size() / itemsPerPage + (actions.size() % itemsPerPage > 0 ? 1 : 0);
		currentPageIndex = -1;
		navigator.setVisible(pageCount > 1);
		scrollPanel.setVisible(!actions.isEmpty());
		emptyHint.setVisible(!scrollPanel.isVisible());
	}
	
	private void construct() {
		scrollPanel = new VikiScrollPanel();
		emptyHint = new MaterialLabel();
		emptyHint.setVisible(false);
		navigator = new VikiNavigator(this);
		
		add(scrollPanel.asWidget());
		add(emptyHint);
		add(navigator);
		
		// Runs before showPage(0) so pageCount and the visibility of navigator, panel and hint are
		// set first.
		refreshPages();
	}
	
	private void stylize() {
		addStyleName("__viki-paginator");
		emptyHint.setStyleName("__empty-hint");
	}
	
	public void setEmptyHintCaption(String emptyHintCaption) {
		emptyHint.setText(emptyHintCaption);
	}
	
	@Override
	public void onPrevPage() {
		// No bound check here; the navigator disables this arrow on the first page.
		showPage(currentPageIndex - 1);
	}
	
	@Override
	public void onFirstPage() {
		showPage(0);
	}
	
	@Override
	public void onLastPage() {
		showPage(pageCount - 1);
	}
	
	@Override
	public void onNextPage() {
		showPage(currentPageIndex + 1);
	}
	
	/**
	 * Alternates the element's opacity on a 170 ms timer and clears the timer after the fourth
	 * tick.
	 */
	private native void blink(Element element) /*-{
		var intervalCounter = 0;
		var interval = setInterval(function () {
			element.style.opacity = "" + ((++intervalCounter % 2) == 0);
			if (intervalCounter > 3) {
				clearInterval(interval);
			}
		}, 170);
	}-*/;
}
