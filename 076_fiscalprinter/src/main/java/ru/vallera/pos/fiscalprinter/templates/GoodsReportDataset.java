/*
 * Fills a name-to-value map for a goods report template from one record, using localized defaults
 * for a blank name or measure and an empty string for a blank amount.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.GoodsReportRecord;
import ru.vallera.viki.lang.V;

public class GoodsReportDataset {
    private final Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }

    /**
     * Each call overwrites the same three keys, so the map holds only the latest record; it
     * returns this same map instance, as getMap does.
     */
    Map<String, Object> putGoodInfo(GoodsReportRecord record) {
        map.put("good_name", StringUtils.defaultIfBlank(record.getGoodName(), V.L("Common.Product")));
        map.put("measure", StringUtils.defaultIfBlank(record.getMeasure(), V.L("Purchase.FreeItem.MeasureCode")));
        map.put("good_amount", StringUtils.defaultIfBlank(record.getGoodAmount(), ""));
        return map;
    }
}
