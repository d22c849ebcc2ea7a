/*
 * Builds a number from key presses as two digit strings, the integer part in decimal and the
 * fraction digits in fraction, and reports it as display text plus a long scaled by
 * 10^fractionDigits. Appends are capped so the scaled value stays within maxValue, and a digit
 * that would exceed it is dropped by returning the input unchanged. calculateString joins the
 * parts with a space for grouping and a comma as decimal separator, and getSum parses that text
 * back with the same symbols. notifyListener hands both results to the listener, which must be set
 * first.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.gwt.entities.KeyboardListener;

public abstract class BaseNumericAccumulator implements KeyboardListener {

    private static final char DECIMAL_SEPARATOR = ',';
    private static final String DECIMAL_SEPARATOR_STRING = String.valueOf(DECIMAL_SEPARATOR);
    private static final char GROUPING_SEPARATOR = ' ';
    protected final DecimalFormat formatter;
    private final DecimalFormat decimalFormatter;
    protected BiConsumer<String, Long> listener;
    private Consumer<Long> onMainButtonAction;
    protected String decimal = "";
    protected String fraction = "";
    protected int fractionDigits; // дробная часть - количество цифр после запятой
    protected int afterDelimiter = 0; // клики после запятой
    /**
     * Limit on the scaled value, that is on what getSum returns, not on whole units.
     */
    private long maxValue = 1_000_000_000_000_000L;
    private Predicate<Long> canApplyAction = l -> true;

    public BaseNumericAccumulator(int fractionDigits) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(DECIMAL_SEPARATOR);
        otherSymbols.setGroupingSeparator(GROUPING_SEPARATOR);
        formatter = new DecimalFormat("#,##0", otherSymbols);
        decimalFormatter = new DecimalFormat("#,##0", otherSymbols);
        decimalFormatter.setMaximumFractionDigits(0);
        decimalFormatter.setMinimumFractionDigits(0);

        setFractionDigits(fractionDigits);
    }

    @Override
    public String getDelimiter() {
        // Null when there are no fraction digits, so integer entry has no decimal key.
        return fractionDigits == 0 ? null : DECIMAL_SEPARATOR_STRING;
    }

    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public void applyAction() {
        if(onMainButtonAction != null) {
            Long input = getSum();
            if (canApplyAction.test(input))
                onMainButtonAction.accept(input);
        }
    }

    protected String doAppendDecimal(String in, char keyCode) {
        // A lone zero is replaced, so "0" then '5' gives "5", not "05".
        if ("0".equals(in))
            return Character.toString(keyCode);

        String next = in + keyCode;
        // The integer part is limited to maxValue / 10^fractionDigits; e.g. maxValue 1_000_000
        // with 2 digits allows up to 10000, so "1000" + '0' is kept while "10000" + '0' returns
        // "10000".
        return Long.parseLong(next) <= maxValue / BigDecimal.valueOf(10).pow(fractionDigits).longValue() ? next : in;
    }

    protected String doAppendFraction(String in, char keyCode) {
        String out = in + keyCode;
        String value = decimal + getDelimiter() + out;
        // The whole candidate number, scaled by 10^fractionDigits, must not exceed maxValue;
        // afterDelimiter grows only for an accepted digit.
        if (BigDecimalConverter.fromString(value).multiply(BigDecimal.valueOf(10).pow(fractionDigits)).compareTo(BigDecimal.valueOf(maxValue)) <= 0) {
            afterDelimiter++;
            return out;
        }
        return in;
    }

    protected String doBackspace(String in) {
        return in.isEmpty() ? "" : in.substring(0, in.length() - 1);
    }

    /**
     * Установить количество цифр после запятой
     */
    public void setFractionDigits(int fractionDigits) {
        // Min and max are set equal so the formatter prints exactly this many decimals, e.g. with
        // 2 it prints 5 as "5,00".
        this.fractionDigits = fractionDigits;

        formatter.setMaximumFractionDigits(this.fractionDigits);
        formatter.setMinimumFractionDigits(this.fractionDigits);
    }

    /**
     * Установить слушателя для отображения результата.
     */
    public void setListener(BiConsumer<String, Long> listener) {
        this.listener = listener;
    }

    public void setOnMainButtonAction(Consumer<Long> onMainButtonAction) {
        this.onMainButtonAction = onMainButtonAction;
    }

    /**
     * Задать сумму в строковом виде
     */
    public void changeSum(String value) {
        // Grouping spaces go first, so "1 234,50" splits into "1234" and "50"; split drops empty
        // tokens, so the value needs at least one character other than a comma or space for
        // parts[0] to exist.
        String[] parts = StringUtils.split(removeGroupingSeparators(value), DECIMAL_SEPARATOR);

        decimal = parts[0];
        fraction = parts.length > 1 ? parts[1] : "";
        // Counts the delimiter as one click besides each fraction digit, e.g. fraction "50" gives
        // 3; no fraction gives 0 and hides the delimiter.
        afterDelimiter = fraction.length() > 0 ? fraction.length() + 1 : 0;

        notifyListener(true);
    }

    protected void notifyListener(boolean force) {
        String text = calculateString();
        Long value = getSum(text);

        listener.accept(text, value);

    }

    void addDecimal(String value) {
        String d = removeGroupingSeparators(decimal);
        // Adds the amount to the integer part and clamps the sum at maxValue, e.g. "1 500" plus
        // "200" gives "1700".
        long longVal = Long.min(maxValue, (d.isEmpty() ? 0 : Long.parseLong(d)) + Long.parseLong(value));

        decimal = String.valueOf(longVal);
    }

    /**
     * Получить строковое представление значения.
     */
    public String getString() {
        return calculateString();
    }

    /**
     * Получить сумму.
     */
    public Long getSum(String text) {
        // Blank text yields null rather than 0, so an empty entry differs from zero.
        if (StringUtils.isBlank(text)) {
            return null;
        }

        try {
            Number n = formatter.parse(text);
            // The parsed number is scaled through double and truncated by longValue; "12,34" with
            // 2 digits gives 1234, and text the formatter cannot parse gives 0.
            return BigDecimal.valueOf(n.doubleValue())
                    .multiply(BigDecimal.valueOf(Math.pow(10, fractionDigits)))
                    .longValue();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Собрать число в строку в целочисленный и дробный компоненты.
     */
    protected String calculateString() {
        String d = removeGroupingSeparators(decimal);
        String f = this.fraction;
        d = d.isEmpty() ? "" : decimalFormatter.format(Long.parseLong(d));
        // The delimiter shows whenever afterDelimiter is positive, even with no fraction digits
        // yet, e.g. "12,".
        return d + (afterDelimiter > 0 ? getDelimiter() : "") + f;
    }

    /**
     * Получить строковое представление числа
     */
    public String format(double number) {
        return formatter.format(number);
    }

    /**
     * Получить сумму.
     */
    public Long getSum() {
        return getSum(calculateString());
    }

    private static String removeGroupingSeparators(String value) {
        return StringUtils.remove(value, GROUPING_SEPARATOR);
    }

}
