/*
 * Holds the price typed in summarize mode, using BaseNumericAccumulator's decimal and fraction
 * strings and its afterDelimiter counter. Key, backspace, clear and delimiter input edit those
 * strings, then notifyListener reports the rendered text. It also passes the sum from getSum when
 * that sum changed or an update is forced; otherwise it passes null as the value. oldValue holds
 * the last reported sum, and the change check rests on it. Copy and paste go through the system
 * clipboard.
 */
package ru.vallera.viki.gwt.entities.summarize;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.gwt.entities.dialog.BaseNumericAccumulator;

public class SummarizeAccumulator extends BaseNumericAccumulator {

    private static final Logger log = LoggerFactory.getLogger(SummarizeAccumulator.class);

    private long price;
    private long oldValue;

    public SummarizeAccumulator(int fractionDigits) {
        super(fractionDigits);
    }

    @Override
    public void applyDelimiter(String string) {
        // The delimiter is accepted only once, and later presses while already in the fraction
        // part do nothing.
        if (afterDelimiter == 0) {
            afterDelimiter++;
            notifyListener(false);
        }
    }

    @Override
    public void applyString(String string) {
        changeSum(string);
    }

    @Override
    public void applyBackspace() {
        // Backspace edits the integer part until a delimiter was entered. After that it trims the
        // fraction and steps afterDelimiter back, and the forced notify always reports the value.
        if (afterDelimiter == 0) {
            decimal = doBackspace(decimal);
        } else {
            fraction = doBackspace(fraction);
            afterDelimiter--;
        }
        notifyListener(true);
    }

    @Override
    public void applyClear() {
        decimal = "";
        fraction = "";
        afterDelimiter = 0;
        notifyListener(true);
    }

    @Override
    public void copy() {
        final Transferable stringSelection = new StringSelection(calculateString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
    }

    @Override
    public void paste() {
        try {
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                String text = (String) clipboard.getData(DataFlavor.stringFlavor);
                // Dots become commas before getSum reads the text. The sum is then scaled back:
                // with fractionDigits 2, a value of 1250 is divided by 100.0 and set to scale 2,
                // giving 12.50.
                text = StringUtils.replace(text, ".", ",");
                Long value = getSum(text);
                text = BigDecimalConverter.toString(BigDecimal.valueOf(value)
                        .divide(BigDecimal.valueOf(Math.pow(10, fractionDigits)))
                        .setScale(fractionDigits, RoundingMode.HALF_UP));
                // oldValue is set before changeSum, so a non-forced notify reached from it sees no
                // change in the sum.
                oldValue = value;
                changeSum(text);
            } else {
                log.warn("Can't paste non string data {}", Arrays.toString(clipboard.getAvailableDataFlavors()));
            }
        } catch (Exception e) {
            // Any failure, including a clipboard read error, is only logged and not rethrown.
            log.warn("Can't paste", e);
        }
    }

    @Override
    public void applyKey(char key) {
        if (afterDelimiter == 0) {
            decimal = doAppendDecimal(decimal, key);
        } else if (afterDelimiter <= fractionDigits) {
            fraction = doAppendFraction(fraction, key);
        }
        notifyListener(false);
    }

    @Override
    protected String calculateString() {
        // Blank text is shown as "0", so an empty entry displays and sums as zero.
        return StringUtils.defaultIfBlank(super.calculateString(), "0");
    }

    @Override
    protected void notifyListener(boolean forceUpdate) {
        String targetString = calculateString();
        Long value = getSum(targetString);
        // If the sum is unchanged and no update is forced, the listener gets only the text with a
        // null value.
        if (oldValue == value && !forceUpdate) {
            listener.accept(targetString, null);
        } else {
            listener.accept(targetString, value);
        }
        oldValue = value;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    /**
     * Fraction digits are reset to two and price and oldValue to zero before "0" is fed through
     * applyString.
     */
    public void init() {
        setFractionDigits(2);
        oldValue = 0L;
        price = 0L;
        applyString("0");
    }

}
