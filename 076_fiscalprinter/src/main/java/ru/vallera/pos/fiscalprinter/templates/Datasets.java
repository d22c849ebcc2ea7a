/*
 * Collects the values a receipt template substitutes into its lines, keyed by lower-case field
 * names, into one map that every put method writes into and returns. A caller fills document-level
 * values first, then calls the position, payment, discount and footer methods as it walks the
 * check, so later calls overwrite shared keys: "numberfield" holds the check number after
 * putDocumentInfo, a position number after putPositionInfo, and the check number again after
 * putFooterMap. Money amounts are passed through CurrencyUtil.getSumForPrint and wrapped in
 * LongExtended.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.DateHelper;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LongExtended;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.cynelin.utils.formatters.Pattern;

public class Datasets {

    /**
     * Single mutable map shared by all put methods and returned by getMap; nothing here clears it,
     * so keys from earlier calls stay until overwritten.
     */
    private Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }

    public Map<String, Object> putDocumentInfo(Check check) throws FiscalPrinterException {
        // The check's own map is copied first, so the explicit puts below win on any key clash.
        map.putAll(check.getMap());
        map.put("numshift", new LongExtended(check.getShiftNum()));
        map.put("numberfield", new LongExtended(check.getCheckNumber()));
        map.put("type", check.getType().getName());
        map.put("cashnum", String.valueOf(check.getPosId()));
        // The tab number is zero-padded to at least two digits: 7 becomes "07", 123 stays "123".
        map.put("cashiertabnum", String.format("%02d", Long.valueOf(check.getCashier().getNullSafeTabNumberLong())));
        map.put("cashier", check.getCashier().getNullSafeName());
        map.put("cashreg", check.getFiscalNum());
        map.put("comment", check.getComment());

        // Full copies, copies and deferred checks show the check's stored date through DateHelper;
        // every other check formats getDateForPrint with the DDMMYY and HH:mm-with-colon patterns.
        if (check instanceof FullCheckCopy || check.isCopy() || check.isDefer()) {
            map.put("datecreate", DateHelper.getDate(check.getDate()));
            map.put("timecreate", DateHelper.getTime(check.getDate()));
        } else {
            map.put("datecreate", Pattern.DDMMYY.formatter().format(check.getDateForPrint()));
            map.put("timecreate", Pattern.HHmm_colon.formatter().format(check.getDateForPrint()));
        }

        // Если не найдут, то это значение и будет выведено
        map.put("disccardnumber", "---");
        // Takes the card number from the first discount entry that has one and stops; if the list
        // is absent, is not an ArrayList or has no such entry, "---" stays.
        if (check.getMap().get("discountlist") != null && check.getMap().get("discountlist") instanceof ArrayList) {
            for (Map<String, Object> m : (ArrayList<Map<String, Object>>) check.getMap().get("discountlist")) {
                if (m.get("disccardnumber") != null) {
                    String discCardNumber = (String) m.get("disccardnumber");
                    map.put("disccardnumber", discCardNumber);
                    break;
                }
            }
        }
        map.put("positionstotal", new LongExtended(check.getGoods().size()));
        map.put("totalsum", new LongExtended(CurrencyUtil.getSumForPrint(check.getCheckSumStart())));
        map.put("discountvaluetotal", new LongExtended(CurrencyUtil.getSumForPrint(check.getDiscountValueTotal())));
        map.put("checksum", new LongExtended(CurrencyUtil.getSumForPrint(check.getCheckSumEnd())));
        // Заглушка
        map.put("totalndssum", "---");

        map.put("changecash", new LongExtended(CurrencyUtil.getSumForPrint(getChange(check))));

        return map;
    }

    public Map<String, Object> putPositionInfo(Goods position) throws FiscalPrinterException {
        map.put("numberfield", new LongExtended(position.getPositionNum()));
        map.put("insert_type", String.valueOf(position.getInsertType()));
        map.put("item", position.getItem());
        map.put("textgoodsbarcode", position.getBarcode());

        map.put("name", position.getName());
        map.put("qnty", CurrencyUtil.convertLongToStringWithPrecision(position.getQuant(), position.getPrecision()));

        // Always formatted with a fixed 0.001 precision, unlike "qnty", which uses the position's
        // own precision.
        map.put("qnty_000", CurrencyUtil.convertLongToStringWithPrecision(position.getQuant(), 0.001d));
        map.put("tare_volume", position.getTareVolume());
        map.put("measure_code", position.getMeasureCode());
        map.put("measure_name", position.getMeasureName());
        map.put("startpriceperunit", new LongExtended(CurrencyUtil.getSumForPrint(position.getStartPricePerUnit())));

        map.put("endpriceperunit", new LongExtended(CurrencyUtil.getSumForPrint(position.getEndPricePerUnit())));

        map.put("startpositionprice", new LongExtended(CurrencyUtil.getSumForPrint(position.getStartPositionPrice())));
        map.put("endpositionprice", new LongExtended(CurrencyUtil.getSumForPrint(position.getEndPositionPrice())));
        map.put("sumdiscount", new LongExtended(CurrencyUtil.getSumForPrint(position.getSumDiscount())));

        return map;
    }

    public Map<String, Object> putPaymentInfo(Payment payment) throws FiscalPrinterException {
        map.put("payment_type", payment.getName());
        map.put("sumpay", new LongExtended(CurrencyUtil.getSumForPrint(payment.getSum())));

        return map;
    }

    public Map<String, Object> putDiscountInfo(Check check) throws FiscalPrinterException {
        // Card and action fields get fixed placeholder values; only the discount total and the
        // discount percentage are derived from the check.
        map.put("carddiscper", "---");
        map.put("carddiscsumm", "---");
        // Заглушка
        map.put("actionname", "---");
        // Заглушка
        map.put("actionsumm", new LongExtended(0));
        map.put("discountvaluetotal", new LongExtended(CurrencyUtil.getSumForPrint(check.getDiscountValueTotal())));

        map.put("discountpertotal", getDiscountPercentTotal(check));

        return map;
    }

    private String getDiscountPercentTotal(Check check) {
        BigDecimal discountPercent = null;

        // Yields "---" when there is no positive discount; otherwise BigDecimal.valueOf(x, 2)
        // reads both sums as hundredths, the ratio is rounded to four places half-even, then
        // turned into a percentage with two places: a discount of 15000 on a starting sum of
        // 100000 gives 0.1500, then 15.00.
        if (check.getDiscountValueTotal() != null && check.getDiscountValueTotal() > 0L) {
            discountPercent = BigDecimal.valueOf(check.getDiscountValueTotal(), 2)
                    .divide(BigDecimal.valueOf(check.getCheckSumStart(), 2), 4, RoundingMode.HALF_EVEN).multiply(BigDecimal.valueOf(100L))
                    .setScale(2, RoundingMode.HALF_EVEN);
        }

        return discountPercent == null ? "---" : discountPercent.toString();
    }

    // Дополнительных данных не добавляет
    public Map<String, Object> putTotalsInfo(Check check) throws FiscalPrinterException {
        return map;
    }

    /**
     * Change is the sum of all payments minus the final check sum, with no lower bound: payments
     * of 50000 and 20000 against 65000 give 5000, and an underpaid check gives a negative value.
     */
    private Long getChange(Check check) {
        Long change = 0L;

        for (Payment payment : check.getPayments()) {
            change += payment.getSum();
        }

        change -= check.getCheckSumEnd();

        return change;
    }

    public Map<String, Object> putFooterMap(Check check) throws FiscalPrinterException {
        map.put("numberfield", new LongExtended(check.getCheckNumber()));

        return map;
    }

    public Map<String, Object> putLogicalInfo(Check check) throws FiscalPrinterException {
        // Only "isanydisc" is computed, from getDiscountValue being positive; every other flag is
        // a fixed false.
        map.put("isanydisc", check.getDiscountValue() != null && check.getDiscountValue() > 0L);
        map.put("isdisccard", false);
        map.put("isanypromo", false);
        map.put("islastcopy", false);
        map.put("isdisccoupon", false);
        map.put("isdiscdeffered", false);
        map.put("isdisccardbonus", false);
        map.put("isgoodsfixprice", false);
        map.put("isdiscset", false);
        map.put("isservice", false);
        map.put("ispaymentcash", false);
        map.put("ispaymentbank", false);
        map.put("ispaymentgiftcard", false);
        map.put("isnds10", false);
        map.put("isnds18", false);

        return map;
    }

    @Override
    public String toString() {
        // One "key\t: value" line per entry, in the HashMap's unspecified iteration order.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.append(entry.getKey()).append("\t: ").append(entry.getValue()).append('\n');
        }
        return result.toString();
    }
}
