/*
 * Builds packets for position events. Static factories choose an event code from how a position
 * was entered, whether it is excise, or what action was taken. Each code is paired with a sale
 * flag that is true for sales and false for refunds. Callers then fill the packet from the
 * purchase and from the position. The setters default null text to empty, cut the name to 30
 * characters, derive the line sum from price and quantity, and negate sums for refunds. For sale
 * add events, the check total is computed from the purchase total that fillFromPurchase stores, so
 * that call must come before fillFromPosition.
 */
package ru.vallera.pos.prismabridge.packets;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyUtil;

public class PositionStatePacket extends DefaultPacket {

    /** Добавление позиции. */
    static final long POSITION_ADD = 6;

    static final long POSITION_ADD_ON_ARTICLE = 65;

    static final long POSITION_ADD_ON_BARCODE_BY_HAND = 66;

    static final long POSITION_ADD_BY_SCANNER = 67;

    static final long POSITION_ADD_FROM_DIRECTORY = 68;

    static final long POSITION_ADD_FROM_DIRECTORY_ON_PRICE = 69;

    /** Отмена позиции. */
    static final long POSITION_CANCEL = 9;

    /** Изменение количества. */
    static final long POSITION_CHANGE_QUANTITY = 12;

    /** Изменения цены. */
    static final long POSITION_CHANGE_PRICE = 15;

    /** Удаление позиции. */
    static final long POSITION_DELETE = 18;

    /** Добавление позиции АКЦИЗ. */
    static final long POSITION_ADD_AUTO = 90;

    /**  ОТМЕНА добавления позиции АКЦИЗ. */
    static final long POSITION_EXCISE_CANCEL = 89;

    /** Попытка продажи запрещенной позиции. */
    static final long ATTEMPING_SALE_DENITED_GOODS = 70;

    private static final boolean OPERATION_TYPE_SALE = true;

    private static final boolean OPERATION_TYPE_RETURN = false;

    /** Запрет уменьшения количества. */
    private static final long POSITION_CHANGE_QUANTITY_DENIDED = 11;

    /**
     * Event code returned by getMode and printed as the third field; it is fixed at construction.
     */
    private long mode;

    /**
     * True for a sale and false for a refund; it decides the sign of stored sums and whether the
     * check total is recomputed.
     */
    private boolean operationType;

    /**
     * Check total of the purchase before this line, already sign-adjusted; it stays 0 until
     * fillFromPurchase sets it.
     */
    private long currentCheckSum;

    /**
     * The mode is kept in this class's own field, which the overriding getMode returns.
     */
    protected PositionStatePacket(final long mode, final boolean operationType) {
        super();
        this.mode = mode;
        this.operationType = operationType;
    }

    public boolean getOperationType() {
        return operationType;
    }

    @Override
    public long getMode() {
        return mode;
    }

    public static PositionStatePacket createPositionAddPacket(final PositionEntity position, final PurchaseEntity purchase) {
        long mode;
        // Insert types other than the four listed fall to the generic add code 6.
        switch (position.getInsertType()) {
            case BarcodeByHand:
                 mode = POSITION_ADD_ON_BARCODE_BY_HAND;
                 break;
            case Scanner:
                 mode = POSITION_ADD_BY_SCANNER;
                 break;
            case Directory:
                 mode = POSITION_ADD_FROM_DIRECTORY;
                 break;
            case DirectoryByPrice:
                 mode = POSITION_ADD_FROM_DIRECTORY_ON_PRICE;
                 break;
            default:
                 mode = POSITION_ADD;
        }
        // A refund purchase gives a false sale flag, so its sums are stored negative.
        PositionStatePacket packet = new PositionStatePacket(mode, !purchase.isRefund());
        packet.setPurchaseNumber(purchase.getNumber());
        return packet;
    }

    public static PositionStatePacket createPositionCancelPacket(final PositionEntity position, final boolean operationType) {
        // Excise positions get cancel code 89; all others get 9.
        return new PositionStatePacket(position.isExcise() ? POSITION_EXCISE_CANCEL : POSITION_CANCEL, operationType);
    }

    public static PositionStatePacket createChangeQuantityPacket(final boolean operationType) {
        return new PositionStatePacket(PositionStatePacket.POSITION_CHANGE_QUANTITY, operationType);
    }

    public static PositionStatePacket createChangePricePacket(final boolean operationType) {
        return new PositionStatePacket(PositionStatePacket.POSITION_CHANGE_PRICE, operationType);
    }

    public static PositionStatePacket createPositionDeletePacket(final boolean operationType) {
        return new PositionStatePacket(POSITION_DELETE, operationType);
    }

    public static PositionStatePacket createPositionAddOnArticlePacket(final boolean operationType) {
        return new PositionStatePacket(POSITION_ADD_ON_ARTICLE, operationType);
    }

    public static PositionStatePacket createPositionAddOnBarcodeByHandPacket(final boolean operationType) {
        return new PositionStatePacket(POSITION_ADD_ON_BARCODE_BY_HAND, operationType);
    }

    public static PositionStatePacket createPositionAddByScannerPacket(final boolean operationType) {
        return new PositionStatePacket(POSITION_ADD_BY_SCANNER, operationType);
    }

    public static PositionStatePacket createPositionAddFromDirectoryPacket(final boolean operationType) {
        return new PositionStatePacket(POSITION_ADD_FROM_DIRECTORY, operationType);
    }

