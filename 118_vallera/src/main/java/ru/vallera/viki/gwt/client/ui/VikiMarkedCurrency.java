/*
 * Renders a price as two labels, the whole part and the fraction, each styled separately under
 * search-currency; both strings are passed through GWT's SimpleHtmlSanitizer before being set as
 * inner HTML.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;

public class VikiMarkedCurrency extends Div {

    public VikiMarkedCurrency(String dec, String fra) {
        setStyleName("search-currency");
        MaterialLabel decimal = new MaterialLabel();
        decimal.getElement().setInnerHTML(sanitize(dec));
        add(decimal);
        decimal.addStyleName("__decimal");
        MaterialLabel fraction = new MaterialLabel();
        fraction.getElement().setInnerHTML(sanitize(fra));
        add(fraction);
        fraction.addStyleName("__fraction");
    }

    /**
     * A null input stays null instead of being sanitized.
     */
    private static String sanitize(String html) {
        return html == null ? null : SimpleHtmlSanitizer.sanitizeHtml(html).asString();
    }

}
