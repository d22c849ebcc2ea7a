/*
 * Holds the fields of one packet line and renders them as a fixed-layout text record. Setters
 * replace null text with empty strings and null numbers with 0; the purchase number is the
 * exception and falls back to -1. Money is stored in hundredths and quantities in thousandths.
 * toString formats every field through one format string, turns the stored integers into decimals,
 * replaces commas with dots and appends the packet date when one is set. Subclasses supply the
 * event code through getMode.
 */
package ru.vallera.pos.prismabridge.packets;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.user.UserEntity;

public abstract class PrismaBasePacket {

    /**
     *  3 - префикс ccc
 6 - номер кассы nnn
 4 - Код события bbbb ( Код операции (может быть 0000 если событие не касается конкретного чека)
20 - Код кассира ttt (табельный номер)
30 - ФИО кассира (или Фамилия)
10 - номер чека zzz
3 - номер позиции в чеке pp
13 - КлиентКоманд.Штрихкод kkk
30 - КлиентКоманд.Код товара ЗЗЗЗЗЗ
30 - Наименование товара
15 - Цена xxxx,xx
15 - Количество yyy,yyy
15 - Стоимость позиции (с учетом скидок) б,бб
15 - Сумма чека rrrrr,rr
3 - Код карты sss
20 - Номер карты
15 - Скидка на позицию aa,ааа
15 - Скидка на чек p,ррр
     */
    private static final String MESSAGE_FORMAT_STRING =
            "%.3s" + "%-6s" + "%-4s" + "%-20s" + "%-30s" + "%-10s" + "%-3s" + "%-13s" + "%-30s" + "%-30s" + "%-15.3f" + "%-15.3f" + "%-15.3f" + "%-15.3f" + "%-3s" + "%-20s" + "%-15.3f"
                    + "%-15.3f";

    /**
     * This SimpleDateFormat pattern gives 15 digits: day, month, two-digit year, milliseconds,
     * seconds, minutes and hours, in that order.
     */
    private static final String DATE_FORMAT_STRING = "ddMMyySSSssmmHH";

    /**
     * Divisor that turns stored quantities into decimals, so 1500 prints as 1.500.
     */
    protected static final double COUNT_PRECISION = 1000.;

    /**
     * Divisor for money fields, so 12345 prints as 123.450.
     */
    protected static final double PRICE_PRECISION = 100.;

    protected static final int MAX_POSITION_NAME = 30;

    /**
     * Printed as the first field; the format keeps at most three characters of it.
     */
    private static final String prefix = "KKM";

    private long cashNumber;

    private String cashierItem = "";

    private String cashier = "";

    /**
     * The value -1 means no purchase number; the setter restores it when given null.
     */
    private long purchaseNumber = -1;

    private long positionNumber;

    /**
     * Optional; when it is null, nothing is appended after the fields.
     */
    private Date date;

    /**
     * Both setDiscountPercent and setPurchaseDiscount write this field, and it is printed as the
     * last numeric field.
     */
    protected long purchaseDiscount;

    protected String positionName = "";

    protected long positionPrice;

    protected long positionQuantity;

    protected long positionSum;

    /**
     * Check total after the current line, in hundredths; it is printed as the check sum field.
     */
    protected long checkSumEnd;

    protected String cardType = "";

    protected long positionDiscount;

    protected String positionBarcode = "";

    protected String positionItem = "";

    protected String cardNumber = "";

    /**
     * Event code of the concrete packet, printed as the third field.
     */
    public abstract long getMode();

    public PrismaBasePacket() {
        super();
    }

    public String getPrefix() {
        return prefix;
    }

    public long getCashNumber() {
        return cashNumber;
    }

    public void setCashNumber(final Long cashNumber) {
        this.cashNumber = (cashNumber != null) ? cashNumber.longValue() : 0l;
    }

    public String getCashierItem() {
        return cashierItem;
    }

