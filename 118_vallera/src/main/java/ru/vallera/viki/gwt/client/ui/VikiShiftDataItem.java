/*
 * Builds a collapsible row that shows a caption and a currency amount, with an optional list of
 * nested rows beneath it. The constructor lays out a root line (a hidden chevron, the caption and
 * the amount) above a hidden children panel. init or the two setters fill in the text and the
 * amount. addItems attaches child rows and, when any are given, makes the root line clickable, so
 * that each click flips the expanded flag and shows or hides the children.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.dom.client.Document;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Label;

import java.util.List;

import ru.vallera.viki.gwt.client.ui.components.VikiScrollWidget;
import ru.vallera.viki.gwt.client.ui.composite.VikiCurrency;

public class VikiShiftDataItem  extends VikiScrollWidget {

    /**
     * The visible header line; the click handler is attached here rather than to the whole item,
     * so clicks inside the children panel do not toggle it.
     */
    private MaterialWidget rootItem;
    private Label name = new Label();
    private VikiCurrency currency = new VikiCurrency();
    private final MaterialPanel children;
    private final MaterialPanel sign;

    /**
     * Starts false, so the first click on a clickable row expands it.
     */
    private boolean expanded;

    public VikiShiftDataItem() {
        super(Document.get().createDivElement());
        setStyleName("viki-shift-item");
        rootItem = new MaterialWidget(Document.get().createDivElement());
        rootItem.setStyleName("viki-shift-root");
        this.name.setStyleName("name");
        this.currency.addStyleName("currency");
        // The chevron starts pointing right and stays hidden until addItems receives at least one
        // child.
        sign = new MaterialPanel("viki-icon", "material-icons", "mdi", "mdi-chevron-right");
        sign.setVisible(false);
        rootItem.add(sign);
        rootItem.add(this.name);
        rootItem.add(this.currency);
        children = new MaterialPanel("viki-shift-children");
        children.setVisible(false);
        this.add(rootItem);
        this.add(children);
    }

    /**
     * Returns this so a row can be created and filled in one expression, e.g. new
     * VikiShiftDataItem().init(caption, amount).
     */
    public VikiShiftDataItem init(String caption, long amount) {
        name.setText(caption);
        currency.setValue(amount);
        return this;
    }

    public void setCaption(String caption) {
        name.setText(caption);
    }

    public void setAmount(long value) {
        currency.setValue(value);
    }

    /**
     * Children are appended in list order, and each may hold its own children, so rows can nest
     * into a tree.
     */
    public VikiShiftDataItem addItems(List<VikiShiftDataItem> items) {
        for (VikiShiftDataItem item: items)
            children.add(item);
        if (items.size() > 0) {
            sign.setVisible(true);
            rootItem.addStyleName("clickable");
            // toggles the children list and the chevron direction
            rootItem.addClickHandler(event -> {
                expanded = ! expanded;
                if (expanded) {
                    children.setVisible(true);
                    sign.removeStyleName("mdi-chevron-right");
                    sign.addStyleName("mdi-chevron-down");
                } else {
                    children.setVisible(false);
                    sign.removeStyleName("mdi-chevron-down");
                    sign.addStyleName("mdi-chevron-right");
                }
            });
        } else {
            // With an empty list the row shows no chevron and loses the clickable style.
            sign.setVisible(false);
            rootItem.removeStyleName("clickable");
        }
        return this;
    }

}
