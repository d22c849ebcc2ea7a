/*
 * Builds the VikiCurrency widget tree from its UiBinder template and fills the widget's decimal
 * and fraction label fields.
 */
package ru.vallera.viki.gwt.client.ui.composite;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.client.ui.Widget;

interface VikiCurrencyBinder extends UiBinder<Widget, VikiCurrency> {
    VikiCurrencyBinder uiBinder = GWT.create(VikiCurrencyBinder.class);

    /**
     * Must run before those label fields are used, because they stay null until binding.
     */
    static Widget create(VikiCurrency vikiCurrency) {
        return uiBinder.createAndBindUi(vikiCurrency);
    }
}