    public void setCashierItem(final String cashierItem) {
        this.cashierItem = (cashierItem != null) ? cashierItem : "";
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(final String cashier) {
        this.cashier = (cashier != null) ? cashier : "";
    }

    public long getPurchaseNumber() {
        return purchaseNumber;
    }

    public void setPurchaseNumber(final Long purchaseNumber) {
        this.purchaseNumber = (purchaseNumber != null) ? purchaseNumber.longValue() : -1;
    }

    public long getPositionNumber() {
        return positionNumber;
    }

    public long getDiscountPercent() {
        return purchaseDiscount;
    }

    public void setDiscountPercent(final Long discountPercent) {
        this.purchaseDiscount = (discountPercent != null) ? discountPercent.longValue() : 0l;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(final String cardNumber) {
        this.cardNumber = (cardNumber != null) ? cardNumber : "";
    }

    public void setPositionNumber(final Long positionNumber) {
        this.positionNumber = (positionNumber != null) ? positionNumber.longValue() : 0l;
    }

    public String getPositionBarcode() {
        return positionBarcode;
    }

    public void setPositionBarcode(final String positionBarcode) {
        this.positionBarcode = (positionBarcode != null) ? positionBarcode : "";
    }

    public String getPositionItem() {
        return positionItem;
    }

    public void setPositionItem(final String positionItem) {
        this.positionItem = (positionItem != null) ? positionItem : "";
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(final String positionName) {
        String intermediate = (positionName != null) ? positionName : "";
        // Names are cut to MAX_POSITION_NAME characters so they fit the 30-wide name column.
        intermediate = (intermediate.length() > MAX_POSITION_NAME) ? intermediate.substring(0, MAX_POSITION_NAME) : intermediate;
        this.positionName = intermediate;
    }

    public long getPurchaseDiscount() {
        return purchaseDiscount;
    }

    public void setPurchaseDiscount(final Long purchaseDiscount) {
        this.purchaseDiscount = (purchaseDiscount != null) ? purchaseDiscount.longValue() : 0l;
    }

    /**
     * Sets the line sum exactly as given, with no recalculation and no sign change.
     */
    public void setPaymentSum(final Long positionSum) {
        this.positionSum = (positionSum != null) ? positionSum.longValue() : 0l;
    }

    public void fillFromPurchase(final PurchaseEntity purchase) {
        if (purchase != null) {
            setPurchaseNumber(purchase.getNumber());
        }
    }

    public void fillFromUser(final UserEntity user) {
        if (user != null) {
            // The null-safe getters and the setters' own null checks together keep both cashier
            // fields non-null.
            setCashier(user.getNullSafeName());
            setCashierItem(user.getNullSafeTabNumber());
        }
    }

    private String getDateAsString() {
        String date = "";
        if (getDate() != null) {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between calls.
            SimpleDateFormat tf = new SimpleDateFormat(DATE_FORMAT_STRING);
            date = tf.format(getDate());
        }
        return date;
    }

    @Override
    public String toString() {
        // Widths follow the layout comment on the format string. %-Ns pads on the right to N
        // characters but leaves longer values whole, %.3s keeps three characters, and %-15.3f
        // prints three decimals in 15 columns. String.format uses the default locale, so a comma
        // may appear as the decimal separator. The replace call turns every comma in the line into
        // a dot, including any comma in a name. Example: a positionPrice of 12345 prints as
        // 123.450, padded to 15 characters.
        return String.format(MESSAGE_FORMAT_STRING, prefix, String.valueOf(cashNumber), String.valueOf(getMode()), cashierItem, cashier, String.valueOf(purchaseNumber),
                String.valueOf(positionNumber), positionBarcode, positionItem, positionName, (positionPrice / PRICE_PRECISION), (positionQuantity / COUNT_PRECISION),
                (positionSum / PRICE_PRECISION), (checkSumEnd / PRICE_PRECISION), cardType, cardNumber, (positionDiscount / PRICE_PRECISION), (purchaseDiscount / PRICE_PRECISION))
                .replace(',', '.') + getDateAsString();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public String toReadableString() {
        final StringBuilder builder = new StringBuilder();
        // Short log form: the prefix, tab number and purchase number, separated by tabs.
        builder.append(prefix).append("\t").append("tab№:").append(cashierItem).append("\t").append("doc№:").append(purchaseNumber);
        return builder.toString();
    }

}
