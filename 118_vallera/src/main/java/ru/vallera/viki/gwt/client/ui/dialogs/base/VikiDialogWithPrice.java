/*
 * Numeric dialog that also shows a price and a per-unit description between the top labels and the
 * bottom caption. A refresh method chooses between a given price and the price from the task info.
 */
package ru.vallera.viki.gwt.client.ui.dialogs.base;

import gwt.material.design.client.ui.html.Div;
import gwt.material.design.client.ui.html.Label;

import ru.vallera.viki.gwt.client.ui.composite.VikiCurrency;
import ru.vallera.viki.gwt.core.client.dto.PriceDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowBaseNumericDialogTask;

public class VikiDialogWithPrice<T extends ShowBaseNumericDialogTask<I>, I extends PriceDialogInfo>
        extends VikiDialogNumeric<T, I> {

    private Div additional;
    private VikiCurrency lblPrice;
    private Label lblPriceDescription;

    public VikiDialogWithPrice(T task) {
        super(task);
    }

    @Override
    protected void construct() {
        super.construct();
        additional = new Div();

        additional.add(lblPrice = new VikiCurrency());
        additional.add(lblPriceDescription = new Label());
        // Index 2 puts the block after topCaption and topDescription, which keep their slots even
        // when hidden, and before bottomCaption and the value label.
        wrapperBlock.insert(additional, 2);
    }

    @Override
    protected void stylize() {
        super.stylize();
        String additionalStyle = task.getInfo().getAdditionalStyle();
        if (additionalStyle != null) {
            addStyleName(additionalStyle);
        }
        additional.addStyleName("price-wrapper");
        lblPrice.addStyleName("price");
        lblPriceDescription.addStyleName("price-description");
    }

    protected void refreshPriceAndDescription(long price) {
        PriceDialogInfo info = task.getInfo();
        // A non-zero price is shown as given, with the -has-weight class and an empty description.
        // Zero falls back to the info's price and its for-unit text. For example, 1500 shows 1500
        // on its own, while 0 shows info.getPrice() with getForUnit().
        if (price != 0) {
            additional.addStyleName("-has-weight");
            lblPrice.setValue(price);
            lblPriceDescription.setText("");
        } else {
            additional.removeStyleName("-has-weight");
            lblPrice.setValue(info.getPrice());
            lblPriceDescription.setText(info.getForUnit());
        }
    }

}
