package ru.vallera.viki.gwt.client.ui.composite;

import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;

import gwt.material.design.client.base.helper.BrowserPrefixHelper;
import gwt.material.design.client.ui.MaterialLabel;

public class VikiCurrency extends Composite {
    /**
     * Groups thousands with commas and always shows two fraction digits. The commas are replaced
     * with spaces later.
     */
    private static final NumberFormat FULL_FORMAT = NumberFormat.getFormat(",##0.00");
    private static final NumberFormat DECIMAL_FORMAT = NumberFormat.getFormat(",##0");
    private static final NumberFormat FRACTION_FORMAT = NumberFormat.getFormat("00");

    @UiField
    MaterialLabel decimal;
    @UiField
    MaterialLabel fraction;

    private boolean fractionToUpper = true;
    private String suffix = "";

    private long value = 0;

    /**
     * Locked UI constructor.
     */
    @UiConstructor
    public VikiCurrency() {
        this(0, true);
    }

    /**
     * Simple widget (and UIBinder) constructor.
     *
     * @param sum Sum to print.
     * @param fractionToUpper If fraction should lies above decimal.
     */
    public VikiCurrency(long sum, boolean fractionToUpper) {
        // The template must be bound before setValue, because paint writes into the decimal and
        // fraction labels that binding fills.
        initWidget(VikiCurrencyBinder.create(this));
        this.fractionToUpper = fractionToUpper;

        setValue(sum);

        addStyleName("search-currency");
        decimal.addStyleName("decimal");
        fraction.addStyleName("fraction");
    }

    /**
     * Set value in coins.
     *
     * @param value Value to display.
     */
    public void setValue(long value) {
        this.value = value;
        paint();
    }

    /**
     * Repaint inner UI depending on value, fractionToUpper and suffix fields.
     */
    private void paint() {
        if (fractionToUpper) {
            // Integer division truncates, so 123456 coins gives "1 234" here. Grouping commas
            // become non-breaking spaces so the amount stays on one line.
            decimal.setText(DECIMAL_FORMAT.format(value / 100).replace(',', '\u00a0'));
            // Math.abs keeps the fraction unsigned: -150 gives "-1" above and "50" here.
            fraction.setText(FRACTION_FORMAT.format(Math.abs(value % 100)));
            fraction.setVisible(true);
        } else {
            // The replace order matters. Commas must become spaces before the dot becomes a comma,
            // or the decimal comma would also turn into a space. Example: 123456 gives "1 234,56"
            // followed by the suffix.
            decimal.setText(FULL_FORMAT.format(value / 100.0).replace(',', '\u00a0').replace('.', ',') + suffix);
            // The suffix is shown only in this single-label layout.
            fraction.setVisible(false);
        }
    }

    /**
     * Set CSS property "order" for Flex containers.
     *
     * @param amountOrder Order, numbers recommended.
     */
    public void setFlexOrder(int amountOrder) {
        BrowserPrefixHelper.updateStyleProperties(getElement(), new String[] {"order"}, String.valueOf(amountOrder));
    }

    public boolean isFractionToUpper() {
        return fractionToUpper;
    }

    public void setFractionToUpper(boolean fractionToUpper) {
        this.fractionToUpper = fractionToUpper;
        paint();
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        paint();
    }
}
