/*
 * Renders one search result: a __row panel with one widget per table field, in list order, plus an
 * optional item description below it. Each field type maps to a widget: marked fields become
 * sanitized inner HTML, strings become plain labels, marked prices become a VikiMarkedCurrency,
 * and any other type becomes an empty label. A field with a non-empty description is wrapped in a
 * panel together with that description, and the field's style goes on the wrapper instead of the
 * widget.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.components.VikiScrollWidget;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dto.TableField;
import ru.vallera.viki.gwt.core.client.dto.TableFieldMarked;
import ru.vallera.viki.gwt.core.client.dto.TableFieldMarkedPrice;
import ru.vallera.viki.gwt.core.client.dto.TableFieldString;
import ru.vallera.viki.gwt.core.client.dto.TableItem;

public class VikiSearchItem extends VikiScrollWidget {

    /**
     * Widget serves standard HTML and also MaterialPanel for adding text,
     * listeners and styles via Material
     */
    public VikiSearchItem(final TableItem item) {
        super(Document.get().createDivElement());
        final MaterialPanel row = new MaterialPanel("__row");
        addStyleName("viki-search-item");

        add(row);
        for (int i = 0; i < item.getTableFields().size(); i++) {
            row.add(constructSearchField(item.getTableFields().get(i)));
        }

        // A null description adds nothing; an empty string still adds an empty label.
        if (item.getDescription() != null) {
            MaterialLabel description = new MaterialLabel(item.getDescription());
            description.addStyleName("__description");
            add(description);
        }
    }

    private IsWidget constructSearchField(TableField field) {
        Widget result;

        // The checks run in this order and the first match wins; a type matching none of them
        // produces an empty MaterialLabel.
        if (field instanceof TableFieldMarked) {
            final MaterialLabel label = new MaterialLabel();
            label.getElement().setInnerHTML(sanitize(((TableFieldMarked) field).getValue()));
            result = label;
        } else if (field instanceof TableFieldString) {
            result = new MaterialLabel(((TableFieldString) field).getValue());
        } else if (field instanceof TableFieldMarkedPrice) {
            result = new VikiMarkedCurrency(((TableFieldMarkedPrice) field).getValue(), ((TableFieldMarkedPrice) field).getFraction());
        } else {
            result = new MaterialLabel();
        }

        // With a description, the style goes on the wrapper panel, which also gets
        // __viki-search-element. Without one, the style goes straight on the field widget.
        if (GwtUtils.isNotEmpty(field.getDescription())) {
            final MaterialPanel item = new MaterialPanel();
            item.add(result);
            MaterialLabel description = new MaterialLabel(field.getDescription());
            item.add(description);
            description.addStyleName("__description");
            item.addStyleName(field.getStyle());
            item.addStyleName("__viki-search-element");
            return item;
        } else {
            result.addStyleName(field.getStyle());
        }

        return result;
    }

    /**
     * Null stays null; other input is cleaned by GWT's SimpleHtmlSanitizer before being used as
     * inner HTML.
     */
    private static String sanitize(String html) {
        return html == null ? null : SimpleHtmlSanitizer.sanitizeHtml(html).asString();
    }

}