    public static PositionStatePacket createPositionAddFromDirectoryOnPricePacket(final boolean operationType) {
        return new PositionStatePacket(POSITION_ADD_FROM_DIRECTORY_ON_PRICE, operationType);
    }

    /** 70 всегда - это продажа запрещенного товара. */
    public static PositionStatePacket createAttempingSaleDeniedGoodPacket() {
        // The sale flag is fixed to true, so this packet never negates its sums.
        return new PositionStatePacket(ATTEMPING_SALE_DENITED_GOODS, OPERATION_TYPE_SALE);
    }

    @Override
    public String getPositionBarcode() {
        return positionBarcode;
    }

    @Override
    public void setPositionBarcode(final String positionBarcode) {
        this.positionBarcode = (positionBarcode != null) ? positionBarcode : "";
    }

    @Override
    public String getPositionItem() {
        return positionItem;
    }

    @Override
    public void setPositionItem(final String positionItem) {
        this.positionItem = (positionItem != null) ? positionItem : "";
    }

    @Override
    public String getPositionName() {
        return positionName;
    }

    @Override
    public void setPositionName(final String positionName) {
        String intermediate = (positionName != null) ? positionName : "";
        // A name longer than 30 characters is cut to its first 30, which fits the 30-wide name
        // column of the packet line.
        intermediate = (intermediate.length() > 30) ? intermediate.substring(0, 30) : intermediate;
        this.positionName = intermediate;
    }

    public long getPositionPrice() {
        return positionPrice;
    }

    public void setPositionPrice(final Long positionPrice) {
        // A null price counts as 0. The line sum is then rebuilt from this price and the current
        // quantity, so setting price before quantity, as fillFromPosition does, leaves a sum that
        // matches both.
        this.positionPrice = (positionPrice != null) ? positionPrice.longValue() : 0l;
        recalcPositionSum();
    }

    public long getPositionQuantity() {
        return positionQuantity;
    }

    public void setPositionQuantity(final Long positionQuantity) {
        this.positionQuantity = (positionQuantity != null) ? positionQuantity.longValue() : 0l;
        recalcPositionSum();
        // Only sale packets with one of these five add codes update the check total; article,
        // excise, cancel, quantity and price events keep the total they already had. Example: a
        // stored purchase total of 50000 plus a line sum of 12000 gives 62000, which prints as
        // 620.000.
        if (getOperationType() && (getMode() == POSITION_ADD || getMode() == POSITION_ADD_BY_SCANNER || getMode() == POSITION_ADD_ON_BARCODE_BY_HAND
                || getMode() == POSITION_ADD_FROM_DIRECTORY || getMode() == POSITION_ADD_FROM_DIRECTORY_ON_PRICE)) {
            recalcCheckSumEnd();
        }
    }

    public long getPositionSum() {
        return positionSum;
    }

    public void setPositionSum(final Long positionSum) {
        // Refund packets store the sum negated, so 12000 becomes -12000; null gives 0.
        int multiplier = (!getOperationType()) ? -1 : 1;
        this.positionSum = (positionSum != null) ? positionSum.longValue() * multiplier : 0l;
    }

    private long getCurrentCheckSum() {
        return currentCheckSum;
    }

    private void setCurrentCheckSum(final Long currentCheckSum) {
        int multiplier = (!getOperationType()) ? -1 : 1;
        // Uses the same sign rule as the line sum, so both terms of the check total share one
        // sign.
        this.currentCheckSum = (currentCheckSum != null) ? currentCheckSum.longValue() * multiplier : 0l;
    }

    private void recalcPositionSum() {
        // Derives the line sum from the current price and quantity through CurrencyUtil;
        // setPositionSum then applies the refund sign.
        setPositionSum(CurrencyUtil.getPositionSum(getPositionPrice(), getPositionQuantity()));
    }

    private void recalcCheckSumEnd() {
        // The new check total is the purchase total before this line plus the signed line sum.
        setCheckSumEnd(getCurrentCheckSum() + getPositionSum());
    }

    public void fillFromPosition(final PositionEntity position) {
        // A null position leaves the packet unchanged.
        if (position != null) {
            setPositionBarcode(position.getBarCode());
            setPositionItem(position.getItem());
            setPositionName(position.getName());
            // The price is set before the quantity so that the quantity setter computes the final
            // sum and, for add events, the check total.
            setPositionPrice(position.getPriceEnd());
            setPositionQuantity(position.getQnty());
            // A missing or zero position number keeps the current one, raised by 1 only for add
            // code 6 and cancel code 9. Example: a fresh packet with number 0 and mode 6 gets 1,
            // while mode 67 keeps 0.
            if (position.getNumber() != null && position.getNumber() != 0) {
                setPositionNumber(position.getNumber());
            } else {
                setPositionNumber(getPositionNumber() + ((getMode() == POSITION_ADD || getMode() == POSITION_CANCEL) ? 1 : 0));
            }
        }
    }

    @Override
    public void fillFromPurchase(final PurchaseEntity purchase) {
        // The parent fill runs first, then the purchase total is stored for later check total
        // computation. A null purchase keeps the previously stored total.
        super.fillFromPurchase(purchase);
        if (purchase != null) {
            setCurrentCheckSum(purchase.getCheckSumEnd());
        }
    }

    public static PositionStatePacket createPositionQuantityReduceDeniedPacket(final boolean checkOperationType) {
        // Uses code 11 for a refused quantity decrease, together with the caller's sale flag.
        return new PositionStatePacket(POSITION_CHANGE_QUANTITY_DENIDED, checkOperationType);
    }

}
