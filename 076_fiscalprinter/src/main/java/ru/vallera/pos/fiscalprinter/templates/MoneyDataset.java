/*
 * Supplies template values for cash-in and cash-out documents: the denomination, count and line
 * sum for each banknote, plus the operation value, the drawer cash before it and the cash after
 * it, with the drawer cash read from the printer plugin.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.util.HashMap;
import java.util.Map;

import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LongExtended;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

public class MoneyDataset {

    /**
     * Shared map; the banknote keys are overwritten on each putInventoryInfo call.
     */
    private Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }

    Map<String, Object> putInventoryInfo(BankNote bankNote) throws FiscalPrinterException {
        map.put("banknotevalue", new LongExtended(CurrencyUtil.getSumForPrint(bankNote.getValue())));
        map.put("count", new LongExtended(bankNote.getCount()));
        // The line sum is denomination times count before formatting, e.g. 5000 × 3 = 15000.
        map.put("summ", new LongExtended(CurrencyUtil.getSumForPrint(bankNote.getValue() * bankNote.getCount())));
        return map;
    }

    Map<String, Object> putTotalInfo(FiscalPrinterPlugin plugin, Money money) throws FiscalPrinterException {
        map.put("value", new LongExtended(CurrencyUtil.getSumForPrint(money.getValue())));
        Long cashAmount = plugin.getCashAmount();
        map.put("beforecashoperationsum", new LongExtended(CurrencyUtil.getSumForPrint(cashAmount)));
        map.put("sumcash", new LongExtended(CurrencyUtil.getSumForPrint(getMoneyOperationAmount(cashAmount, money))));
        return map;
    }

    /**
     * Cash in adds the value; cash out subtracts it but never goes below zero, so 1000 in cash
     * with a 1500 cash-out gives 0; any other operation type leaves the amount unchanged.
     */
    private long getMoneyOperationAmount(Long cashAmount, Money money) throws FiscalPrinterException {
        long amount = cashAmount;
        if (money.getOperationType() == InventoryOperationType.CASH_IN) {
            amount += money.getValue();
        } else if (money.getOperationType() == InventoryOperationType.CASH_OUT) {
            amount = Math.max(amount - money.getValue(), 0);
        }
        return amount;
    }

}
