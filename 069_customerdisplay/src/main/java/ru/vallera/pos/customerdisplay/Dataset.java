/*
 * Builds the values shown on a customer display as one map keyed by property code, such as product
 * name, check sums, payment and change amounts, shop details or free text lines. Each public
 * method other than getMap writes its keys into the same map and returns it, so keys from earlier
 * calls stay until a later call overwrites them. Money values go through CurrencyUtil.formatSum,
 * and position counts are usually strings. The amount still due comes from the purchase itself
 * through getToPaySumm.
 */
package ru.vallera.pos.customerdisplay;

import java.util.HashMap;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.payments.PaymentEntity;

/**
 * <b>Данные по конкретным свойствам. Код свойства как ключ.</b>
 */
public class Dataset
{
    /**
     * Created once per instance and never cleared, so the map carries over every key written by
     * any earlier call on this Dataset.
     */
    private HashMap<String, Object> map;

    public Dataset()
    {
        this.map = new HashMap<String, Object>();
    }

    /**
     * Возвращает накопленную карту свойств
     */
    public HashMap<String, Object> getMap()
    {
        // Returns the live map rather than a copy, so a caller's changes show up in later results
        // and the reverse.
        return map;
    }

    /**
     * Возвращает карту с параметрами позиции, добавляемого в чек, начальное состояние
     */
    public HashMap<String, Object> addPositionStartInfo(PositionEntity posInfo, PurchaseEntity purchase)
    {
        // With no purchase yet the display gets a count of 0 as a Long and a zero sum; otherwise
        // the count is the size of the positions list as a String and the sum is the check sum
        // before discounts.
        if (purchase == null) {
            map.put("positioncount", 0L);
            map.put("checksumm", CurrencyUtil.formatSum(0L));
        } else {
            map.put("positioncount", String.valueOf(purchase.getPositions().size()));
            map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumStart()));
        }
        // posInfo must not be null; only the purchase is allowed to be null here.
        map.put("productname", posInfo.getName());
        map.put("productprice", CurrencyUtil.formatSum(posInfo.getPriceStart()));
        // The discounted price has no value at this step, so a fixed placeholder is shown.
        map.put("productdcprice", "---");
        map.put("productcode", posInfo.getItem());
        return map;
    }

    /**
     * Возвращает карту с параметрами позиции, добавляемого в чек, конечное состояние
     */
    public HashMap<String, Object> addPositionEndInfo(PositionEntity posInfo, PurchaseEntity purchase)
    {
        if (purchase == null) {
            // With no purchase the new position is treated as the only one, so the count is 1 and
            // the check sum equals this position's sum.
            map.put("positioncount", 1L);
            map.put("checksumm", CurrencyUtil.formatSum(posInfo.getSum()));
        } else {
            map.put("positioncount", String.valueOf(purchase.getPositions().size()));
            map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumStart()));
        }
        map.put("productdcprice", "---");
        map.put("productname", posInfo.getName());
        map.put("productprice", CurrencyUtil.formatSum(posInfo.getPriceStart()));
        Long productQnty = posInfo.getQnty();
        Long positionSumm = posInfo.getSum();
        // For a manually added position with an entered quantity, both the quantity and the
        // position sum come from that entered quantity, the sum being recomputed from the start
        // price by CurrencyUtil.getPositionSum instead of taken from getSum.
        if (posInfo.isAddedToCheckManually() && posInfo.getEnteredQuantity() != null) {
            productQnty = posInfo.getEnteredQuantity();
            positionSumm = CurrencyUtil.getPositionSum(posInfo.getPriceStart(), posInfo.getEnteredQuantity());
        }
        map.put("productqnty", posInfo.toStringQuantity(productQnty));
        map.put("productcode", posInfo.getItem());
        map.put("positionsumm", CurrencyUtil.formatSum(positionSumm));
        return map;
    }

    /**
     * The purchase must not be null. It writes the sum before discounts, the total discount and
     * the sum after discounts, so a display can show all three.
     */
    public HashMap<String, Object> discountNotificationInfo(PurchaseEntity purchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumStart()));
        map.put("discountsumm", CurrencyUtil.formatSum(purchase.getDiscountValueTotal()));
        map.put("checktotalsumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));

        return map;
    }

    public HashMap<String, Object> addPaymentStartInfo(PaymentEntity payment, PurchaseEntity purchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumStart()));
        map.put("discountsumm", CurrencyUtil.formatSum(purchase.getDiscountValueTotal()));
        map.put("checktotalsumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        map.put("paymentname", payment.getPaymentSettings().getName());
        // The amount due is whatever calculateNotPaidPayableSum reports for the purchase at the
        // moment of the call.
        map.put("topaysumm", CurrencyUtil.formatSum(getToPaySumm(purchase)));

        return map;
    }

    public HashMap<String, Object> addPaymentEndInfo(PaymentEntity payment, PurchaseEntity purchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumStart()));
        map.put("discountsumm", CurrencyUtil.formatSum(purchase.getDiscountValueTotal()));
        map.put("checktotalsumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        map.put("paymentname", payment.getPaymentSettings().getName());
        map.put("paymentsumm", CurrencyUtil.formatSum(payment.getSumPay()));
        long toPaySumm = getToPaySumm(purchase);
        // отрицательный остаток к оплате означает сдачу
        if (toPaySumm >= 0) {
            map.put("topaysumm", CurrencyUtil.formatSum(getToPaySumm(purchase)));
            map.put("changesum", CurrencyUtil.formatSum(0L));
        } else {
            map.put("topaysumm", CurrencyUtil.formatSum(0L));
            map.put("changesum", CurrencyUtil.formatSum(-getToPaySumm(purchase)));
        }

        return map;
    }

    /**
     * The change amount is supplied by the caller, not worked out here.
     */
    public HashMap<String, Object> checkTotalNotificationInfo(Long changeSum, PurchaseEntity purchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumStart()));
        map.put("discountsumm", CurrencyUtil.formatSum(purchase.getDiscountValueTotal()));
        map.put("checktotalsumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        // Several payments may make up the check, so no single payment name is shown.
        map.put("paymentname", "---");
        // The paid amount is the sum over all payments in the purchase, see getPaymentSumm.
        map.put("paymentsumm", CurrencyUtil.formatSum(getPaymentSumm(purchase)));
        map.put("changesum", CurrencyUtil.formatSum(changeSum));

        return map;
    }

    /**
     * Возвращает карту с параметрами позиции на возврат, начальное состояние
     */
    public HashMap<String, Object> addPositionReturnStartInfo(PositionEntity posInfo, Integer baseProductId, String baseCheck, PurchaseEntity purchase)
    {
        // For a return the check sum shown is the purchase's end sum, whereas the sale methods
        // above show the start sum.
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("productname", posInfo.getName());
        map.put("productprice", CurrencyUtil.formatSum(posInfo.getPriceStart()));
        map.put("productqnty", posInfo.toStringQuantity(posInfo.getQnty()));
        map.put("productcode", posInfo.getItem());
        map.put("positionsumm", CurrencyUtil.formatSum(posInfo.getSum()));
        map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        return map;
    }

    /**
     * Возвращает карту с параметрами позиции на возврат, конечное состояние
     */
    public HashMap<String, Object> addPositionReturnEndInfo(PositionEntity posInfo, Integer baseProductId, String baseCheck, PurchaseEntity purchase)
    {
        // Same null handling as addPositionEndInfo, but with a purchase present the check sum
        // comes from getCheckSumEnd.
        if (purchase == null) {
            map.put("positioncount", 1L);
            map.put("checksumm", CurrencyUtil.formatSum(posInfo.getSum()));
        } else {
            map.put("positioncount", String.valueOf(purchase.getPositions().size()));
            map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        }
        map.put("productname", posInfo.getName());
        map.put("productprice", CurrencyUtil.formatSum(posInfo.getPriceStart()));
        map.put("productqnty", posInfo.toStringQuantity(posInfo.getQnty()));
        map.put("productcode", posInfo.getItem());
        map.put("positionsumm", CurrencyUtil.formatSum(posInfo.getSum()));
        return map;
    }

    /**
     * Writes only product keys and no check totals. The quantity is the quantity being returned,
     * and the position sum is derived by CurrencyUtil.getReturnPositionSum from the full position
     * sum, the full quantity and the returned quantity.
     */
    public HashMap<String, Object> addPositionReturnByPosInfo(PositionEntity posInfo)
    {
        map.put("productname", posInfo.getName());
        map.put("productprice", CurrencyUtil.formatSum(posInfo.getPriceStart()));
        map.put("productqnty", posInfo.toStringQuantity(posInfo.getQntyForReturn()));
        map.put("productcode", posInfo.getItem());
        map.put("positionsumm", CurrencyUtil.formatSum(CurrencyUtil.getReturnPositionSum(posInfo.getSum(), posInfo.getQnty(), posInfo.getQntyForReturn())));
        return map;
    }

    public HashMap<String, Object> deletePosition(PurchaseEntity purchase)
    {
        // With no purchase the count and sum fall back to 0; otherwise they reflect the positions
        // left after the deletion, using the start sum.
        if (purchase == null) {
            map.put("positioncount", 0L);
            map.put("checksumm", CurrencyUtil.formatSum(0L));
        } else {
            map.put("positioncount", String.valueOf(purchase.getPositions().size()));
            map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumStart()));
        }

        return map;
    }

    public HashMap<String, Object> deletePositionReturn(PurchaseEntity purchase)
    {
        // Mirrors deletePosition, but the check sum comes from getCheckSumEnd, as in the other
        // return methods.
        if (purchase == null) {
            map.put("positioncount", 0L);
            map.put("checksumm", CurrencyUtil.formatSum(0L));
        } else {
            map.put("positioncount", String.valueOf(purchase.getPositions().size()));
            map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        }

        return map;
    }

    /**
     * Возвращает карту с параметрами платежа на возврат, начальное состояние
     */
    public HashMap<String, Object> addPaymentReturnStartInfo(PaymentEntity payment, Integer basePaymentId, String baseCheck, PurchaseEntity purchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checktotalsumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        map.put("paymentname", payment.getPaymentSettings().getName());
        map.put("topaysumm", CurrencyUtil.formatSum(getToPaySumm(purchase)));
        // The returned payment amount is not known at the start step, so a placeholder is shown
        // until addPaymentReturnEndInfo writes it.
        map.put("paymentsumm", "---");

        return map;
    }

    /**
     * Возвращает карту с параметрами платежа на возврат, конечное состояние
     */
    public HashMap<String, Object> addPaymentReturnEndInfo(PaymentEntity payment, PurchaseEntity purchase, Integer basePaymentId, PurchaseEntity basePurchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checktotalsumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        map.put("topaysumm", CurrencyUtil.formatSum(getToPaySumm(purchase)));
        map.put("paymentname", payment.getPaymentSettings().getName());
        map.put("paymentsumm", CurrencyUtil.formatSum(payment.getSumPay()));

        return map;
    }

    public HashMap<String, Object> checkTotalReturnNotificationInfo(PurchaseEntity purchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checktotalsumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        // At the end of a return the total, paid and due amounts all show the check end sum, and
        // the change is always zero.
        map.put("paymentsumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        map.put("topaysumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        map.put("changesum", CurrencyUtil.formatSum(0L));

        return map;
    }

    public HashMap<String, Object> productInformationInfo(ProductEntity product)
    {
        map.put("productname", product.getName());
        // The price is read from the product's price object, so both the product and its price
        // must not be null.
        map.put("productprice", CurrencyUtil.formatSum(product.getPrice().getPrice()));
        map.put("productdcprice", "---");
        map.put("productcode", product.getItem());
        // A product without a barcode shows an empty string instead of failing.
        map.put("productbarcode", product.getBarCode() == null ? "" : product.getBarCode().getBarCode());
        return map;
    }

    public HashMap<String, Object> addProductNotificationInfo(ProductEntity product, Integer type, String message)
    {
        map.put("productname", product.getName());
        map.put("productprice", CurrencyUtil.formatSum(product.getPrice().getPrice()));
        map.put("productdcprice", "---");
        map.put("productcode", product.getItem());
        map.put("productbarcode", product.getBarCode() == null ? "" : product.getBarCode().getBarCode());
        map.put("message", message);
        return map;
    }

    public HashMap<String, Object> addPaymentNotificationInfo(PaymentEntity payment, Boolean isInterrupted, String message)
    {
        // These values are stored as returned by the payment, without formatSum; the name comes
        // from the payment type rather than from the payment settings.
        map.put("paymentname", payment.getPaymentType());
        map.put("paymentsumm", payment.getSumPay());
        map.put("message", message);
        return map;
    }

    public HashMap<String, Object> checkDeferredNotificationInfo(PurchaseEntity purchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        return map;
    }

    public HashMap<String, Object> checkCanceledNotificationInfo(PurchaseEntity purchase)
    {
        map.put("positionscount", String.valueOf(purchase.getPositions().size()));
        map.put("checksumm", CurrencyUtil.formatSum(purchase.getCheckSumEnd()));
        return map;
    }

    public HashMap<String, Object> welcomeNotificationInfo(JuristicPerson juristicPerson)
    {
        // welcomeNotificationInfo and serviceNotificationInfo write the same five keys, with the
        // cashier shown as a placeholder.
        map.put("shopname", juristicPerson.getShopName());
        map.put("inn", juristicPerson.getINN());
        map.put("legalname", juristicPerson.getJuristicPersonName());
        map.put("phonenumber", juristicPerson.getTelephoneNumber());
        map.put("cashier", "---");
        return map;
    }

    public HashMap<String, Object> serviceNotificationInfo(JuristicPerson juristicPerson)
    {
        map.put("shopname", juristicPerson.getShopName());
        map.put("inn", juristicPerson.getINN());
        map.put("legalname", juristicPerson.getJuristicPersonName());
        map.put("phonenumber", juristicPerson.getTelephoneNumber());
        map.put("cashier", "---");
        return map;
    }

    public HashMap<String, Object> textNotificationInfo(String message, String newlineSeparator)
    {
        // Resets str1 to str4 to empty strings so that lines from an earlier message do not stay
        // on the display.
        for (int j = 1; j < 5; j++) {
            map.put("str" + j, "");
        }
        int i = 1;
        // The contains check takes the separator literally, but String.split reads it as a regular
        // expression. For example, "Total\nThanks" with "\n" fills str1 and str2 and leaves str3
        // and str4 empty. Extra parts go to str5 and higher, which the reset above does not clear.
        if (message.contains(newlineSeparator)) {
            for (String str : message.split(newlineSeparator)) {
                map.put("str" + i, str);
                i++;
            }
        } else {
            map.put("str1", message);
        }
        for (int j = 1; j < 5; j++) {
            map.putIfAbsent("str" + j, "");
        }
        return map;
    }

    /**
     * Adds up getSumPay over every payment in the purchase, giving 0 when there are none.
     */
    private Long getPaymentSumm(PurchaseEntity purchase)
    {
        long result = 0L;
        for (PaymentEntity payment : purchase.getPayments()) {
            result += payment.getSumPay();
        }
        return result;
    }

    /**
     * A negative result means the payments exceed the payable sum; addPaymentEndInfo shows that
     * excess as change.
     */
    private long getToPaySumm(PurchaseEntity purchase)
    {
        return purchase.calculateNotPaidPayableSum();
    }

}
