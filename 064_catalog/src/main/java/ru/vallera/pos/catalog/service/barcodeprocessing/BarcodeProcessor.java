/*
 * Resolves a scanned barcode to a product by trying prefix masks before a plain catalog search. At
 * construction, each product config that names a processor class gets one processor instance,
 * loaded with its mask settings and the catalog. Each mask that processor reports becomes a
 * MaskProcessor entry pointing at that shared instance. The entries are sorted longest mask first,
 * so process() tries the most specific prefix first and falls back to the catalog when no
 * processor accepts the barcode.
 */
package ru.vallera.pos.catalog.service.barcodeprocessing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import ru.vallera.pos.barcodeprocessing.processors.ProductProcessor;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.MaskConfig;
import ru.vallera.pos.catalog.ProductConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.utils.CommonLogger;

public class BarcodeProcessor {
    private static final Logger commonLogger = CommonLogger.getCommonLogger();

    /**
     * Filled by the constructor; the package-private setter replaces it wholesale, and the new
     * list is used in the given order without re-sorting.
     */
    private List<MaskProcessor> maskProcessors = new ArrayList<>();
    private final CatalogService catalog;

    public BarcodeProcessor(CatalogService catalog) {
        this.catalog = catalog;
        try {
            // A failure is logged, not thrown, leaving whatever entries were added before it in
            // place, unsorted.
            prepareMaskProcessors(catalog);
        } catch (Exception e) {
            commonLogger.error("BarcodeProcessor start error: ", e);
        }
    }

    void setMaskProcessors(List<MaskProcessor> maskProcessors) {
        this.maskProcessors = maskProcessors;
    }

    List<MaskProcessor> getMaskProcessors() {
        return maskProcessors;
    }

    private void prepareMaskProcessors(CatalogService catalog) throws InstantiationException, IllegalAccessException {
        // Configs without a processor class are skipped, and their mask parameters are ignored.
        for (ProductConfig productConfig : ProductConfig.getAllConfigs()) {
            Map<String, Map<String, String>> prefixMap = productConfig.getMaskParams();
            if (productConfig.getProductProcessorClass() != null) {
                ProductProcessor productProcessor = productConfig.getProductProcessorClass().newInstance();
                Map<String, MaskConfig> maskMap = new HashMap<>();
                if (prefixMap != null) {
                    // Each entry yields a new MaskConfig of the configured class holding that
                    // entry's parameters, stored under the same key.
                    for (Map.Entry<String, Map<String, String>> prefix : prefixMap.entrySet()) {
                        MaskConfig mc = productConfig.getMaskConfigClass().newInstance();
                        mc.setParams(prefix.getValue());
                        maskMap.put(prefix.getKey(), mc);
                    }
                }
                productProcessor.setMaskConfigs(maskMap);
                productProcessor.setCatalogService(catalog);
                for (String mask : productProcessor.getMasks()) {
                    maskProcessors.add(new MaskProcessor(mask, productProcessor));
                }
            }
        }
        // Longest masks come first via MaskProcessor.compareTo; equal lengths keep insertion order
        // because Collections.sort is stable.
        Collections.sort(maskProcessors);
    }

    public ProductEntity process(String barcode) {
        if (catalog == null || StringUtils.isBlank(barcode)) {
            return null;
        }
        for (MaskProcessor maskProcessor : maskProcessors) {
            String mask = maskProcessor.getMask();
            // Matching ignores case. If the prefix fits but the processor declines, the loop moves
            // on to shorter masks: with masks "21" and "2", a declined "21..." barcode may still
            // be handled under "2".
            if (StringUtils.startsWithIgnoreCase(barcode, mask)) {
                ProductProcessor productProcessor = maskProcessor.getProductProcessor();
                if (productProcessor.isBarcodeCanBeProcessedByMask(barcode, mask)) {
                    return productProcessor.getProductByBarcode(barcode, mask);
                }
            }
        }
        // Reached when no mask matched or every matching processor declined.
        return catalog.searchProduct(barcode);
    }
}
