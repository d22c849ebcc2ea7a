/*
 * Builds the substitution map for one department report row: the department name and ten cash and
 * cashless sums for inflow, outflow, their refunds and totals, each passed through
 * CurrencyUtil.getSumForPrint and wrapped in LongExtended.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.DepartReportRecord;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LongExtended;
import ru.vallera.viki.lang.VikiLang;

public class DepartDataset {

    /**
     * One map is reused for every record; each putDepartInfo call overwrites all eleven keys, so
     * callers must use the returned map before the next call.
     */
    private Map<String, Object> map = new HashMap<>();

    /**
     * Returns the same map instance that putDepartInfo fills.
     */
    public Map<String, Object> getMap() {
        return map;
    }

    Map<String, Object> putDepartInfo(DepartReportRecord record) {
        // A null, empty or whitespace-only group name is replaced by the localized
        // "Departs.DefaultName" string.
        map.put("depart_name",
                StringUtils.isBlank(record.getGroupName()) ? VikiLang.getString("Departs.DefaultName") : record.getGroupName());
        map.put("sum_cash_inflow",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashInflow())));
        map.put("sum_cashless_inflow",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashlessInflow())));
        map.put("sum_cash_inflow_refund",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashInflowRefund())));
        map.put("sum_cashless_inflow_refund",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashlessInflowRefund())));
        map.put("sum_cash_outflow",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashOutflow())));
        map.put("sum_cashless_outflow",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashlessOutflow())));
        map.put("sum_cash_outflow_refund",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashOutflowRefund())));
        map.put("sum_cashless_outflow_refund",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashlessOutflowRefund())));
        map.put("sum_cash_total",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashTotal())));
        map.put("sum_cashless_total",
                new LongExtended(CurrencyUtil.getSumForPrint(record.getSumCashlessTotal())));
        return map;
    }

}
