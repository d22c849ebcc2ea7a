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
import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentPositionAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentTask;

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
     * Uses the same comparator that sorts the actions list, so the keys start out in the same
     * order as the list.
     */
    private final Map<String, EgaisDocumentPositionAction> actionsMap = new TreeMap<>(GwtUtils::compareIdentity);

    VikiPaginator(EgaisDocumentTask task) {
        this.task = task;
        actions.addAll(task.getEgaisDocumentPositionActions().stream().sorted(GwtUtils::compareIdentity).collect(Collectors.toList()));
        // Collectors.toMap throws IllegalStateException when two positions share an identity.
        actionsMap.putAll(task.getEgaisDocumentPositionActions().stream().collect(Collectors.toMap(EgaisDocumentPositionAction::getIdentity, Function.identity())));
        // Without the paginator everything fits on one page, so start is always 0 and a non-empty
        // list gives one page.
        itemsPerPage = task.getInfo().isUsePaginator() ? 20 : Integer.MAX_VALUE;
        construct();
        stylize();
        showPage(0);
    }

    /**
     * Создает строку позиции
     *
     * @param action позиция
     * @return виджет позиции
     */
    private VikiEgaisDocumentPositionItem createPosition(EgaisDocumentPositionAction action) {
        VikiEgaisDocumentPositionItem widget = new VikiEgaisDocumentPositionItem(this, action);
        widget.setVisibleAdditionalBarcode(task.getInfo().isAdditionalBarcodeVisible());
        PropertyRegistrator.registerHandler(widget, action.getHandler(), task.getEntityId());
        return widget;
    }

    private void showPage(int pageIndex) {
        showPage(pageIndex, null);
    }

    /**
     * Отображает страницу
     *
     * @param pageIndex индекс страницы
     */
    private void showPage(int pageIndex, EgaisDocumentPositionAction position) {
        VikiScrollWidget toWidget = null;
        // The page is rebuilt only when it changes, and refreshPages sets currentPageIndex to -1
        // to force a rebuild. Otherwise the widgets already shown are searched for the position.
        if (currentPageIndex != pageIndex) {
            currentPageIndex = Math.max(pageIndex, 0);
            int start = itemsPerPage * pageIndex;
            int end = Math.min(start + itemsPerPage, actions.size());
            scrollPanel.clear();
            // Numbers run on across pages: page index 2 with 20 per page starts at 41.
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
            for(int i = 0; i < scrollPanel.getWidgetCount(); i++) {
                if (scrollPanel.getWidget(i) instanceof VikiEgaisDocumentPositionItem) {
                    VikiEgaisDocumentPositionItem widget = (VikiEgaisDocumentPositionItem)scrollPanel.getWidget(i);
                    if (position == widget.getAction()) {
                        toWidget = widget;
                        break;
                    }
                }
            }
        }

        // Если нужная позиция не найдена, прокручиваю к первой на странице
        if (toWidget == null) {
            toWidget = scrollPanel.getWidgetCount() > 0 ? (VikiScrollWidget)scrollPanel.getWidget(0) : null;
        }
        if (toWidget != null) {
            toWidget.scrollIntoView();
        }
    }

    public void scrollToItem(String itemIdentity) {
        if (actionsMap.containsKey(itemIdentity)) {
            EgaisDocumentPositionAction position = actionsMap.get(itemIdentity);
            int index = actions.indexOf(position);
            // Integer division gives the page: index 45 with 20 per page is page 2.
            showPage(index / itemsPerPage, position);
        }
    }

    private void renumbering() {
        AtomicLong number = new AtomicLong();
        // AtomicLong is a mutable counter inside the lambda. Numbers are 1-based in list order.
        actions.forEach(action -> action.setNumber(String.valueOf(number.incrementAndGet())));
    }

    public void addItem(EgaisDocumentPositionAction position, String identityAfter) {
        // The index comes from the key order of actionsMap and is read before the new key is put.
        // An identityAfter that is not a key gives -1 + 1, which inserts at the start. A null
        // identityAfter appends to the end.
        Integer index = identityAfter != null ? new ArrayList<String>(actionsMap.keySet()).indexOf(identityAfter) + 1 : null;
        if (index != null) {
            actions.add(index, position);
        } else {
            actions.add(position);
        }
        actionsMap.put(position.getIdentity(), position);
        renumbering();
        refreshPages();
        // After an insert the last page is always opened.
        showPage(pageCount - 1, position);
    }

    public void deleteItem(String itemIdentity) {
        if (actionsMap.containsKey(itemIdentity)) {
            EgaisDocumentPositionAction action = actionsMap.remove(itemIdentity);
            actions.remove(action);
            renumbering();
            // The page is saved before refreshPages resets currentPageIndex to -1. It is then
            // clamped, so deleting the only item of the last page moves back one page.
            int selectedPage = currentPageIndex;
            refreshPages();
            int page = Math.min(selectedPage, pageCount - 1);
            showPage(page);
        }
    }

    private void refreshPages() {
        // Rounds up: 45 positions at 20 per page give 2 + 1 = 3 pages, and an empty list gives 0.
        pageCount = actions.size() / itemsPerPage + (actions.size() % itemsPerPage > 0 ? 1 : 0);
        currentPageIndex = -1;
        // The navigator shows only for two or more pages. The empty hint replaces the scroll panel
        // when there are no positions.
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

    private native void blink(Element el)/*-{
        var intervalCounter = 0;
        var interval = setInterval(function () {
            el.style.opacity = "" + ((++intervalCounter % 2) == 0);
            if (intervalCounter > 3) {
                clearInterval(interval);
            }
        }, 170);
    }-*/;
}
